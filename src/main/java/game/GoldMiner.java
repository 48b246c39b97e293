/*
 * Runs the game application and owns its demo recording. The constructor publishes the instance
 * for the static exit and loads the score table, and startGame builds the game canvas with a 50 ms
 * redraw timer. Demo data passes through transferByte: deleteRecord switches to recording into a
 * fresh buffer, saveRecord writes the "Goldminer Demo" store as a timestamp record followed by the
 * byte record, and loadRecord reads both back and switches to playback.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GoldMiner extends MIDlet
{
	public GoldMiner()
	{
		demoStoreName = "Goldminer Demo";
		recordSize = 5000;
		game = null;
		loopTask = null;
		timer = null;
		mode = 0;
		recordPos = 0;
		instance = this;
		highScores = new HighScoreCanvas(this);
		updateTimestamp();
	}
	
	public void startApp()
	{
		// A resume after pauseApp keeps the screen that was shown; only the first start makes one.
		if(Display.getDisplay(this).getCurrent() == null)
			Display.getDisplay(this).setCurrent(new MainScreen(this,true));		
	}
	
	public void destroyApp(boolean unconditional)
	{
	}
	
	public void pauseApp()
	{
	}

    /**
     * Cancels the game timer first so no redraw task runs after destruction; relies on instance
     * set by the constructor.
     */
    public static void exit()
    {
    	if(instance.timer != null)
    	{
    		instance.timer.cancel();
    		instance.timer = null;
    	}
    	instance.destroyApp(true);
    	instance.notifyDestroyed();
    	instance = null;
    }
    
	public void startGame()
	{
		try
		{
			game = new SokobanCanvas(GoldMiner.this);
			loopTask = new RedrawTask(game);
			timer = new Timer();
			timer.schedule(loopTask, 50, 50);
			game.stateTime = System.currentTimeMillis();
			Display.getDisplay(GoldMiner.this).setCurrent(game);
		}
		catch(Exception e)
		{
			Alert a = new Alert(
					"Exception occured",
					e.toString(),
					null,
					AlertType.ERROR
			);
			a.setTimeout(Alert.FOREVER);
			// The error stays until dismissed, then a menu screen without the logo takes over.
			Display.getDisplay(GoldMiner.this).setCurrent(a,new MainScreen(GoldMiner.this,false));
		}
	}
    
    public void updateTimestamp()
    {
    	timestamp = System.currentTimeMillis();
    }
    
    public boolean loadRecord()
    {
    	RecordStore rs = null;
    	try
    	{
    		// With false a missing store throws, which the catch turns into false.
    		rs = RecordStore.openRecordStore(demoStoreName, false);

    		if(rs.getNumRecords() == 0)
    		{
    			rs.closeRecordStore();
    			return false;
    		}

    		ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
    		DataInputStream dis = new DataInputStream(bais);

    		// Record 1 holds the 8-byte timestamp saveRecord wrote; record 2, read next, may be
    		// shorter than recordSize, and playback ends at its length.
    		timestamp = dis.readLong();
    		recordData = rs.getRecord(2);
    		rs.closeRecordStore();
    		
    		mode = 1;
    		recordPos = 0;
    		
    		return true;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		// A store left open could not be deleted by the next recording.
    		try { if(rs != null) rs.closeRecordStore(); } catch (Exception e2) {}
    		return false;
    	}
    }
    
    public void deleteRecord()
    {
    	// Starts a recording; deleting the old store lets saveRecord's two addRecord calls get ids
    	// 1 and 2, which loadRecord reads. A failed delete, as when no store exists yet, is
    	// ignored.
    	mode = 2;
		timestamp =  System.currentTimeMillis();
		recordData = new byte[recordSize];
		recordPos = 0;
    	
    	try
    	{
    		RecordStore.deleteRecordStore(demoStoreName);
    	}
    	catch (Exception e)
    	{
    	}
    }

    public void saveRecord()
    {
    	// Only a recording is written; in any other mode the switch does nothing, and every path
    	// ends in mode 0.
    	switch(mode)
    	{
    		case 2:
    			RecordStore rs = null;
    			try
    			{
    				rs = RecordStore.openRecordStore(demoStoreName, true);
    				
    				ByteArrayOutputStream baos = new ByteArrayOutputStream();
    				DataOutputStream dos = new DataOutputStream(baos);
					dos.writeLong(timestamp);
					rs.addRecord(baos.toByteArray(), 0, 8);
					// Bytes past the buffer were dropped, so at most its length is written.
					rs.addRecord(recordData, 0, Math.min(recordPos, recordData.length));
					rs.closeRecordStore();
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    				// A store left open could not be deleted by the next recording.
    				try { if(rs != null) rs.closeRecordStore(); } catch (Exception e2) {}
    			}
    		break;
    	}

    	timestamp = System.currentTimeMillis();
    	mode = 0;
    }
   
    
    // Mode 2 records the given byte, mode 1 replays a recorded byte instead
    public int transferByte(byte value)
    {
    	// recordPos advances on every call. Recording past the buffer keeps counting but drops
    	// bytes: after 5003 calls 5000 are stored and saveRecord writes 5000. Playback returns the
    	// stored byte sign-extended, then -999 once all loaded bytes are used; mode 0 passes the
    	// value through.
    	switch(mode)
    	{
    		case 2:
    			++recordPos;
    			if(recordPos <= recordData.length)
    				recordData[recordPos-1] = value;
    		break;
    		
    		case 1:
    			++recordPos;
    			if(recordPos <= recordData.length)
    				return recordData[recordPos-1];
    			else
    				return -999;
    	}
    	return value;
    }
    
    private static GoldMiner instance = null;  
	
	public SokobanCanvas game;
	public RedrawTask loopTask;
	public HighScoreCanvas highScores;
	public Timer timer;
	public static String[] messages = new String[37];

	public final String demoStoreName;
    public final int recordSize;
    /**
     * 0 idle, 1 playback, 2 recording.
     */
    public int mode;
    public byte[] recordData;
    public int recordPos;
    public long timestamp;
}
