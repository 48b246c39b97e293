/*
 * Checks the play rules the game tests rest on, each from a fresh newGame stepped by update(): a
 * TimedState's timing against the canvas's elapsedTime, a hole that fills over the miner, a thief
 * caught in a hole, and a brick the miner falls through.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The rules of play that the jobs rest on: the timed hole, what a hole does to the miner and to a
 * thief, and the false brick.
 */
public class PlayRulesTest {

    @Test
    public void aTimedBlockLasts200Then3000Then200MsThenStays() {
        SokobanCanvas game = newGame();
        // The block is made at elapsedTime 1000, and its steps below are timed from that moment.
        game.elapsedTime = 1000;
        TimedState block = new TimedState(1, 4);
        long[] times = {1199, 1200, 4199, 4200, 4399, 4400, 9000};
        int[] states = {0, 1, 1, 2, 2, 3, 3};
        // Each row sets ready and calls advance: the state steps at 1200, 4200 and 4400 (200, 3000
        // and 200 ms after 1000), ready is false only on those three steps, and at 9000 the state
        // stays 3.
        for (int i = 0; i < times.length; ++i) {
            game.elapsedTime = times[i];
            block.ready = true;
            block.advance();
            assertEquals("at " + times[i], states[i], block.state);
            assertEquals(times[i] != 1200 && times[i] != 4200 && times[i] != 4400, block.ready);
        }
    }

    @Test
    public void aHoleThatFillsOnTheMinerKillsHim() {
        SokobanCanvas game = newGame();
        digRight(game);
        // Cell [1][4] reaches 100 as in the dig test; walking right then drops the miner to y 48
        // at x 12.
        stepUntil(game, "the hole", () -> game.mapGrid[1][4] == 100);
        hold(game, Canvas.KEY_NUM6, "the fall into the hole", () -> game.playerPosition[1] == 48);
        assertEquals(12, game.playerPosition[0]);
        // When the hole fills, state 5 follows and the cell is back to 0.
        stepUntil(game, "the death", () -> game.state == 5);
        assertEquals(0, game.mapGrid[1][4]);
    }

    @Test
    public void aThiefInAHoleIsStuckAndDropsTheGoldHeCarries() {
        SokobanCanvas game = newGame();
        game.startLevel(2);
        // With cell [5][8] set to 5 before the level runs, the thief takes from it at x 60,
        // setting carrying and leaving 10 there.
        game.mapGrid[5][8] = 5;
        pass(game);
        Mover thief = game.movers[0];
        stepUntil(game, "the gold taken", () -> thief.pos[0] == 60);
        assertTrue(thief.carrying);
        assertEquals(10, game.mapGrid[5][8]);
        digRight(game);
        // In the hole the thief is in state 3 at (12, 108); cell [1][9] becomes 2, the 5 he
        // carried lands in [1][8], and the miner stays in play.
        stepUntil(game, "the thief in the hole", () -> thief.state == 3);
        assertEquals(12, thief.pos[0]);
        assertEquals(108, thief.pos[1]);
        assertEquals(2, game.mapGrid[1][9]);
        assertFalse(thief.carrying);
        assertEquals(5, game.mapGrid[1][8]);
        assertEquals(1, game.state);
    }

    @Test
    public void aFalseBrickIsFallenThrough() {
        SokobanCanvas game = newGame();
        // Ladder, rope, then right: the miner drops to y 36 at x 144 through cell [12][2], which
        // stays 7, and moveState is 0 after one more update.
        hold(game, Canvas.KEY_NUM6, "the ladder", () -> game.playerPosition[0] == 24);
        hold(game, Canvas.KEY_NUM2, "the rope", () -> game.playerPosition[1] == 12);
        hold(game, Canvas.KEY_NUM6, "the floor below", () -> game.playerPosition[1] == 36);
        assertEquals(144, game.playerPosition[0]);
        assertEquals(7, game.mapGrid[12][2]);
        game.update();
        assertEquals(0, game.moveState);
    }
}
