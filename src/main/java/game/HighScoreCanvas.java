/*
 * Keeps a six-entry score table in memory and in the single record of the "Goldminer HighScore"
 * store, each entry written as an int score then a UTF name. addScore inserts a qualifying score
 * and shows a name form; its OK command stores the name, rewrites the whole record and shows the
 * table. Any key on the table returns to the screen passed to addScore or show.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScoreCanvas extends Canvas implements CommandListener
{
	public HighScoreCanvas(GoldMiner mid)
	{
		midlet = mid;
		names = new String[entryCount];
		scores = new int[entryCount];
		
		try
		{
			background = Image.createImage("/images/highscores.png");
	  		
	  		RecordStore rs = RecordStore.openRecordStore(storeName, true);
	  		// A new store has no records; any count other than one is treated as unusable, so the
	  		// store is rebuilt with six zero scores named "NEW", which also gives the later
	  		// setRecord(1, …) its record.
	  		if(rs.getNumRecords() != 1)
	  		{
	  			rs.closeRecordStore();
		  		RecordStore.deleteRecordStore(storeName);
		  		rs = RecordStore.openRecordStore(storeName, true);

		  		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		  		DataOutputStream dos = new DataOutputStream(bao);
		  		
		  		String defaultName = "NEW";
		  		
		  		for(int i = 0; i < entryCount; ++i)
		  		{
		  			scores[i] = 0;
		  			names[i] = defaultName;

		  			dos.writeInt(0);
		  			dos.writeUTF(defaultName);
		  		}
		  		
		  		byte[] data = bao.toByteArray();
		  		rs.addRecord(data, 0, data.length);
		  		
		  		rs.closeRecordStore();
	  		}
	  		else
	  		{
	  			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
	  			DataInputStream dis = new DataInputStream(bais);		  
	  			// Reads in the same int-then-UTF order the writers use.
	  			for(int i = 0; i < entryCount; ++i)
	  			{
	  				scores[i] = dis.readInt();
	  				names[i] = dis.readUTF();
	  			}
	  			rs.closeRecordStore();
	  		}
	  		
		}
		catch(Exception exc)
		{
			System.out.println(exc.toString());
			exc.printStackTrace();
		}
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if(c == okCommand)
		{	
			try
			{
				// An empty name is stored as a single space.
				if(nameField.getString().length() > 0)
					names[newEntryIndex] = nameField.getString();
				else
					names[newEntryIndex] = " ";
				
		  		RecordStore rs = RecordStore.openRecordStore(storeName, true);
		  		
		  		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		  		DataOutputStream dos = new DataOutputStream(bao);
		  		
		  		for(byte i = 0; i < entryCount; ++i)
		  		{
		  			dos.writeInt(scores[i]);
		  			dos.writeUTF(names[i]);
		  		}
		  		
		  		byte[] data = bao.toByteArray();
		  		// Overwrites record 1 in place; the constructor makes sure it exists.
		  		rs.setRecord(1, data, 0, data.length);

		  		rs.closeRecordStore();
			}
			catch(Exception exc)
			{
				System.out.println(exc.toString());
				exc.printStackTrace();
			}
			Display.getDisplay(midlet).setCurrent(this);	

		}
	}
	
	public void paint(Graphics g)
	{
		int padding = 5;
		int x = padding;
		int y = padding;

		int h = getHeight();

		g.setColor(0xFFFFFF);
		g.fillRect(0,0,getWidth(),h + 18);

		g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
		
		// Rows start below the banner image plus padding and move down 17 pixels each; the score
		// is right-aligned the same padding from the right edge.
		y += background.getHeight();
		
		Font f = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_BOLD,
				Font.SIZE_SMALL
		);
	    g.setFont(f);
	    g.setColor(0);
	    
	    for(byte i = 0; i < entryCount; ++i)
	    {
	    	g.drawString( (i+1) + ". " + names[i], x, y, Graphics.TOP | Graphics.LEFT);
	    	g.drawString("" + scores[i], getWidth()-x, y, Graphics.TOP | Graphics.RIGHT);
	    	y += 17;
	    }
	}
	
	public boolean isHighScore(int score)
	{
		// Only a strictly greater score qualifies; a tie does not.
		for(byte i = 0; i < entryCount; ++i)
		{
			if(score > scores[i])
				return true;
		}
		return false;
	}
	
	public void addScore(int score, Displayable d)
	{
		previousScreen = d;
		
		// Entries stay in descending order: the first slot with a lower score is the insertion
		// point, later entries move down one and the last drops off. Example: 900,500,300,0,0,0
		// with 400 picks slot 2 and gives 900,500,400,300,0,0. A score beating no entry changes
		// nothing and shows no form.
		for(byte i = 0; i < entryCount; ++i)
    	{
    		if(score > scores[i])
    		{
    			// shift entries
    			for(byte j = (byte)(entryCount-1); j > i; --j)
    			{
    				scores[j] = scores[j-1];
    				names[j] = names[j-1];
    			}
    			newEntryIndex = i;
    			scores[i] = score;
    			
    			Form f = new Form("New High Score!");
    			// The field takes up to 10 characters; its label shows rank and score.
    			nameField = new TextField("No." + (i+1) + " Score " + score,"",10,TextField.ANY);
    			
    			f.append(nameField);
    			
    			f.addCommand(okCommand);
    			f.setCommandListener(this);
    			
    			Display.getDisplay(midlet).setCurrent(f);
    			break;
    		}
    	}
	}
	
	public void show(Displayable d)
	{
		previousScreen = d;
		Display.getDisplay(midlet).setCurrent(this);
	}
	
	public int getTopScore()
	{
		// Index 0 is the highest because addScore keeps the table descending.
		return scores[0];
	}
	
    public void keyPressed(int keyCode)
    {
    	// previousScreen is the screen given to show or addScore.
    	Display.getDisplay(midlet).setCurrent(previousScreen);
    }
    
	public final String storeName="Goldminer HighScore";
	public final int entryCount = 6;
	public GoldMiner midlet;
	public Image background;
	public String[] names;
	public int[] scores;
	private Command okCommand = new Command("OK", Command.BACK, 1);
	public Displayable previousScreen = null;
	public int newEntryIndex;
	public TextField nameField;
}
