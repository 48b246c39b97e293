/*
 * Drives the title screen from a fresh start: logo then splash, the eight-item menu, the level
 * list, high scores, settings, instructions, about, and exit from both the title and a game.
 * Choices go through Phone.choose, which calls the listener on the emulator's event thread. title
 * is the MainScreen of the last start; once a game runs, the canvas is passed as the listener
 * instead.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;

import org.junit.Test;

/**
 * The jobs that start on the title screen and its menu.
 */
public class TitleTest {

    @Test
    public void startShowsTheLogoThenTheSplashThenTheMenuOnAKey() {
        long started = System.currentTimeMillis();
        GoldMiner midlet = start();
        // Just after start, state 0 is not ready; the splash is state 1 with ready set, at least
        // 1500 ms after start.
        assertEquals(0, title.state);
        assertFalse(title.ready);
        waitFor("the splash", () -> title.state == 1 && title.ready);
        assertTrue(System.currentTimeMillis() - started >= 1500);
        title.keyPressed(Canvas.KEY_NUM5);
        waitShown(midlet, MainScreen.menu);
        assertEquals(8, MainScreen.menu.size());
        assertEquals("New game", MainScreen.menu.getString(0));
        assertEquals("Exit", MainScreen.menu.getString(7));
    }

    @Test
    public void levelListsTheLevelsReachedAndStartsTheChosenOne() {
        GoldMiner midlet = start();
        // highestLevel is static, so setting it before the Level choice gives a list of three.
        SokobanCanvas.highestLevel = 3;
        choose(title, MainScreen.menu, "Level");
        List levels = levelList(midlet);
        assertEquals(3, levels.size());
        SokobanCanvas game = play(midlet, levels, "Level 3");
        assertEquals(3, num(game, "levelNumber"));
        assertEquals(4, game.state);

        // From a running game, a level chosen through the canvas restarts that same canvas on the
        // other level.
        game.keyPressed(Canvas.KEY_POUND);
        choose(game, MainScreen.menu, "Level");
        choose(game, levelList(midlet), "Level 2");
        assertEquals(2, num(game, "levelNumber"));
        waitShown(midlet, game);
    }

    @Test
    public void highScoresShowTheTableAndKeepANewScoreWithItsName() {
        GoldMiner midlet = start();
        HighScoreCanvas table = midlet.highScores;
        choose(title, MainScreen.menu, "High scores");
        waitShown(midlet, table);
        assertEquals(6, table.names.length);
        // NUM1 leaves the table for the menu.
        table.keyPressed(Canvas.KEY_NUM1);
        waitShown(midlet, MainScreen.menu);

        // 120 takes place 1, and the field allows 10 characters; okCommand stores the name and
        // shows the table, and a new HighScoreCanvas loads ANN with 120.
        table.addScore(120, MainScreen.menu);
        assertEquals("No.1 Score 120", table.nameField.getLabel());
        assertEquals(10, table.nameField.getMaxSize());
        table.nameField.setString("ANN");
        table.commandAction((Command) get(table, "okCommand"), null);
        waitShown(midlet, table);
        HighScoreCanvas kept = new HighScoreCanvas(midlet);
        assertEquals("ANN", kept.names[0]);
        assertEquals(120, kept.scores[0]);
    }

    @Test
    public void settingsAreKeptAndSoundPlaysOnlyWithSoundOn() {
        GoldMiner midlet = start();
        choose(title, MainScreen.menu, "Settings");
        waitShown(midlet, MainScreen.settingsForm);
        // Clearing choice 1 leaves choices 0 and 2, stored as 5; saving prints a play of /sound/5,
        // and playSound then prints nothing.
        MainScreen.settingsChoices.setSelectedIndex(1, false);
        String music = printed(() -> title.commandAction(MainScreen.saveCommand, MainScreen.settingsForm));
        assertTrue(music, music.contains("AudioClip: play /sound/5"));
        waitShown(midlet, MainScreen.menu);
        assertEquals(5, record("settings", 1)[0]);
        assertEquals("", printed(() -> SokobanCanvas.playSound(0, 1)));

        SokobanCanvas.soundOn = true;
        // A new MainScreen reloads 5 and overrides the soundOn set by hand.
        new MainScreen(midlet, false);
        assertFalse(SokobanCanvas.soundOn);
        assertTrue(SokobanCanvas.musicOn);
        assertTrue(SokobanCanvas.vibrationOn);
        // With choice 1 on again and saved, playSound(0, 1) prints a play of /sound/0.
        MainScreen.settingsChoices.setSelectedIndex(1, true);
        MainScreen.saveSettings();
        assertTrue(printed(() -> SokobanCanvas.playSound(0, 1)).contains("AudioClip: play /sound/0"));
    }

    @Test
    public void instructionsAndAboutWithTheVersion() {
        GoldMiner midlet = start();
        choose(title, MainScreen.menu, "Instructions");
        waitShown(midlet, MainScreen.instructionsForm);
        title.commandAction(MainScreen.backCommand, MainScreen.instructionsForm);
        waitShown(midlet, MainScreen.menu);
        choose(title, MainScreen.menu, "About");
        waitShown(midlet, MainScreen.aboutForm);
        // The about text carries the jad's MIDlet-Version directly after GoldMiner, with no space
        // between.
        String version = midlet.getAppProperty("MIDlet-Version");
        assertNotNull(version);
        String about = ((StringItem) MainScreen.aboutForm.get(0)).getText();
        assertTrue(about, about.contains("GoldMiner" + version));
    }

    @Test
    public void exitEndsTheMidletFromTheTitleAndFromTheGame() {
        GoldMiner midlet = start();
        // Exit ends the MIDlet, so the emulator's current MIDlet is no longer this one; the second
        // part then starts anew through newGame.
        choose(title, MainScreen.menu, "Exit");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        SokobanCanvas game = newGame();
        midlet = midlet();
        game.keyPressed(Canvas.KEY_POUND);
        choose(game, MainScreen.menu, "Exit");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Any List shown other than the menu is taken as the level list.
     */
    private static List levelList(GoldMiner midlet) {
        waitFor("the level list", () -> shown(midlet) instanceof List && shown(midlet) != MainScreen.menu);
        return (List) shown(midlet);
    }
}
