/*
 * Shows the startup logo, the splash and the main menu with its submenus, then hands over to the
 * game. The state field drives both paint and SplashTask: 0 logo, 1 splash waiting for a key, 2 a
 * shrinking reveal of the splash followed by startGame. The constructor loads images, the stored
 * settings and highest level, builds the menu screens and starts the 50 ms SplashTask timer;
 * commandAction routes menu choices, and setting state 2 is how a game is launched. Menu screens
 * and the settings choices are static, so each new instance replaces them and the static save
 * methods read the latest ones.
 */
package game;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MainScreen extends Canvas implements CommandListener
{
	public MainScreen(GoldMiner midlet, boolean showLogo)
	{
		this.midlet = midlet;
		// Without the logo the screen starts at the splash.
		if(showLogo)
			state = 0;
		else
			state = 1;
		
		try
		{
			logo = Image.createImage("/images/logo.png");
			
			splashImage = Image.createImage("/images/splash.png");
			
			// Height gets 18 added and is used for fills and centring.
			screenHeight = (short)(this.getHeight() + 18);
			screenWidth = (short)(this.getWidth());

			Image im = Image.createImage("/images/icons.png");
			// Each icon is one 12x12 cell of the icons strip, picked by column; the array order
			// matches menuItems.
			Image[] imArray = new Image[]{
				cropImage(im,5,0,12,12,0,0), // 0 new game
				cropImage(im,6,0,12,12,0,0), // 1 levels
				cropImage(im,4,0,12,12,0,0), // 2 highscore
				cropImage(im,0,0,12,12,0,0), // 3 settings
				cropImage(im,7,0,12,12,0,0), // 4 demo
				cropImage(im,1,0,12,12,0,0), // 5 instructions
				cropImage(im,3,0,12,12,0,0), // 6 about
				cropImage(im,2,0,12,12,0,0)  // 7 exit
			};
			
			levelIcon = imArray[1];
			
			Image[] demoIcons = new Image[]{
				cropImage(im,9,0,12,12,0,0),
				cropImage(im,8,0,12,12,0,0)
			};

			Image[] settingsIcons = new Image[]{
				cropImage(im,10,0,12,12,0,0),
				cropImage(im,11,0,12,12,0,0),
				cropImage(im,12,0,12,12,0,0)
			};
			
			RecordStore rs = RecordStore.openRecordStore("settings", true);

			byte settingsData[];
			// A new store gets one default byte so saveSettings can later overwrite record 1.
			if(rs.getNumRecords() == 0)
			{
				settingsData = new byte[1];
				// The default 0x07 sets all three flags: bit 1 musicOn, bit 2 soundOn, bit 4
				// vibrationOn.
				settingsData[0] = 0x07;
				rs.addRecord(settingsData, 0, 1);
			}
			else
				settingsData = rs.getRecord(1);
			rs.closeRecordStore();
			
			SokobanCanvas.musicOn = ((settingsData[0] & 1) == 1);
			SokobanCanvas.soundOn = ((settingsData[0] & 2) == 2);
			SokobanCanvas.vibrationOn = ((settingsData[0] & 4) == 4);

        	rs = RecordStore.openRecordStore("levels", true);

        	byte levelData[];
			// The default highest level is 1; saveLevel overwrites this record.
			if(rs.getNumRecords() == 0)
			{
				levelData = new byte[1];
				levelData[0] = 1;
				rs.addRecord(levelData, 0, 1);
			}
			else
				levelData = rs.getRecord(1);
			rs.closeRecordStore();
			SokobanCanvas.highestLevel = levelData[0];
			
    		String[] demoItems = 
    		{
    			"Record demo",
    			"Demo playback"
    		};			
    		demoList = new List("Demo", List.IMPLICIT, demoItems, demoIcons);
    		demoList.addCommand(backCommand);
    		demoList.setCommandListener(this);
    		
    		settingsForm = new Form("Settings");

    		String[] settingsItems = 
    		{
    			"Music","Sound","Vibrate"
    		};			
    		settingsChoices = new ChoiceGroup("", ChoiceGroup.MULTIPLE, settingsItems, settingsIcons);
    		// saveSettings reads the choices back at the same indexes.
    		settingsChoices.setSelectedIndex(0, SokobanCanvas.musicOn);
    		settingsChoices.setSelectedIndex(1, SokobanCanvas.soundOn);
    		settingsChoices.setSelectedIndex(2, SokobanCanvas.vibrationOn);
    		settingsForm.append(settingsChoices);
    		settingsForm.addCommand(saveCommand);
    		settingsForm.setCommandListener(this);
    		
    		instructionsForm = new Form("Instructions");
    		instructionsForm.append("Help Mack the gold miner collect all the gold while avoiding thieves. You can dig holes in most blocks to help you. Sometimes a thief can steal some of your gold and carry it around. Retrieve it by trapping him in a hole. Once all the gold is collected, proceed to the exit to complete the level.\nUse 2,4,6,8 to move the player and 5 to dig holes.\nUse the * key to pause the game.");
    		instructionsForm.addCommand(backCommand);
    		instructionsForm.setCommandListener(this);

    		aboutForm = new Form("About");

    		aboutForm.append("     GoldMiner" + this.midlet.getAppProperty("MIDlet-Version") +" \n \n   Converted by\n" 
                           + "      Brightleaf Studio 2005\n \n       Special for\n" 
                           + "  Partner Circle\n\nGoldMiner is a product of Northwind Games Inc. " 
                           + "\nCopyright Northwind Games Inc 2002. All Rights Reserved.");
    		aboutForm.addCommand(backCommand);
    		aboutForm.setCommandListener(this);

			menu = new List("Menu", List.IMPLICIT, menuItems, imArray);
			menu.setCommandListener(this);
			
			// One task drives state changes and the reveal animation; it is cancelled when the
			// game starts or on Exit.
			timer = new Timer();
			animationTask = new SplashTask(this);
			timer.schedule(animationTask, 50, 50);

			
			// SplashTask only sets ready when leaving state 0, so starting at the splash sets it
			// here.
			if(state == 1)
			{
				ready = true;
				SokobanCanvas.playSound(5,0);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public Image cropImage(Image img, int sX, int sY, int w, int h, int oX, int oY)
	{
		// Draws the source shifted so that cell (sX, sY) of the w×h grid, offset by (oX, oY),
		// lands at the origin: for sX 5 and w 12 the source is drawn at x -60, copying its pixels
		// 60 to 71. The mutable scratch image is returned as an immutable copy.
		Image im = Image.createImage(w, h);
		im.getGraphics().drawImage(img, -oX - sX * w, -oY - sY * h, Graphics.LEFT | Graphics.TOP);
		return Image.createImage(im);
	}

	public static void saveLevel()
	{
		try
		{
        	// Record 1 exists because the constructor creates it on first run.
        	RecordStore rs = RecordStore.openRecordStore("levels", true);

			byte levelData[] = new byte[1];
			levelData[0] = SokobanCanvas.highestLevel;
			rs.setRecord(1, levelData, 0, 1);

			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	public static void saveSettings()
	{
		// Skips the store write when no choice changed.
		if(
				settingsChoices.isSelected(0) == SokobanCanvas.musicOn
				&&
				settingsChoices.isSelected(1) == SokobanCanvas.soundOn
				&&
				settingsChoices.isSelected(2) == SokobanCanvas.vibrationOn
		)return;
		
		SokobanCanvas.musicOn = settingsChoices.isSelected(0);
    	SokobanCanvas.soundOn = settingsChoices.isSelected(1);
    	SokobanCanvas.vibrationOn = settingsChoices.isSelected(2);
    	
    	try
    	{
        	RecordStore rs = RecordStore.openRecordStore("settings", true);

			// Packs the flags into the same bitmask the constructor decodes.
			byte settingsData[] = new byte[1];
			settingsData[0] = 0;
			
			if(SokobanCanvas.musicOn)
				settingsData[0] |= 1;
			
			if(SokobanCanvas.soundOn)
				settingsData[0] |= 2;
			
			if(SokobanCanvas.vibrationOn)
				settingsData[0] |= 4;
			
			rs.setRecord(1, settingsData, 0, 1);

    		rs.closeRecordStore();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
	}

	public void commandAction(Command c, Displayable d)
	{
		if(c == backCommand)
		{
			Display.getDisplay(midlet).setCurrent(menu);
		}
		else if(c == saveCommand)
		{
    		saveSettings();
			// The title music, sound 5, is played after saving only while music is on.
			if(SokobanCanvas.musicOn)
				SokobanCanvas.playSound(5,0);

			Display.getDisplay(midlet).setCurrent(menu);
		}
		else if(c == List.SELECT_COMMAND)
		{
			// Screens are told apart by identity; any other list is the main menu.
			if(d == levelChooser)
			{
				// State 2 makes SplashTask run the reveal and then start the game at startLevel;
				// with no selection the screen is shown without starting.
				if(levelChooser.getSelectedIndex() >= 0)
				{
					SokobanCanvas.startLevel = (byte)(levelChooser.getSelectedIndex() + 1);
					state = 2;
				}
				Display.getDisplay(midlet).setCurrent(this);					
			}
			else if(d == demoList)
			{
				if(demoList.getSelectedIndex() == 0)
				{
					// Recording always starts at level 1; deleteRecord sets recording mode before
					// SplashTask starts the game, so the game's first transferByte calls are
					// recorded.
					SokobanCanvas.startLevel = 1;
					Display.getDisplay(midlet).setCurrent(this);					
    				midlet.deleteRecord();
					state = 2;
				}
				else if(demoList.getSelectedIndex() == 1)
				{
					SokobanCanvas.startLevel = 1;
    				// Replay starts only when a recording was loaded; the alert must not be
    				// followed by this screen, which would replace it.
    				if(midlet.loadRecord())
    				{
    					Display.getDisplay(midlet).setCurrent(this);
    					state = 2;
    				}
    				else
    				{
    					Alert a = new Alert(
    							"",
								"No demo recorded.",
								null,
								AlertType.ERROR
						);
						a.setTimeout(1000);
						Display.getDisplay(midlet).setCurrent(a,menu);
    				}
				}
			}
			else
			{
				// Entries are matched by their text against menuItems rather than by position.
				String selectedString = menu.getString(menu.getSelectedIndex());
				
				if(selectedString.equals(menuItems[0]))
				{
					SokobanCanvas.startLevel = 1;
					state = 2;
					Display.getDisplay(midlet).setCurrent(this);					
				}
				else if(selectedString.equals(menuItems[1]))
				{
					// Offers every level from 1 to highestLevel; with highestLevel 3 the list
					// reads "Level 1" to "Level 3".
					String[] levelItems = new String[SokobanCanvas.highestLevel];
					Image[] levelIcons = new Image[SokobanCanvas.highestLevel];
					for(int i = 0; i < SokobanCanvas.highestLevel; ++i)
					{
						levelIcons[i] = levelIcon;
						levelItems[i] = "Level " + (i+1);
					}
					
					levelChooser = new List("Choose Level", List.IMPLICIT, levelItems, levelIcons);
					
		    		levelChooser.addCommand(backCommand);
		    		levelChooser.setCommandListener(this);

					Display.getDisplay(midlet).setCurrent(levelChooser);
				}
				else if(selectedString.equals(menuItems[2]))
				{
	    			midlet.highScores.show(menu);
				}
				else if(selectedString.equals(menuItems[3]))
				{
					Display.getDisplay(midlet).setCurrent(settingsForm);					
				}
				else if(selectedString.equals(menuItems[4]))
				{
					Display.getDisplay(midlet).setCurrent(demoList);					
				}
				else if(selectedString.equals(menuItems[5]))
				{
					Display.getDisplay(midlet).setCurrent(instructionsForm);					
				}
				else if(selectedString.equals(menuItems[6]))
				{
					Display.getDisplay(midlet).setCurrent(aboutForm);					
				}
				else if(selectedString.equals(menuItems[7]))
				{
					// Stops this screen's timer; exit then stops the game timer and ends the
					// application.
					timer.cancel();
					GoldMiner.exit();
				}
			}
		}
	}
	
	public void paint(Graphics g)
	{
		switch(state)
		{
			case 0:
				Font f = Font.getFont(
					Font.FACE_SYSTEM,
					Font.STYLE_BOLD,
					Font.SIZE_LARGE
				);
				
				Font e = Font.getFont(
					Font.FACE_SYSTEM,
					Font.STYLE_PLAIN,
					Font.SIZE_SMALL
				);
				g.setFont(f);
				
				g.setColor(255,255,255);
				g.fillRect(0,0,screenWidth,screenHeight);
				
				g.setColor(0,0,0);

				// The logo's bottom edge sits at the vertical centre, with the two text lines
				// below it.
				int y = screenHeight / 2 - logo.getHeight();
				
				g.drawImage(logo, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				
				y += logo.getHeight() + 5;


			    g.drawString("& Brightleaf Studio 2005", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);

			    y += f.getHeight() + 5;
			    
			    g.setFont(e);

			    g.drawString("presents", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
			break;
			
			case 1:
				g.setColor(0,0,0);
				g.fillRect(0,0,screenWidth,screenHeight);
				
				g.drawImage(splashImage, screenWidth/2, screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);
			break;
			
			case 2:
				g.setColor(0xFFFFFF);
				g.fillRect(0,0,screenWidth,screenHeight);
				// The clip shrinks evenly from every edge as revealX and revealY grow, hiding more
				// of the splash behind white; for a width of 176 and revealX 20 the visible strip
				// is x 20 to 155. Once either inset reaches half the screen the loading text
				// replaces the image.
				if(revealX < screenWidth / 2 && revealY < screenHeight / 2)
				{
					g.setClip(revealX,revealY,screenWidth - 2 * revealX,screenHeight - 2 * revealY);
					g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				else
				{
					f = Font.getFont(
							Font.FACE_SYSTEM,
							Font.STYLE_PLAIN,
							Font.SIZE_MEDIUM
					);
					g.setFont(f);
					
					g.setClip(0,0,screenWidth,screenHeight);
					g.setColor(0,0,0);
				    g.drawString("Loading", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString("Please wait...", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
				}
			break;
		}
	}
	
	public void keyPressed(int keyCode)
	{
		// ready is false during the logo and the reveal, so keys open the menu only from the
		// splash.
		if(ready)
		{
			Display.getDisplay(midlet).setCurrent(menu);
		}
	}
	
	public void idle()
	{
	}
	
	public void releaseImages()
	{
		// Clears the references to the startup images and the level list before the game starts.
		animationTask = null;
		logo = null;
		splashImage = null;
		levelChooser = null;
	}

	public static Command backCommand = new Command("Back", Command.BACK, 1);
	public static Command saveCommand = new Command("Back", Command.BACK, 1);
	/**
	 * Set by SplashTask after the logo or by the constructor when starting at the splash, and
	 * cleared in state 2.
	 */
	public boolean ready = false;
	public static String[] menuItems = 
	{
		"New game", "Level", "High scores", "Settings","Demo","Instructions","About","Exit"
	};
	public byte state;
	public static List menu;
	public static Image levelIcon;
	private List levelChooser;
	public static Form instructionsForm;
	public static Form settingsForm;
	public static Form aboutForm;
	public static List demoList;
	public static ChoiceGroup settingsChoices;
	public GoldMiner midlet;
	public SplashTask animationTask;
	public Timer timer;
	
	public short screenWidth,screenHeight;
	public Image splashImage;
	/**
	 * Inset of the reveal rectangle from each edge, advanced by SplashTask.
	 */
	public short revealX = 0, revealY = 0;
	public Image logo;
}
