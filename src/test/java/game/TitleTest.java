package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The jobs that start on the title screen and its menu.
 */
public class TitleTest {

    @Test
    public void startShowsLogoThenSplashThenMenuOnAKey() {
        final GoldMiner midlet = start();
        final MainScreen title = (MainScreen) shown(midlet);
        assertEquals(0, title.state);
        title.keyPressed(Canvas.KEY_NUM5);
        assertNotSame(MainScreen.menu, shown(midlet));

        waitFor("the splash", new Condition() {
            public boolean holds() {
                return title.state == 1 && title.ready;
            }
        });
        title.keyPressed(Canvas.KEY_NUM5);
        waitShown(midlet, MainScreen.menu);
        assertEquals(8, MainScreen.menu.size());
        assertEquals("New game", MainScreen.menu.getString(0));
        assertEquals("Exit", MainScreen.menu.getString(7));
    }
}
