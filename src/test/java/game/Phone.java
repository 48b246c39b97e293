package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GoldMiner in the headless emulator and works it as a player would: keys through
 * keyPressed, menu choices through the listener's commandAction, the game stepped by update().
 */
public class Phone {

    /** The title screen of the last start, which listens to the menus until a game starts. */
    public static MainScreen title;

    /** Starts the MIDlet as the phone does, with the suite's properties and a new record store. */
    public static GoldMiner start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "target/test-classes/goldminer.jad", "game.GoldMiner"});
        GoldMiner midlet = (GoldMiner) MIDletBridge.getCurrentMIDlet();
        waitFor("the first screen", () -> shown(midlet) != null);
        title = (MainScreen) shown(midlet);
        return midlet;
    }

    public static Displayable shown(GoldMiner midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to 10 s for the condition. */
    public static void waitFor(String what, BooleanSupplier c) {
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                fail(e.toString());
            }
        }
    }

    public static void waitShown(GoldMiner midlet, Displayable d) {
        waitFor("screen " + d, () -> shown(midlet) == d);
    }

    /** Picks the item of the list as the phone's select key does, on the emulator's event thread. */
    public static void choose(CommandListener listener, List list, String item) {
        for (int i = 0; i < list.size(); ++i) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                boolean[] done = {false};
                Display.getDisplay(midlet()).callSerially(() -> {
                    listener.commandAction(List.SELECT_COMMAND, list);
                    done[0] = true;
                });
                waitFor("the choice of " + item, () -> done[0]);
                return;
            }
        }
        fail("No item " + item);
    }

    /**
     * Chooses an item of a title menu that starts a game, waits for the reveal to show it, then
     * stops the game's timer so that the test steps it.
     */
    public static SokobanCanvas play(GoldMiner midlet, List list, String item) {
        choose(title, list, item);
        assertEquals(2, title.state);
        waitFor("the game", () -> midlet.game != null && shown(midlet) == midlet.game);
        midlet.timer.cancel();
        return midlet.game;
    }

    /** A new game, its ready image passed: level 1 in play. */
    public static SokobanCanvas newGame() {
        SokobanCanvas game = play(start(), MainScreen.menu, "New game");
        pass(game);
        assertEquals(1, game.state);
        return game;
    }

    /** The running MIDlet. */
    public static GoldMiner midlet() {
        return (GoldMiner) MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the wait of the present state, as if its time had passed. */
    public static void pass(SokobanCanvas game) {
        waitShown(midlet(), game);
        game.stateTime = 0;
        game.update();
    }

    /** Calls update() until the condition holds, at most 1000 times; returns the count. */
    public static int stepUntil(SokobanCanvas game, String what, BooleanSupplier c) {
        waitShown(midlet(), game);
        for (int i = 0; i < 1000; ++i) {
            if (c.getAsBoolean()) {
                return i;
            }
            game.update();
        }
        fail("Never reached: " + what);
        return -1;
    }

    /** Holds the key down until the condition holds. */
    public static void hold(SokobanCanvas game, int key, String what, BooleanSupplier c) {
        game.keyPressed(key);
        stepUntil(game, what, c);
        game.keyReleased(key);
    }

    /** From column 0, the miner turns right and digs: the hole opens at column 1, one row down. */
    public static void digRight(SokobanCanvas game) {
        game.keyPressed(Canvas.KEY_NUM6);
        game.update();
        game.keyReleased(Canvas.KEY_NUM6);
        game.keyPressed(Canvas.KEY_NUM5);
        game.update();
        game.update();
        game.keyReleased(Canvas.KEY_NUM5);
    }

    /** Reads a private field. */
    public static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int num(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    /** A record of a record store. */
    public static byte[] record(String store, int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(id);
            rs.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            throw new AssertionError(e);
        }
    }

    /** What the phone's stand-ins print while the task runs: sounds and vibration. */
    public static String printed(Runnable task) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            task.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }
}
