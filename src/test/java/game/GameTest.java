/*
 * Exercises a whole game on SokobanCanvas, from the title menu's "New game" through play, death,
 * level clear, the ending and the demo recorder. Each test gets its canvas from Phone's play or
 * newGame, which cancel the MIDlet's timer, so only the test advances the game by calling
 * update(). pass zeroes stateTime to end a timed wait, and stepUntil repeats update() at most 1000
 * times. Results are read from the canvas's integer state, its public arrays, and private fields
 * fetched by reflection through num and get.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;

import org.junit.Test;

/**
 * The jobs of the game itself, from "New game" on.
 */
public class GameTest {

    @Test
    public void newGameRevealsThenShowsLevelOneReady() {
        // play leaves the canvas in state 4 before any pass, with the miner at (0, 36) and three
        // lives.
        SokobanCanvas game = play(start(), MainScreen.menu, "New game");
        assertEquals(4, game.state);
        assertEquals(1, num(game, "levelNumber"));
        assertEquals(0, game.playerPosition[0]);
        assertEquals(36, game.playerPosition[1]);
        assertEquals(3, game.lives);
        // One pass ends the wait of state 4 and gives state 1, the state every play step in these
        // tests starts from.
        pass(game);
        assertEquals(1, game.state);
    }

    @Test
    public void playTakesTheGoldOpensTheExitAndReachesIt() {
        SokobanCanvas game = newGame();
        // timeLeft changes only through update() here, so the test steps until it is below 200
        // before walking.
        waitFor("the time to count down", () -> {
            game.update();
            return game.timeLeft < 200;
        });
        // Holding NUM6 walks right; reaching x 48 takes the first gold, giving score 10 with one
        // gold left.
        hold(game, Canvas.KEY_NUM6, "first gold", () -> game.playerPosition[0] == 48);
        assertEquals(10, game.mapGrid[4][3]);
        assertEquals(10, num(game, "score"));
        assertEquals(1, num(game, "goldRemaining"));
        assertEquals(10, game.mapGrid[12][3]);
        hold(game, Canvas.KEY_NUM6, "second gold", () -> game.playerPosition[0] == 84);
        assertEquals(20, num(game, "score"));
        assertEquals(0, num(game, "goldRemaining"));
        // With goldRemaining at 0, cell [12][3] turns from 10 to 6, and walking on ends play in
        // state 6.
        assertEquals(6, game.mapGrid[12][3]);
        hold(game, Canvas.KEY_NUM6, "the exit", () -> game.state != 1);
        assertEquals(6, game.state);
    }

    @Test
    public void digOpensAHoleBesideAndBelowThatFillsAgain() {
        SokobanCanvas game = newGame();
        // digRight turns and digs without stepping, so x stays 0.
        digRight(game);
        assertEquals(0, game.playerPosition[0]);
        long dug = game.elapsedTime;
        // phases logs each new value of cell [1][4] with the milliseconds since the dig, taken
        // from elapsedTime, until holes is empty.
        StringBuilder phases = new StringBuilder("" + game.mapGrid[1][4]);
        while (game.holes.size() > 0) {
            int cell = game.mapGrid[1][4];
            game.update();
            if (game.mapGrid[1][4] != cell) {
                phases.append(' ').append(game.mapGrid[1][4]).append('@').append(game.elapsedTime - dug);
            }
        }
        // The cell goes 1 to 8 at 50 ms, 9 at 100, 100 at 200, holds 3000 ms, then 9, 8, 1 and 0
        // at 3400 ms.
        assertEquals("1 8@50 9@100 100@200 9@3200 8@3250 1@3300 0@3400", phases.toString());
    }

    @Test
    public void aThiefCostsALifeAndTheLastLifeEndsTheGame() {
        SokobanCanvas game = newGame();
        // On level 2, movers[0] reaches the miner with no key pressed; state 5 is the catch, and
        // the Vibration stub prints it.
        game.startLevel(2);
        pass(game);
        String shook = printed(() -> stepUntil(game, "the catch", () -> game.state == 5));
        assertTrue(shook, shook.contains("Vibration: start"));
        // Zeroing stateTime on each step ends state 5 at once, and state 3 follows with one life
        // gone.
        stepUntil(game, "the death", () -> {
            game.stateTime = 0;
            return game.state == 3;
        });
        assertEquals(2, game.lives);
        // Passing state 3 restarts the level in state 4, the miner at y 96 and movers[0] back at x
        // 108.
        pass(game);
        assertEquals(4, game.state);
        assertEquals(96, game.playerPosition[1]);
        assertEquals(108, game.movers[0].pos[0]);

        // With one life left, the next catch gives 0 lives and state -1 instead of state 3.
        game.lives = 1;
        pass(game);
        stepUntil(game, "the last death", () -> {
            game.stateTime = 0;
            return game.state != 1 && game.state != 5;
        });
        assertEquals(0, game.lives);
        assertEquals(-1, game.state);
    }

    @Test
    public void levelClearCountsTheTimeIntoTheScoreThenTheNextLevel() {
        SokobanCanvas game = newGame();
        // completeLevel enters state 6 directly, without walking to the exit.
        game.completeLevel();
        assertEquals(6, game.state);
        int time = game.timeLeft;
        // The count turns all remaining time into score at two points a unit: from score 0, the
        // score is 2 * time once timeLeft is 0 and the state is 8.
        stepUntil(game, "the count", () -> game.state == 8);
        assertEquals(0, game.timeLeft);
        assertEquals(2 * time, num(game, "score"));
        // Clearing level 1 raises the static highestLevel to 2 and writes it as the first byte of
        // record 1 of "levels".
        assertEquals(2, SokobanCanvas.highestLevel);
        assertEquals(2, record("levels", 1)[0]);
        // Passing state 8 loads level 2 in state 4, an 11-row map.
        pass(game);
        assertEquals(4, game.state);
        assertEquals(2, num(game, "levelNumber"));
        assertEquals(11, game.mapRows);
    }

    @Test
    public void finishWalksToTheEndImageThenAsksForTheHighScore() {
        SokobanCanvas game = newGame();
        // Clearing level 7 leads to state 9 and a 14 by 4 map for the ending walk.
        game.startLevel(7);
        pass(game);
        game.completeLevel();
        stepUntil(game, "the ending", () -> game.state == 9);
        assertEquals(14, game.mapCols);
        assertEquals(4, game.mapRows);
        // Zeroing stateTime on each step speeds the walk until the private endingDone is true.
        stepUntil(game, "the walk", () -> {
            game.stateTime = 0;
            return ((Boolean) get(game, "endingDone")).booleanValue();
        });
        // NUM5 and one update hand over to the high score Form; it appears on the display thread,
        // hence the wait.
        game.keyPressed(Canvas.KEY_NUM5);
        game.update();
        waitFor("the high score entry", () -> shown(midlet()) instanceof Form);
        assertEquals("New High Score!", ((Form) shown(midlet())).getTitle());
    }

    @Test
    public void starPausesAndResumes() throws Exception {
        SokobanCanvas game = newGame();
        // Key code 42 is the star key; the pause takes effect on the next update, as state 2.
        game.keyPressed(42);
        game.update();
        waitFor("the pause", () -> game.state == 2);
        // In state 2, a NUM6 press and update leave x at 0; a second star sets state 1 at once,
        // and the next update moves the still-held NUM6 three units.
        game.keyPressed(Canvas.KEY_NUM6);
        game.update();
        assertEquals(0, game.playerPosition[0]);
        game.keyPressed(42);
        assertEquals(1, game.state);
        game.update();
        assertEquals(3, game.playerPosition[0]);

        // The phone's own pause, as for a call, resumes the game where it was.
        MIDletBridge.getMIDletAccess(midlet()).pauseApp();
        MIDletBridge.getMIDletAccess(midlet()).startApp();
        // The sleep gives the emulator's thread time to show a screen again before the check.
        Thread.sleep(300);
        assertSame(game, shown(midlet()));
    }

    @Test
    public void poundOpensTheMenuWhoseItemsWorkAndBackReturns() {
        SokobanCanvas game = newGame();
        GoldMiner midlet = midlet();
        // '#' shows MainScreen.menu, and the canvas's own backCommand returns to the game, so the
        // canvas handles the menu while a game runs.
        game.keyPressed(Canvas.KEY_POUND);
        waitShown(midlet, MainScreen.menu);
        game.commandAction((Command) get(game, "backCommand"), MainScreen.menu);
        waitShown(midlet, game);
        game.keyPressed(Canvas.KEY_POUND);
        waitShown(midlet, MainScreen.menu);
        choose(game, MainScreen.menu, "Instructions");
        waitShown(midlet, MainScreen.instructionsForm);
    }

    @Test
    public void recordDemoKeepsTheMovesWhenTheGameIsLeftThroughTheMenu() {
        GoldMiner midlet = start();
        // mode is 2 while a demo is recorded.
        SokobanCanvas game = play(midlet, MainScreen.demoList, "Record demo");
        assertEquals(2, midlet.mode);
        pass(game);
        game.keyPressed(Canvas.KEY_NUM6);
        game.update();
        game.update();
        game.keyReleased(Canvas.KEY_NUM6);
        game.update();
        game.keyPressed(Canvas.KEY_POUND);
        // Leaving through New game sets mode 0 and saves the moves as record 2 of demoStoreName:
        // {5, 5, -1}.
        choose(game, MainScreen.menu, "New game");
        assertEquals(0, midlet.mode);
        assertArrayEquals(new byte[] {5, 5, -1}, record(midlet.demoStoreName, 2));
    }

    @Test
    public void playbackReplaysTheRecordedMovesThenEndsTheDemo() throws InterruptedException {
        GoldMiner midlet = start();
        // Before anything is recorded, playback shows an Alert instead of a game.
        choose(title, MainScreen.demoList, "Demo playback");
        Thread.sleep(300);
        assertTrue(shown(midlet) instanceof Alert);
        assertEquals("No demo recorded.", ((Alert) shown(midlet)).getString());

        SokobanCanvas game = play(midlet, MainScreen.demoList, "Record demo");
        pass(game);
        // A walk to x 18 is recorded; in playback (mode 1) the miner starts again at x 0, reaches
        // state 7 after 7 steps, and ends at the same x 18.
        hold(game, Canvas.KEY_NUM6, "a walk", () -> game.playerPosition[0] == 18);
        game.keyPressed(Canvas.KEY_POUND);
        choose(game, MainScreen.demoList, "Demo playback");
        assertEquals(1, midlet.mode);
        pass(game);
        assertEquals(0, game.playerPosition[0]);
        assertEquals(7, stepUntil(game, "the end of the demo", () -> game.state == 7));
        assertEquals(18, game.playerPosition[0]);
    }
}
