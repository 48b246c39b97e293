/*
 * Checks GoldMiner's demo buffer: transferByte records or replays one byte, saveRecord writes the
 * buffer to the demo store, and loadRecord reads it back.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The demo recorder in GoldMiner.
 */
public class GoldMinerTest {

    @Test
    public void onlyARecordingIsSavedAndItsReplayEndsWithMinus999() {
        GoldMiner midlet = start();
        // A fresh start has no demo; bytes passed before deleteRecord are echoed back but never
        // saved.
        assertFalse(midlet.loadRecord());
        assertEquals(7, midlet.transferByte((byte) 7));
        midlet.saveRecord();
        assertFalse(midlet.loadRecord());

        midlet.deleteRecord();
        assertEquals(5, midlet.transferByte((byte) 5));
        assertEquals(-1, midlet.transferByte((byte) -1));
        midlet.saveRecord();
        assertEquals(0, midlet.mode);
        assertTrue(midlet.loadRecord());
        // After loadRecord, transferByte ignores its argument and returns the saved bytes in turn;
        // a saveRecord during the replay does not cut it short, and past the end it returns -999.
        assertEquals(5, midlet.transferByte((byte) 0));
        midlet.saveRecord();
        assertTrue(midlet.loadRecord());
        assertEquals(5, midlet.transferByte((byte) 0));
        assertEquals(-1, midlet.transferByte((byte) 0));
        assertEquals(-999, midlet.transferByte((byte) 0));
    }

    @Test
    public void bytesPastTheBufferAreDroppedAndTheBufferIsKept() {
        GoldMiner midlet = start();
        midlet.deleteRecord();
        // Starting one short of recordSize, the first byte fills the last slot and the second is
        // dropped, though recordPos still counts it.
        midlet.recordPos = midlet.recordSize - 1;
        midlet.transferByte((byte) 6);
        midlet.transferByte((byte) 2);
        assertEquals(midlet.recordSize + 1, midlet.recordPos);
        assertEquals(6, midlet.recordData[midlet.recordSize - 1]);
        midlet.saveRecord();
        assertTrue(midlet.loadRecord());
        assertEquals(midlet.recordSize, midlet.recordData.length);
        assertEquals(6, midlet.recordData[midlet.recordSize - 1]);
    }
}
