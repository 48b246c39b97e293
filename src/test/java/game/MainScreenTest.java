/*
 * Checks how MainScreen packs its three settings into the first byte of record 1 of "settings" and
 * reads them back.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The settings that MainScreen keeps in the record store.
 */
public class MainScreenTest {

    @Test
    public void eachSettingHasItsBitAndNothingIsWrittenWhenNothingChanged() throws Exception {
        GoldMiner midlet = start();
        boolean[][] choices = {{true, false, false}, {false, true, false}, {false, false, true}};
        // Choice i alone gives bit 1 << i, that is 1, 2, 4; the last value, 4, leaves only
        // vibration on after a new MainScreen reloads it.
        for (int i = 0; i < 3; ++i) {
            MainScreen.settingsChoices.setSelectedFlags(choices[i]);
            MainScreen.saveSettings();
            assertEquals(1 << i, record("settings", 1)[0]);
        }
        new MainScreen(midlet, false);
        assertFalse(SokobanCanvas.musicOn);
        assertFalse(SokobanCanvas.soundOn);
        assertTrue(SokobanCanvas.vibrationOn);

        // The stored byte is set to 0 directly, so saving unchanged choices and still reading 0
        // shows nothing was written.
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        rs.setRecord(1, new byte[] {0}, 0, 1);
        rs.closeRecordStore();
        MainScreen.saveSettings();
        assertEquals(0, record("settings", 1)[0]);
    }
}
