package game;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GoldMiner in the headless emulator and works it as a player would: keys through
 * keyPressed, menu choices through the listener's commandAction.
 */
public class Phone {

    /** A condition to wait for. */
    public interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet as the phone does, with the suite's properties and a new record store. */
    public static GoldMiner start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "target/test-classes/goldminer.jad", "game.GoldMiner"});
        final GoldMiner midlet = (GoldMiner) MIDletBridge.getCurrentMIDlet();
        waitFor("the first screen", new Condition() {
            public boolean holds() {
                return shown(midlet) != null;
            }
        });
        return midlet;
    }

    public static Displayable shown(GoldMiner midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to 10 s for the condition. */
    public static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail(e.toString());
            }
        }
    }

    public static void waitShown(final GoldMiner midlet, final Displayable d) {
        waitFor("screen " + d, new Condition() {
            public boolean holds() {
                return shown(midlet) == d;
            }
        });
    }

    /** Picks the item of the list as the phone's select key does. */
    public static void choose(CommandListener listener, List list, String item) {
        for (int i = 0; i < list.size(); ++i) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                listener.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("No item " + item);
    }

    /** Chooses from the title menu, which the MainScreen that startApp showed listens to. */
    public static void chooseOnTitle(GoldMiner midlet, String item) {
        choose((MainScreen) shown(midlet), MainScreen.menu, item);
    }

    /**
     * Chooses an item that starts the game from the title menu, waits for the reveal to show the
     * game, then stops the game's timer so that the test steps it by update().
     */
    public static SokobanCanvas play(final GoldMiner midlet, String item) {
        MainScreen title = (MainScreen) shown(midlet);
        choose(title, MainScreen.menu, item);
        assertTrue(title.state == 2);
        waitFor("the game", new Condition() {
            public boolean holds() {
                return midlet.game != null && shown(midlet) == midlet.game;
            }
        });
        midlet.timer.cancel();
        return midlet.game;
    }

    /** Ends the wait of the present state, as if its time had passed. */
    public static void pass(SokobanCanvas game) {
        game.stateTime = 0;
        game.update();
    }

    /** Calls update() until the game reaches the state, at most max times. */
    public static void stepUntil(SokobanCanvas game, int state, int max) {
        for (int i = 0; i < max && game.state != state; ++i) {
            game.update();
        }
        assertTrue("state " + game.state + " is not " + state, game.state == state);
    }

    /** Reads a private field of the game. */
    public static int get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(o)).intValue();
    }
}
