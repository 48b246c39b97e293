/*
 * Fills HighScoreCanvas through addScore and its private okCommand, as the name entry does, then
 * checks the order of the six places and that a new HighScoreCanvas reads the same table back from
 * the record store.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/**
 * The high score table: its order, its ties, the name kept and the record store.
 */
public class HighScoreCanvasTest {

    /**
     * addScore opens the name field for a score; okCommand stores the score under the typed name.
     */
    private static void enter(HighScoreCanvas table, int score, String name) {
        table.addScore(score, MainScreen.menu);
        table.nameField.setString(name);
        table.commandAction((Command) get(table, "okCommand"), null);
    }

    @Test
    public void scoresGoInOrderShiftingTheRestDownAndAreReadBack() {
        GoldMiner midlet = start();
        HighScoreCanvas table = midlet.highScores;
        // 0 is not a high score even in an empty table.
        assertFalse(table.isHighScore(0));
        enter(table, 30, "C");
        enter(table, 50, "");
        enter(table, 40, "B");
        enter(table, 10, "E");
        enter(table, 20, "D");
        enter(table, 5, "F");
        // Once six scores fill the table with 5 lowest, 5 no longer qualifies, and addScore(5)
        // without okCommand leaves the table as it was.
        assertFalse(table.isHighScore(5));
        table.addScore(5, MainScreen.menu);
        enter(table, 45, "A");
        assertArrayEquals(new int[] {50, 45, 40, 30, 20, 10}, table.scores);
        // The empty name is stored as a single space, and 45 pushes 5 off the bottom.
        assertArrayEquals(new String[] {" ", "A", "B", "C", "D", "E"}, table.names);

        HighScoreCanvas kept = new HighScoreCanvas(midlet);
        assertArrayEquals(table.scores, kept.scores);
        assertArrayEquals(table.names, kept.names);
    }
}
