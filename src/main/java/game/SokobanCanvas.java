package game;

import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Main game canvas. Renders the game and handles menu commands and key
 * input.
 */
public class SokobanCanvas extends Canvas
  implements CommandListener {

  /** The MIDlet that owns this canvas. */
  private GoldMiner midlet;

  /** The display that the canvas is rendered on. */
  public Display display;

  /** Buffer width in pixels. */
  public short canvasWidth;

  /** Buffer height in pixels (canvas height plus 18). */
  public short canvasHeight;

  /** Back buffer image. */
  public Image backBuffer;

  /** Graphics context for the back buffer. */
  private static Graphics backGraphics;

  /** Game state. */
  public byte state;

  /** Time stamp of the last state change. */
  public long stateTime;

  /** Width of the map view. */
  public short viewWidth;

  /** Height of the map view. */
  public short viewHeight;

  /** Left X position of the view on the canvas. */
  public short viewX;

  /** Top Y position of the view on the canvas. */
  public short viewY;

  /** Half the width of the view. */
  public short halfViewWidth;

  /** Half the height of the view. */
  public short halfViewHeight;

  /** The map width in pixels. */
  public short mapPixelWidth;

  /** The map height in pixels. */
  public short mapPixelHeight;

  /** Map x offset relative to canvas. Negative when scrolled. */
  public short mapOffsetX;

  /** Map y offset relative to canvas. Negative when scrolled. */
  public short mapOffsetY;

  /** Absolute X position of the right edge of the map. */
  public short mapRightX;

  /** Absolute Y position of the bottom edge of the map. */
  public short mapBottomY;

  /* HUD position and size. */
  public short hudBaseX;
  public short hudY;
  public short hudWidth;
  public short hudExtraHeight;

  /** Width of a tile, in pixels. */
  public short tileWidth = 12;

  /** Height of a tile, in pixels. */
  public short tileHeight = 12;

  /** Half the width of a tile. */
  public short halfTileWidth;

  /** Half the height of a tile. */
  public short halfTileHeight;

  /** Number of columns in the current map. */
  public byte mapCols;

  /** Number of rows in the current map. */
  public byte mapRows;

  /* Text positions in the HUD area. */
  public short digitWidth;
  public short textX;
  public short scoreX;

  /** Font for messages. */
  private Font font;

  /* Images. */
  private Image readyImage;
  private Image gameOverImage;
  private Image panelImage;
  private Image viewBuffer;
  /** Tile sheet cell of each player animation frame. */
  public byte[][] playerFrameOffsets = { {0, 0}, {1, 0}, {2, 0}, {3, 0},
    {4, 0}, {5, 0}, {6, 0}, {7, 0}, {8, 0}, {9, 0}, {10, 0}, {11, 0} };
  /** Tile sheet cell of each mover animation frame. */
  public byte[][] moverFrameOffsets = { {0, 1}, {1, 1}, {2, 1}, {3, 1}, {4, 1},
    {5, 1}, {6, 1}, {7, 1}, {8, 1} };
  public TileImage[] tileSprites;
  private Image endImage;
  /** Graphics context for the view buffer. */
  public Graphics viewGraphics;

  /** Tile sheet with the player frames and the background strips. */
  public Image tiles;

  private boolean menuKeyEnabled;

  private Command backCommand;

  /* Level list selection screen. */
  private List levelList;

  /** Game action currently held down, or -1. */
  private int pressedAction;

  /** Key last pressed. */
  private int pressedKey;

  public boolean repeatEnabled = true;

  /** Random number generator. */
  public Random random;

  /** Level data. */
  private String[] levelData = {
    "\16\3"
      + "\11\11\11\11\11\11\11\11\11\11\11\11\11\11"
      + "\12\11\11\11\11\11\11\11\11\11\11\11\6\11"
      + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0",
    "\16\6"
      + "\11\11\11\11\11\11\11\11\11\11\11\11\11\11"
      + "\11\11\3\4\4\4\4\4\4\3\11\11\11\11"
      + "\11\11\3\11\11\11\11\11\11\3\0\0\7\0"
      + "\12\11\3\11\5\11\11\5\11\3\11\11\6\11"
      + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
      + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0",
    "\16\13"
      + "\11\11\11\11\11\11\11\11\11\11\11\11\11\11"
      + "\11\5\11\11\3\11\11\11\11\11\11\3\5\11"
      + "\0\0\0\0\3\0\0\0\0\0\0\3\0\0"
      + "\11\11\11\11\3\11\11\11\11\11\11\3\11\11"
      + "\11\11\11\11\3\4\4\4\4\4\4\3\11\11"
      + "\11\5\11\11\3\11\3\11\11\11\11\3\11\5"
      + "\0\0\0\0\0\0\3\0\0\0\0\0\0\0"
      + "\11\11\11\11\11\11\3\11\11\11\11\11\11\11"
      + "\12\11\11\11\11\11\3\11\11\13\11\11\6\11"
      + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
      + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0",
    "\16\14"
      + "\3\11\11\5\11\11\6\11\11\11\5\11\11\3"
      + "\3\0\0\0\7\7\0\0\0\0\0\0\0\3"
      + "\3\11\11\11\11\11\11\11\11\11\11\11\11\3"
      + "\3\11\11\13\11\11\11\3\11\5\11\11\11\3"
      + "\3\0\0\0\0\0\0\3\0\0\0\0\0\3"
      + "\3\11\11\11\11\11\11\3\11\11\11\11\11\3"
      + "\3\11\5\3\11\11\11\3\11\11\13\3\11\3"
      + "\0\0\0\3\0\0\0\0\0\0\0\3\0\0"
      + "\11\11\11\3\4\4\4\4\4\4\4\3\11\11"
      + "\12\11\11\3\11\11\11\5\11\11\11\3\11\5"
      + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
      + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0",
    "\16\14"
      + "\5\11\3\4\4\4\3\4\4\4\3\11\13\5"
      + "\0\0\3\11\11\11\3\11\11\11\3\0\0\0"
      + "\11\11\3\11\11\11\3\11\11\11\3\11\11\11"
      + "\11\11\3\3\5\11\3\11\5\3\3\11\13\11"
      + "\0\0\0\3\0\0\0\0\0\3\0\0\0\0"
      + "\11\11\11\3\11\11\11\11\11\3\11\11\11\11"
      + "\11\11\11\3\4\4\5\4\4\3\11\11\11\11"
      + "\11\11\11\3\11\11\11\11\11\3\11\11\11\11"
      + "\11\11\11\3\11\11\11\11\11\3\11\11\11\11"
      + "\12\11\11\3\11\11\6\11\11\3\11\11\5\11"
      + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
      + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0",
    "\26\21"
      + "\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11"
      + "\11\5\11\11\3\11\11\11\11\11\11\11\6\11\11\11\11\11\3\11\5\11"
      + "\0\0\0\0\3\0\0\0\0\0\0\0\0\0\0\0\0\0\3\0\0\0"
      + "\11\11\11\11\3\11\11\11\11\11\11\11\11\11\11\11\11\11\3\11\11\11"
      + "\11\13\11\11\3\11\11\5\11\11\3\11\11\11\11\5\11\11\3\11\13\11"
      + "\0\0\0\0\0\0\7\7\0\0\3\0\0\0\0\0\0\0\3\0\0\0"
      + "\11\11\11\11\11\11\11\11\11\11\3\11\11\11\11\11\11\11\3\11\11\11"
      + "\11\11\5\11\11\3\4\4\4\4\3\11\11\11\3\11\11\11\3\11\11\5"
      + "\0\0\0\0\0\3\0\0\0\0\3\0\0\0\3\0\0\0\0\0\0\0"
      + "\11\11\11\11\11\3\11\11\11\11\3\11\11\11\3\11\11\11\11\11\11\11"
      + "\11\3\11\11\11\3\11\11\13\11\3\11\11\11\3\11\11\11\5\11\3\11"
      + "\0\3\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\3\0"
      + "\11\3\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\3\11"
      + "\11\3\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\11\3\11"
      + "\12\3\11\11\11\11\5\11\11\11\11\11\5\11\11\11\11\11\11\11\3\5"
      + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
      + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0",
    "\16\14"
      + "\5\11\11\11\3\11\11\11\11\3\11\11\11\5"
      + "\0\0\0\0\3\11\11\11\11\3\0\0\0\0"
      + "\11\11\11\11\3\4\5\4\4\3\11\11\11\11"
      + "\11\13\3\11\3\11\5\11\11\3\11\11\3\13"
      + "\0\0\3\0\0\0\0\7\0\0\0\0\3\0"
      + "\11\11\3\11\11\11\11\11\11\11\11\11\3\11"
      + "\11\11\3\11\5\11\3\11\11\11\5\11\3\11"
      + "\0\0\3\0\0\0\3\0\0\0\0\11\3\0"
      + "\11\11\3\11\11\11\3\11\11\11\11\11\3\11"
      + "\12\11\3\11\5\11\3\11\11\6\11\11\3\5"
      + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
      + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0",
    "\16\14"
      + "\11\5\11\3\4\4\4\4\4\3\11\5\13\11"
      + "\0\0\0\3\11\11\11\11\11\3\0\0\0\0"
      + "\11\11\11\3\11\11\11\11\11\3\11\11\11\11"
      + "\11\3\11\3\5\11\13\11\5\3\11\5\3\11"
      + "\0\3\0\0\0\7\0\0\7\0\0\0\3\0"
      + "\11\3\11\11\11\11\11\11\11\11\11\11\3\11"
      + "\11\3\11\5\11\11\3\11\13\11\5\11\3\11"
      + "\0\0\0\0\0\0\3\0\0\0\0\0\0\0"
      + "\11\11\11\11\11\11\3\4\4\4\4\4\11\11"
      + "\12\11\11\5\11\11\3\11\11\5\11\6\11\5"
      + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
      + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0",
    "\16\4"
      + "\11\11\11\11\11\11\11\11\11\11\11\11\11\11"
      + "\11\11\11\11\11\11\11\11\11\11\11\11\11\11"
      + "\12\11\11\11\11\11\11\11\11\11\6\11\11\11"
      + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
  };

  /** The current level number. */
  private short levelNumber;

  /** The currently achieved highest score. */
  private int bestScore;

  /** The score. */
  private int score;

  /** Time remaining. */
  public int timeLeft = 200;

  /** Lives remaining. */
  public byte lives;

  /** Gold remaining. */
  private short goldRemaining;

  /** Exit position. */
  private short[] exitPosition = new short[2];

  public static byte startLevel = 1;

  /** Player position within the map, in pixels. */
  public short[] playerPosition = new short[2];

  /** Map cells. */
  public byte[][] mapGrid;

  /* Time keeping. */
  public long elapsedTime;
  public long blinkTime;
  public boolean blinkOn = true;
  public boolean hudDirty;

  /* Drawing helpers. */
  public short spareOffsetX;
  public short spareOffsetY;

  /** Interval passed to the movers. */
  public int repeatInterval = 50;

  /* Player position helpers. */
  public byte moveStep = 3;
  public byte animFrame;
  public byte lastDirection;
  public byte moveState;
  public short cellWidth;
  public short cellHeight;

  /** Movers placed on the map. */
  public Mover[] movers;

  /* Timed cell changes in progress. */
  public Vector holes = new Vector();
  public TimedState pendingHole;

  /** The clip that is playing. */
  public static AudioClip clip;

  private boolean spareFlag;

  /** Whether to vibrate when the player dies. */
  public static boolean vibrationOn;

  /** Whether sound effects are played. */
  public static boolean soundOn;

  public static boolean musicOn;

  /** Number of movers. */
  public byte moverCount = 2;

  /** The highest level achieved so far (1-based). */
  public static byte highestLevel;

  /** Extra byte. */
  public byte spareByte = 2;

  /** Whether the next paint renders the full screen. */
  private boolean needsRepaint;

  /** Actually reached end, but press required to proceed. */
  private boolean reachedExit;
  private boolean endingDone;
  /** Score was saved to high score store. */
  private boolean scoreSubmitted;
  /** Game paused. */
  public boolean paused;


  /**
   * Creates the game canvas for the given MIDlet.
   * @param midlet the MIDlet to bind the canvas to.
   */
  public SokobanCanvas(GoldMiner midlet)
    throws Exception {

    System.gc();
    this.midlet = midlet;
    display = Display.getDisplay(midlet);
    // Give the tile images access to the canvas.
    TileImage.level = this;

    /* MainScreen commands. */
    backCommand = new Command("Back", Command.BACK, 1);
    menuKeyEnabled = true;

    MainScreen.menu.addCommand(backCommand);
    MainScreen.menu.setCommandListener(this);
    MainScreen.demoList.setCommandListener(this);
    MainScreen.settingsForm.setCommandListener(this);
    MainScreen.instructionsForm.setCommandListener(this);
    MainScreen.aboutForm.setCommandListener(this);
    /* Create canvas. */
    canvasWidth = (short)getWidth();
    canvasHeight = (short)(getHeight() + 18);
    backBuffer = Image.createImage(canvasWidth, canvasHeight);
    backGraphics = backBuffer.getGraphics();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                        Font.SIZE_MEDIUM);
    digitWidth = (short)font.stringWidth("0");
    /* Load images. */
    panelImage = Image.createImage("/images/panel.png");
    readyImage = Image.createImage("/images/ready.png");
    gameOverImage = Image.createImage("/images/gameover.png");
    /* Tiles and their arrangement. */
    tiles = Image.createImage("/images/tiles.png");
    tileSprites = new TileImage[10];
    tileSprites[0] = new TileImage(Image.createImage("/images/tile0.png"));
    tileSprites[1] = new TileImage(Image.createImage("/images/tile1.png"));
    tileSprites[2] = new TileImage(Image.createImage("/images/tile2.png"));
    tileSprites[3] = new TileImage(Image.createImage("/images/tile3.png"));
    tileSprites[4] = new TileImage(Image.createImage("/images/tile4.png"));
    tileSprites[5] = new TileImage(Image.createImage("/images/tile5.png"));
    tileSprites[6] = new TileImage(Image.createImage("/images/tile6.png"));
    /* Cell 7 shares the image of cell 0. */
    tileSprites[7] = tileSprites[0];
    tileSprites[8] = new TileImage(Image.createImage("/images/tile7.png"));
    tileSprites[9] = new TileImage(Image.createImage("/images/tile8.png"));
    System.gc();

    /* Compute view size. */
    viewWidth = canvasWidth;
    viewHeight = (short)(canvasHeight - panelImage.getHeight());
    /* Helpers for map positions. */
    halfViewWidth = (short)(viewWidth / 2);
    halfViewHeight = (short)(viewHeight / 2);
    /* Create view buffer. */
    viewBuffer = Image.createImage(viewWidth, viewHeight);
    viewGraphics = viewBuffer.getGraphics();
    /* Fill view. */
    viewGraphics.setColor(0x00000000);
    viewGraphics.fillRect(0, 0, viewWidth, viewHeight);
    /* Background strips from the tile sheet. */
    int bandY = viewHeight - 120;
    if (bandY < 0) {
      bandY = 0;
    }
    for (int x = 0; x < canvasWidth; x += 40) {
      /* Top. */
      viewGraphics.setClip(x, 0, 40, 40);
      viewGraphics.drawImage(tiles, x, -24, Graphics.TOP | Graphics.LEFT);
      viewGraphics.setClip(x, bandY + 2 * 20, 40, 40);
      viewGraphics.drawImage(tiles, x - 40, bandY - 24 + 2 * 20, Graphics.TOP | Graphics.LEFT);
      viewGraphics.setClip(x, bandY + 40 + 40, 40, 40);
      viewGraphics.drawImage(tiles, x - 80, bandY - 24 + 4 * 20, Graphics.TOP | Graphics.LEFT);
    }
    /* Temporaries. */
    halfTileWidth = (short)(tileWidth / 2);
    halfTileHeight = (short)(tileHeight / 2);
    cellWidth = tileWidth;
    cellHeight = tileHeight;
    spareOffsetX = (short)((cellWidth - tileWidth) / 2);
    spareOffsetY = (short)((cellHeight - tileHeight) / 2);

    Mover.setLevel(this, repeatInterval);

    TimedState.setLevel(this);
    startLevel(startLevel);
  }


  /**
   * Called when this canvas is about to be shown.
   */
  public void showNotify() {
    if (state != 9) {
      needsRepaint = true;
    }
  }

  /** Starts a new game at the given level. */
  public void startLevel(int level) {

    // Seed the random generator.
    random = new Random(midlet.timestamp);
    bestScore = midlet.highScores.getTopScore();
    // Reset lives and score.
    lives = 3;
    score = 0;
    // Load the level.
    levelNumber = (short)level;
    loadLevel(levelNumber);
    timeLeft = 200;
    state = 4;
    // Request a full repaint.
    needsRepaint = true;
    repaint();
    stateTime = System.currentTimeMillis();
  }

  /**
   * Handles command events from the menus and screens.
   * @param cmd the command that has been invoked.
   * @param s the screen that the command was invoked from.
   */
  public void commandAction(Command cmd, Displayable s) {

    /* Handle commands for Mainscreen. */
    if (cmd == MainScreen.backCommand) {
      Display.getDisplay(midlet).setCurrent(MainScreen.menu);
    } else if (cmd == MainScreen.saveCommand) {
      MainScreen.saveSettings();
      Display.getDisplay(midlet).setCurrent(MainScreen.menu);
    } else if (cmd == backCommand) {
      if (state == 2) {
        state = 1;
      }
      stateTime = System.currentTimeMillis();
      Display.getDisplay(midlet).setCurrent(this);
    } else if (cmd == List.SELECT_COMMAND) {
      if (s == levelList) {
        /* Get the selected item and start the level. */
        midlet.saveRecord();
        /* Levels start at 1. */
        if (levelList.getSelectedIndex() >= 0) {
          startLevel(levelList.getSelectedIndex() + 1);
        }
        Display.getDisplay(midlet).setCurrent(this);
      } else if (s == MainScreen.demoList) {
        if (MainScreen.demoList.getSelectedIndex() == 0) {
          midlet.saveRecord();
          midlet.deleteRecord();
          startLevel(1);
          Display.getDisplay(midlet).setCurrent(this);

        } else if (MainScreen.demoList.getSelectedIndex() == 1) {
          midlet.saveRecord();
          if (midlet.loadRecord()) {
            startLevel(1);
            Display.getDisplay(midlet).setCurrent(this);

          } else {
            Alert alert = new Alert("Demo Playback", "No demo recorded.", null,
                                    AlertType.ERROR);
            alert.setTimeout(1000);
            Display.getDisplay(midlet).setCurrent(alert, MainScreen.menu);
          }
        }
      } else {
        /* Get command from menu. */
        String item = MainScreen.menu.getString(MainScreen.menu.getSelectedIndex());
        if (item.equals(MainScreen.menuItems[0])) {
          midlet.saveRecord();
          /* Levels start at 1. */
          startLevel(1);
          Display.getDisplay(midlet).setCurrent(this);


        } else if (item.equals(MainScreen.menuItems[1])) {
          /* Create and configure level selection screen. */
          String[] levelName = new String[highestLevel];
          Image[] levelIcon = new Image[highestLevel];
          for (int i = 0; i < highestLevel; i++) {
            levelIcon[i] = MainScreen.levelIcon;
            levelName[i] = "Level " + (i + 1);
          }
          levelList = new List("Choose Level", Choice.IMPLICIT, levelName, levelIcon);
          levelList.addCommand(MainScreen.backCommand);
          levelList.setCommandListener(this);
          Display.getDisplay(midlet).setCurrent(levelList);
          return;
        } else if (item.equals(MainScreen.menuItems[2])) {
          midlet.highScores.show(MainScreen.menu);


        } else if (item.equals(MainScreen.menuItems[3])) {
          Display.getDisplay(midlet).setCurrent(MainScreen.settingsForm);


        } else if (item.equals(MainScreen.menuItems[4])) {
          Display.getDisplay(midlet).setCurrent(MainScreen.demoList);


        } else if (item.equals(MainScreen.menuItems[5])) {
          Display.getDisplay(midlet).setCurrent(MainScreen.instructionsForm);


        } else if (item.equals(MainScreen.menuItems[6])) {
          Display.getDisplay(midlet).setCurrent(MainScreen.aboutForm);


        } else if (item.equals(MainScreen.menuItems[7])) {
          midlet.saveRecord();
          GoldMiner.exit();
        }
      }
    }
  }

  /** Loads the ending level. */
  public void loadEndingLevel() {
    loadLevel((short)8);
    mapGrid[playerPosition[0] /
            tileWidth][playerPosition[1] / tileHeight] = 6;
    /* Open exit. */
    mapGrid[exitPosition[0] /
            tileWidth][exitPosition[1] / tileHeight] = 6;
  }

  /** Loads level 0, used as the backdrop of the level clear screen. */
  public void loadLevelClearBackdrop() {
    loadLevel((short)0);
    mapGrid[playerPosition[0] /
            tileWidth][playerPosition[1] / tileHeight] = 6;
    /* Open exit. */
    mapGrid[exitPosition[0] /
            tileWidth][exitPosition[1] / tileHeight] = 6;
  }

  /** Loads the given level from the level data. */
  public void loadLevel(short levelNumber) {
    /* Scan level data. */
    System.gc();
    /* Get map dimensions. */
    mapCols = (byte)levelData[levelNumber].charAt(0);
    mapRows = (byte)levelData[levelNumber].charAt(1);
    /* Create map. */
    mapGrid = new byte[mapCols][mapRows];
    for (byte j, i = 0; i < mapCols; i++) {
      for (j = 0; j < mapRows; j++) {
        mapGrid[i][j] = (byte)levelData[levelNumber].charAt(2 + i + j * mapCols);
      }
    }
    /* Count and extract objects. */
    moverCount = 0;
    goldRemaining = 0;
    /* Set up map helpers. */
    mapPixelWidth = (short)(mapCols * tileWidth);
    mapPixelHeight = (short)(mapRows * tileHeight);
    /* HUD is the area below the view. */
    hudExtraHeight = (short)(tileHeight * 2);
    hudWidth = canvasWidth;
    viewX = 0;
    viewY = 0;
    hudBaseX = viewX;
    hudY = (short)(viewY + viewHeight);
    textX = (short)(hudBaseX + tileWidth + font.stringWidth(""));
    scoreX = (short)(hudWidth / 2 - digitWidth - digitWidth / 2);
    for (byte j, i = 0; i < mapRows; i++) {
      for (j = 0; j < mapCols; j++) {
        if (mapGrid[j][i] == 10) {
          /* Found player. */
          playerPosition[0] = (short)(j * tileWidth);
          playerPosition[1] = (short)(i * tileHeight);
          mapGrid[j][i] = 10;
        } else if (mapGrid[j][i] == 6) {
          exitPosition[0] = (short)(j * tileWidth);
          exitPosition[1] = (short)(i * tileHeight);
          mapGrid[j][i] = 10;
        } else if (mapGrid[j][i] == 5) {
          goldRemaining++;
        } else if (mapGrid[j][i] == 11) {
          moverCount++;
        } else if (mapGrid[j][i] == 9) {
          mapGrid[j][i] = 10;
        }
      }
    }
    /* Instantiate a game object for each. */
    movers = new Mover[moverCount];
    for (byte opp = 0, j = 0; j < mapCols; j++) {
      for (byte i = 0; i < mapRows; i++) {
        if (mapGrid[j][i] == 11) {
          movers[opp] = new Mover((short)(j * tileWidth), (short)(i * tileHeight), 2);
          mapGrid[j][i] = 10;
          opp++;
        }
      }
    }
    /* State. */
    moveState = 0;
    repeatInterval = 50;
    animFrame = 0;
    lastDirection = Canvas.LEFT;
    holes = new Vector();
    pendingHole = null;
    /* Game action identifier. */
    pressedAction = -1;
    /* Temporaries. */
    moveStep = 3;
    spareByte = 2;
    /* Compute map offsets and adjust when the map fits into the display. */
    if (mapPixelWidth <= viewWidth) {
      mapOffsetX = (short)((viewWidth - mapPixelWidth) / 2);
    } else if (playerPosition[0] + cellWidth / 2 <= halfViewWidth) {
      /* Player in left area. */
      mapOffsetX = 0;
    } else if (playerPosition[0] + cellWidth / 2 >=
               mapPixelWidth - halfViewWidth) {
      /* Player in right area. */
      mapOffsetX = (short)(viewWidth - mapPixelWidth);
    } else {
      /* Player in the middle area. */
      mapOffsetX = (short)(halfViewWidth - playerPosition[0]);
    }
    if (mapPixelHeight <= viewHeight) {
      mapOffsetY = (short)((viewHeight - mapPixelHeight) / 2);
    } else if (playerPosition[1] + cellHeight / 2 <= halfViewHeight) {
      /* Player in top area. */
      mapOffsetY = 0;
    } else if (playerPosition[1] + cellHeight / 2 >=
               mapPixelHeight - halfViewHeight) {
      /* Player in bottom area. */
      mapOffsetY = (short)(viewHeight - mapPixelHeight);
    } else {
      /* Player in the middle area. */
      mapOffsetY = (short)(halfViewHeight - playerPosition[1]);
    }
    mapRightX = (short)(mapOffsetX + mapPixelWidth);
    mapBottomY = (short)(mapOffsetY + mapPixelHeight);
  }

  /**
   * Updates and redraws the game.
   */
  public void update() {

    // Only update while the canvas is shown.
    if (display.getCurrent() != this) {
      return;
    }
    switch (state) {
      case 1: {
        elapsedTime += 50L;
        stepGame();
        break;
      }
      case 3: {
        if (System.currentTimeMillis() - stateTime >= 1000L) {
          nextLifeOrRetry();
        }
        break;
      }
      case 4: {
        if (System.currentTimeMillis() - stateTime >= 2000L) {
          state = 1;
          stateTime = System.currentTimeMillis();
        }
        break;
      }
      case 5: {
        /* Death animation, one step every 250 ms. */
        if (System.currentTimeMillis() - stateTime < 250L) {
          break;
        }
        stateTime = System.currentTimeMillis();
        animFrame++;
        /* Toggle the frame of each mover. */
        for (byte i = 0; i < moverCount; i++) {
          movers[i].frame = (byte)((movers[i].frame + 1) % 2 + 6);
        }
        if (animFrame < 11) {
          needsRepaint = true;
          repaint();
        } else {
          loseLife();
        }
        break;
      }
      case 6: {
        updateLevelClear();
        break;
      }
      case 8: {
        if (System.currentTimeMillis() - stateTime >= 3000L) {
          advanceLevel();
        }
        break;
      }
      case 9: {
        updateFinish();
        break;
      }
    }
  }

  /**
   * Draws the HUD (incl. Text).
   */
  private void drawHud(Graphics g) {
    /* HUD. */
    g.drawImage(panelImage, 0, hudY, Graphics.LEFT | Graphics.TOP);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                           Font.SIZE_MEDIUM));
    g.setColor(0);
    /* Gold left. */
    g.drawString("" + goldRemaining, 18, hudY, Graphics.LEFT | Graphics.TOP);
    /* Display lives. */
    g.drawString("" + lives, 59, hudY, Graphics.LEFT | Graphics.TOP);
    /* Time left. */
    g.drawString("" + timeLeft, 98, hudY, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Steps through the actual game.
   */
  public void stepGame() {

    // Get the action to process from the MIDlet.
    int action = midlet.transferByte((byte)pressedAction);
    if (action == -999) {
      gameOver();
      return;
    }
    handleMove(action);
    if (mapGrid[playerPosition[0] /
        tileWidth][playerPosition[1] / tileHeight] == 0) {
      // Player ended up on a deadly cell.
      stateTime = System.currentTimeMillis();
      state = 5;
      // Determine the start animation.
      animFrame = 9;
      for (byte i = 0; i < moverCount; i++) {
        movers[i].frame = 6;
      }
      // Request repainting.
      needsRepaint = true;
      repaint();
      playSound(2, 1);
      if (vibrationOn) {
        Vibration.start(800, 4);
      }
      return;
    }
    // Advance the timed cell changes.
    for (byte i = 0; i < holes.size(); i++) {
      TimedState timedState = (TimedState)holes.elementAt(i);
      timedState.advance();
      if (timedState.ready) {
        continue;
      }
      switch (timedState.state) {
        case 0: {
          if (mapGrid[timedState.pos[0]][timedState.pos[1]] == 1) {
            mapGrid[timedState.pos[0]][timedState.pos[1]] = 8;
          } else if (mapGrid[timedState
                     .pos[0]][timedState.pos[1]] == 8) {
            mapGrid[timedState.pos[0]][timedState.pos[1]] = 9;
          } else if (mapGrid[timedState
                     .pos[0]][timedState.pos[1]] != 9) {
            mapGrid[timedState.pos[0]][timedState.pos[1]] = 1;
          }
          break;
        }
        case 1: {
          mapGrid[timedState.pos[0]][timedState.pos[1]] = 100;
          timedState.ready = true;
          break;
        }
        case 2: {
          // Same sequence backward.
          if (mapGrid[timedState
              .pos[0]][timedState.pos[1]] == 9) {
            mapGrid[timedState.pos[0]][timedState.pos[1]] = 8;
          } else if (mapGrid[timedState
                     .pos[0]][timedState.pos[1]] == 8) {
            mapGrid[timedState.pos[0]][timedState.pos[1]] = 1;
          } else if (mapGrid[timedState
                     .pos[0]][timedState.pos[1]] != 1) {
            mapGrid[timedState.pos[0]][timedState.pos[1]] = 9;
          }
          break;
        }
        case 3: {
          mapGrid[timedState.pos[0]][timedState.pos[1]] = 0;
          holes.removeElement(timedState);
          // The next element moved into this index; it is stepped next.
          i--;
          break;
        }
      }
    }
    // Move the movers.
    for (byte i = 0; i < moverCount; i++) {
      // Let the mover steer toward the player.
      movers[i].steer(playerPosition[0], playerPosition[1]);
      // Did it catch the player?
      if (movers[i].overlapsPlayer()) {
        stateTime = System.currentTimeMillis();
        state = 5;
        // Determine the start animation.
        animFrame = 9;
        for (i = 0; i < moverCount; i++) {
          movers[i].frame = 6;
        }
        // Request repainting.
        needsRepaint = true;
        repaint();
        playSound(2, 1);
        if (vibrationOn) {
          Vibration.start(500, 4);
        }
        return;
      }
    }
    // Trigger repainting.
    repaint();
    // Force immediate update.
    serviceRepaints();
    // Has all the gold been taken?
    if (goldRemaining <= 0) {
      if (playerPosition[0] == exitPosition[0] && playerPosition[1] == exitPosition[1]) {
        completeLevel();
      }
    }
  }

  public void drawPlaying(Graphics g) {
    /* Drive time. */
    int delta = (int)(System.currentTimeMillis() - stateTime);
    int dt = delta / 1000;
    if (dt > 0 && timeLeft > 0) {
      stateTime = System.currentTimeMillis() - delta % 1000;
      timeLeft -= dt;
      hudDirty = true;
    }
    /* Setup clip for the view. */
    g.setClip(viewX, viewY, viewWidth, viewHeight);
    /* Backdrop. */
    g.drawImage(viewBuffer, viewX, viewY, Graphics.LEFT | Graphics.TOP);
    drawMap(g);
    /* Blink the mode indicator. */
    if (midlet.mode == 2 && blinkOn) {
      g.setColor(0x00ff0000);
      g.drawString("", 1, viewY + 1, Graphics.LEFT | Graphics.TOP);
    }
    if (System.currentTimeMillis() - blinkTime > 300L) {
      blinkOn = !blinkOn;
      blinkTime = System.currentTimeMillis();
    }
    /* Draw objects. */
    for (int i = 0; i < moverCount; i++) {
      /* Draw object. */
      movers[i].draw(g);
    }
    /* Draw player. */
    drawPlayer(g);
    /* Reset clip. */
    g.setClip(0, 0, canvasWidth, canvasHeight);
    /* Perhaps it is paused? */
    if (paused) {
      g.setColor(0x00ffffff);
      g.fillRect(34, 54, 60, 20);
      g.setColor(0x00000000);
      g.drawRect(34, 54, 60, 20);
      g.drawString("Paused", canvasWidth / 2, 57, Graphics.HCENTER | Graphics.TOP);
      paused = false;
      state = 2;
    }
    /* How about an update. */
    if (hudDirty) {
      drawHud(g);
      hudDirty = false;
    }
  }

  /**
   * Updates and redraws the screen for the level clear state.
   */
  public void updateLevelClear() {
    if (playerPosition[0] == exitPosition[0] && playerPosition[1] == exitPosition[1]) {
      if (timeLeft <= 0) {
        if (levelNumber >= levelData.length - 2) {
          /* Finished game. */
          reachedExit = false;
          endingDone = false;
          scoreSubmitted = false;
          /* Show finish screen. */
          state = 9;
          loadEndingLevel();
          stateTime = System.currentTimeMillis();
        } else {
          if (levelNumber >= highestLevel) {
            highestLevel = (byte)(levelNumber + 1);
            MainScreen.saveLevel();
          }
          /* Show next screen. */
          state = 8;
          stateTime = System.currentTimeMillis();
        }
        return;
      }
    } else {
      /* Move to exit. */
      handleMove(Canvas.RIGHT);
    }
    if (timeLeft < 4) {
      score += timeLeft * 2;
      timeLeft = 0;
    } else {
      timeLeft -= 4;
      score += 8;
    }
    if (score > bestScore) {
      /* Update high score. */
      bestScore = score;
    }
    repaint();
    serviceRepaints();
  }

  /** Draws the level clear state. */
  public void drawLevelClear(Graphics g) {
    /* Complete view. */
    g.setClip(viewX, viewY, viewWidth, viewHeight);
    g.drawImage(viewBuffer, viewX, viewY, Graphics.LEFT | Graphics.TOP);
    drawMap(g);
    g.setFont(font);
    g.setColor(-1);
    int yy = viewY + 10;
    /* Point to center. */
    int xx = canvasWidth / 2;
    /* Level cleared. */
    g.drawString("Level " + levelNumber + " cleared!", xx, yy, Graphics.HCENTER | Graphics.TOP);
    yy += 18;
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.drawString("Highscore:", xx, yy, Graphics.HCENTER | Graphics.TOP);
    yy += 12;
    g.drawString("" + bestScore, xx, yy, Graphics.HCENTER | Graphics.TOP);
    /* Current score. */
    yy += 14;
    g.drawString("Score:", xx, yy, Graphics.HCENTER | Graphics.TOP);
    /* Score. */
    yy += 12;
    g.drawString("" + score, xx, yy, Graphics.HCENTER | Graphics.TOP);
    /* Draw the player until it reaches the exit. */
    if (playerPosition[0] != exitPosition[0] || playerPosition[1] != exitPosition[1]) {
      drawPlayer(g);
    }
    g.setClip(viewX, viewY, viewWidth, canvasHeight);
    drawHud(g);
  }

  /**
   * Updates and redraws the screen for the finished game.
   */
  public void updateFinish() {
    if (scoreSubmitted) {
      return;
    }
    if (endingDone) {
      if (pressedAction == -1) {
        return;
      }
      midlet.saveRecord();
      midlet.highScores.addScore(score, this);
      /* Finish game. */
      scoreSubmitted = true;
      stateTime = System.currentTimeMillis();
    } else if (reachedExit) {
      /* Wait before showing the end image. */
      if (System.currentTimeMillis() - stateTime >= 2000L) {
        /* Draw final image. */
        endingDone = true;
        pressedAction = -1;
        repaint();
        serviceRepaints();
      }
    } else {
      if (playerPosition[0] == exitPosition[0] && playerPosition[1] == exitPosition[1]) {
        /* Reached the exit. */
        reachedExit = true;
        try {
          endImage = Image.createImage("/images/end.png");
        } catch (Exception e) {
        }
        stateTime = System.currentTimeMillis();
      } else {
        handleMove(Canvas.RIGHT);
      }
      repaint();
      serviceRepaints();
    }
  }

  /** Draws the finish screen. */
  public void drawFinish(Graphics g) {
    if (endingDone) {
      g.setClip(0, 0, canvasWidth, canvasHeight);
      g.drawImage(endImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    } else {
      /* View only. */
      g.setClip(viewX, viewY, viewWidth, viewHeight);
      g.drawImage(viewBuffer, viewX, viewY, Graphics.LEFT | Graphics.TOP);
      /* Draw map. */
      drawMap(g);
      /* Draw player. */
      if (!reachedExit) {
        drawPlayer(g);
      }
    }
  }

  /**
   * Draws the map.
   */
  private void drawMap(Graphics g) {
    /* Begin at the left column. */
    byte from_x = (byte)(-mapOffsetX / tileWidth);
    /* Begin at the top row. */
    byte from_y = (byte)(-mapOffsetY / tileHeight);
    if (from_x < 0) {
      from_x = 0;
    }
    if (from_y < 0) {
      from_y = 0;
    }
    /* End at right column. */
    byte to_x = (byte)(from_x + viewWidth / tileWidth + 1);
    /* End at bottom row. */
    byte to_y = (byte)(from_y + viewHeight / tileHeight + 1);
    if (to_x >= mapCols) {
      to_x = (byte)(mapCols - 1);
    }
    if (to_y >= mapRows) {
      to_y = (byte)(mapRows - 1);
    }
    /* Screen position of the first visible cell. */
    int startX = mapOffsetX < 0 ? mapOffsetX % tileWidth + viewX : mapOffsetX + viewX;
    int sy = mapOffsetY < 0 ? mapOffsetY % tileHeight + viewY : mapOffsetY + viewY;
    /* Iterate over all rows. */
    for (byte i = from_y; i <= to_y; i++) {
      int sx = startX;
      for (byte j = from_x; j <= to_x; j++) {
        /* Only cell values up to 9 have an image. */
        if (mapGrid[j][i] <= 9) {
          tileSprites[mapGrid[j][i]].draw(g, sx, sy);
        }
        sx += tileWidth;
      }
      sy += tileHeight;
    }
  }

  /**
   * Looks for a hole at the specified cell.
   */
  public TimedState findHoleAt(int x, int y) {

    // Iterate over the holes.
    for (byte i = 0; i < holes.size(); i++) {
      // Get next hole.
      TimedState m = (TimedState)holes.elementAt(i);
      if (m.pos[0] == x && m.pos[1] == y) {
        // Found element.
        return m;
      }
    }
    // No hole found.
    return null;
  }

  /**
   * Renders the game.
   * @param g the graphics context to use.
   */
  public void renderGame(Graphics g) {

    /* View only. */
    g.setClip(viewX, viewY, viewWidth, viewHeight);
    /* Backdrop. */
    g.drawImage(viewBuffer, viewX, viewY, Graphics.LEFT | Graphics.TOP);
    /* Draw map. */
    drawMap(g);
    /* Draw player. */
    if (state != 8 && state != 6) {
      drawPlayer(g);
    }
    /* Draw objects. */
    for (byte i = 0; i < moverCount; i++) {
      /* Draw object. */
      movers[i].draw(g);
    }
    /* Reset clip. */
    g.setClip(0, 0, canvasWidth, canvasHeight);
    /* Draw HUD last. */
    drawHud(g);
    if (midlet.mode == 2) {
      g.setColor(0x00ff0000);
      g.drawString("", 1, 1, Graphics.LEFT | Graphics.TOP);
    }
    if (lives <= 0) {
      /* Game over. */
      g.drawImage(gameOverImage, canvasWidth / 2, viewY + halfViewHeight,
                  Graphics.VCENTER | Graphics.HCENTER);
    } else {
      /* Display status message (paused, ready, end of demo). */
      String[] msg = null;
      switch (state) {
        case 2: {
          msg = new String[1];
          msg[0] = "Paused";
          break;
        }
        case 4: {
          g.drawImage(readyImage, canvasWidth / 2, viewY + halfViewHeight,
                      Graphics.VCENTER | Graphics.HCENTER);
          break;
        }
        case 7: {
          msg = new String[1];
          msg[0] = "End of demo";
          break;
        }
      }
      /* Text present that needs to be drawn? */
      if (msg != null) {
        /* Initialize message parameters. */
        int width = 0;
        short height = 0;
        /* Handle messages. */
        for (byte i = 0; i < msg.length; i++) {
          /* Update maximum width and height. */
          short w = (short)font.stringWidth(msg[i]);
          if (w > width) {
            width = w;
          }
          height += font.getHeight() + 2;
        }
        width += 4;
        /* But do not exceed the screen width. */
        if (width >= canvasWidth) {
          width = canvasWidth - 1;
        }
        if (height >= canvasHeight) {
          height = (short)(canvasHeight - 1);
        }
        short x = (width < canvasWidth) ?
          (short)((canvasWidth - width) / 2) : 0;
        short y = (height < canvasHeight) ?
          (short)((canvasHeight - height) / 2) : 0;
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0xff, 0xff, 0xff);
        g.fillRect(x, y, width, height);
        g.setColor(0x00, 0x00, 0x00);
        for (byte i = 0; i < msg.length; i++) {
          g.drawString(msg[i], canvasWidth / 2, y + 2 +
                       font.getHeight() * i, Graphics.HCENTER | Graphics.TOP);
        }
        g.drawRect(x, y, width, height);
        g.setClip(viewX, viewY, viewWidth, viewHeight + hudExtraHeight);
      }
    }
  }

  /**
   * Moves the player around.
   * @param action the game action.
   */
  public void handleMove(int action) {
    if (moveState == 2) {
      /* Falling. */
      if (playerPosition[1] % tileHeight == 0) {
        int row = playerPosition[1] / tileHeight + 1;
        if (row < mapRows) {
          int col = playerPosition[0] / tileWidth;
          if (mapGrid[col][row] > 3) {
            moveDown();
          } else {
            /* Landed. */
            switch (lastDirection) {
              case Canvas.LEFT: {
                animFrame = 0;
                break;
              }
              case Canvas.RIGHT: {
                animFrame = 2;
                break;
              }
            }
            moveState = 0;
          }
        }
      } else {
        /* Fall down one step. */
        moveDown();
        if (playerPosition[1] % tileHeight == 0) {
          int col = playerPosition[0] / tileWidth;
          int row = playerPosition[1] / tileHeight;
          collectGold(col, row);
          if (mapGrid[col][row] == 4) {
            animFrame = 6;
            moveState = 3;
          } else if (mapGrid[col][row] != 100 &&
                     (mapGrid[col][row + 1] <= 3 ||
                      (playerPosition[0] % tileWidth != 0 &&
                       mapGrid[col + 1][row + 1] <= 3))) {
            /* Not falling anymore. */
            switch (lastDirection) {
              case Canvas.LEFT: {
                animFrame = 0;
                break;
              }
              case Canvas.RIGHT: {
                animFrame = 2;
                break;
              }
            }
            moveState = 0;
          }
        }
      }
    } else if (moveState == 3) {
      /* On a cell of type 4. */
      switch (action) {
        case Canvas.UP: {
          int offs = playerPosition[0] % tileWidth;
          if (offs == 0) {
            int row = playerPosition[1] - moveStep;
            if (row >= 0) {
              row /= tileHeight;
              int col = playerPosition[0] / tileWidth;
              if (mapGrid[col][row] == 3) {
                lastDirection = Canvas.UP;
                moveState = 1;
                animFrame = (byte)((animFrame + 1) % 2 + 4);
                moveUp();
                return;
              }
            }
          } else if (offs == moveStep) {
            int row = playerPosition[1] - moveStep;
            if (row >= 0) {
              row /= tileHeight;
              int col = (playerPosition[0] - moveStep) / tileWidth;
              if (mapGrid[col][row] == 3) {
                lastDirection = Canvas.UP;
                moveState = 1;
                animFrame = (byte)((animFrame + 1) % 2 + 4);
                moveLeft();
                return;
              }
            }
          } else if (offs == tileWidth - moveStep) {
            int row = playerPosition[1] - moveStep;
            if (row >= 0) {
              row /= tileHeight;
              int col = (playerPosition[0] + moveStep) / tileWidth;
              if (mapGrid[col][row] == 3) {
                lastDirection = Canvas.UP;
                moveState = 1;
                animFrame = (byte)((animFrame + 1) % 2 + 4);
                moveRight();
                return;
              }
            }
          }
          break;
        }
        case Canvas.LEFT: {
          lastDirection = Canvas.LEFT;
          if (playerPosition[0] % tileWidth == 0) {
            int col = playerPosition[0] / tileWidth - 1;
            if (col >= 0) {
              int row = playerPosition[1] / tileHeight;
              if (mapGrid[col][row] >= 3) {
                animFrame = (byte)((animFrame + 1) % 2 + 6);
                moveLeft();
              }
            }
          } else {
            animFrame = (byte)((animFrame + 1) % 2 + 6);
            moveLeft();
            if (playerPosition[0] % tileWidth == 0) {
              int col = playerPosition[0] / tileWidth;
              int row = playerPosition[1] / tileHeight;
              /* Chalk up level progress. */
              collectGold(col, row);
              if (mapGrid[col][row] != 4) {
                byte below = mapGrid[col][row + 1];
                if (below < 3) {
                  switch (lastDirection) {
                    case Canvas.LEFT: {
                      animFrame = 0;
                      break;
                    }
                    case Canvas.RIGHT: {
                      animFrame = 2;
                      break;
                    }
                  }
                  moveState = 0;
                } else if (below == 3) {
                  animFrame = 4;
                  moveState = 0;
                } else {
                  /* Start to fall. */
                  animFrame = 8;
                  moveState = 2;
                }
              }
            }
          }
          break;
        }
        case Canvas.RIGHT: {
          lastDirection = Canvas.RIGHT;
          if (playerPosition[0] % tileWidth == 0) {
            int col = playerPosition[0] / tileWidth + 1;
            if (col < mapCols) {
              int row = playerPosition[1] / tileHeight;
              if (mapGrid[col][row] >= 3) {
                animFrame = (byte)((animFrame + 1) % 2 + 6);
                moveRight();
              }
            }
          } else {
            animFrame = (byte)((animFrame + 1) % 2 + 6);
            moveRight();
            if (playerPosition[0] % tileWidth == 0) {
              int col = playerPosition[0] / tileWidth;
              int row = playerPosition[1] / tileHeight;
              /* Chalk up level progress. */
              collectGold(col, row);
              if (mapGrid[col][row] != 4) {
                byte below = mapGrid[col][row + 1];
                if (below < 3) {
                  switch (lastDirection) {
                    case Canvas.LEFT: {
                      animFrame = 0;
                      break;
                    }
                    case Canvas.RIGHT: {
                      animFrame = 2;
                      break;
                    }
                  }
                  moveState = 0;
                } else if (below == 3) {
                  animFrame = 4;
                  moveState = 0;
                } else {
                  /* Start to fall. */
                  animFrame = 8;
                  moveState = 2;
                }
              }
            }
          }
          break;
        }
        case Canvas.DOWN: {
          int col = playerPosition[0] / tileWidth;
          int row = playerPosition[1] / tileHeight + 1;
          if (mapGrid[col][row] > 3) {
            /* Let go and fall. */
            playerPosition[1] += moveStep;
            animFrame = 8;
            moveState = 2;
          } else {
            switch (lastDirection) {
              case Canvas.LEFT: {
                animFrame = 0;
                break;
              }
              case Canvas.RIGHT: {
                animFrame = 2;
                break;
              }
            }
            moveState = 0;
          }
          break;
        }
      }
    } else if (moveState == 4) {
      /* Action: act on the cell below and beside the player. */
      if (pendingHole == null) {
        switch (lastDirection) {
          case Canvas.LEFT: {
            if (playerPosition[0] >= halfTileWidth &&
                playerPosition[1] % tileHeight == 0) {
              int px = playerPosition[0] % tileWidth;
              if (px < halfTileWidth) {
                int tx = playerPosition[0] / tileWidth - 1;
                int ty = playerPosition[1] / tileHeight + 1;
                if (mapGrid[tx][ty] == 0 && mapGrid[tx][ty - 1] == 10) {
                  if (isMoverAt(tx, ty)) {
                    pendingHole = new TimedState(tx, ty);
                    pendingHole.state = 2;
                    holes.addElement(pendingHole);
                    pendingHole = null;
                  } else {
                    /* Align the player with the cell. */
                    playerPosition[0] -= px;
                    /* Chalk up level progress. */
                    collectGold(tx + 1, ty - 1);
                    pendingHole = new TimedState(tx, ty);
                    holes.addElement(pendingHole);
                    playSound(1, 1);
                    return;
                  }
                }
              } else {
                int tx = playerPosition[0] / tileWidth;
                int ty = playerPosition[1] / tileHeight + 1;
                if (mapGrid[tx][ty] == 0 && mapGrid[tx][ty - 1] == 10) {
                  if (isMoverAt(tx, ty)) {
                    pendingHole = new TimedState(tx, ty);
                    pendingHole.state = 2;
                    holes.addElement(pendingHole);
                    pendingHole = null;
                  } else {
                    /* Align the player with the cell. */
                    playerPosition[0] =
                      (short)(playerPosition[0] - px + tileWidth);
                    /* Chalk up level progress. */
                    collectGold(tx + 1, ty - 1);
                    pendingHole = new TimedState(tx, ty);
                    holes.addElement(pendingHole);
                    playSound(1, 1);
                    return;
                  }
                }
              }
            }
            break;
          }
          case Canvas.RIGHT: {
            if (playerPosition[0] < mapPixelWidth - tileWidth - halfTileWidth &&
                playerPosition[1] % tileHeight == 0) {
              int px = playerPosition[0] % tileWidth;
              if (px < halfTileWidth) {
                int tx = playerPosition[0] / tileWidth + 1;
                int ty = playerPosition[1] / tileHeight + 1;
                if (mapGrid[tx][ty] == 0 && mapGrid[tx][ty - 1] == 10) {
                  if (isMoverAt(tx, ty)) {
                    pendingHole = new TimedState(tx, ty);
                    pendingHole.state = 2;
                    holes.addElement(pendingHole);
                    pendingHole = null;
                  } else {
                    /* Align the player with the cell. */
                    playerPosition[0] -= px;
                    /* Chalk up level progress. */
                    collectGold(tx - 1, ty - 1);
                    pendingHole = new TimedState(tx, ty);
                    holes.addElement(pendingHole);
                    playSound(1, 1);
                    return;
                  }
                }
              } else {
                int tx = playerPosition[0] / tileWidth + 2;
                int ty = playerPosition[1] / tileHeight + 1;
                if (mapGrid[tx][ty] == 0 && mapGrid[tx][ty - 1] == 10) {
                  if (isMoverAt(tx, ty)) {
                    pendingHole = new TimedState(tx, ty);
                    pendingHole.state = 2;
                    holes.addElement(pendingHole);
                    pendingHole = null;
                  } else {
                    /* Align the player with the cell. */
                    playerPosition[0] =
                      (short)(playerPosition[0] - px + tileWidth);
                    /* Chalk up level progress. */
                    collectGold(tx - 1, ty - 1);
                    pendingHole = new TimedState(tx, ty);
                    holes.addElement(pendingHole);
                    playSound(1, 1);
                    return;
                  }
                }
              }
            }
            break;
          }
        }
        moveState = 0;
      } else if (pendingHole.state == 1) {
        moveState = 0;
        pendingHole = null;
      }
    } else if (moveState == 1) {
      /* Climbing. */
      switch (action) {
        case Canvas.UP: {
          lastDirection = Canvas.UP;
          if (playerPosition[1] % tileHeight == 0) {
            int row = playerPosition[1] / tileHeight - 1;
            if (row >= 0) {
              int col = playerPosition[0] / tileWidth;
              if (mapGrid[col][row] == 3) {
                animFrame = (byte)((animFrame + 1) % 2 + 4);
                moveUp();
              }
            }
          } else {
            moveUp();
          }
          break;
        }
        case Canvas.LEFT: {
          int col = playerPosition[0] - moveStep;
          if (col >= 0) {
            col /= tileWidth;
            int row = playerPosition[1] / tileHeight;
            if (mapGrid[col][row] >= 3 &&
                (playerPosition[1] % tileHeight == 0 || mapGrid[col][row +
                 1] >= 3)) {
              lastDirection = Canvas.LEFT;
              moveState = 0;
              animFrame = (byte)((animFrame + 1) % 2);
              moveLeft();
            }
          }
          break;
        }
        case Canvas.RIGHT: {
          int col = playerPosition[0] + tileWidth - 1 + moveStep;
          if (col < mapPixelWidth) {
            col /= tileWidth;
            int row = playerPosition[1] / tileHeight;
            if (mapGrid[col][row] >= 3 && (playerPosition[1] % tileHeight == 0 || mapGrid[col][row + 1] >= 3)) {
              lastDirection = Canvas.RIGHT;
              moveState = 0;
              animFrame = (byte)((animFrame + 1) % 2 + 2);
              moveRight();
            }
          }
          break;
        }
        case Canvas.DOWN: {
          lastDirection = Canvas.DOWN;
          if (playerPosition[1] % tileHeight == 0) {
            int row = playerPosition[1] / tileHeight + 1;
            if (row < mapRows) {
              int col = playerPosition[0] / tileWidth;
              if (mapGrid[col][row] >= 3) {
                animFrame = (byte)((animFrame + 1) % 2 + 4);
                moveDown();
              }
            }
          } else {
            moveDown();
            if (playerPosition[1] % tileHeight == 0) {
              int col = playerPosition[0] / tileWidth;
              int row = playerPosition[1] / tileHeight;
              if (mapGrid[col][row] == 4) {
                animFrame = 6;
                moveState = 3;
              } else if (mapGrid[col][row] > 3) {
                /* Start to fall. */
                animFrame = 8;
                moveState = 2;
              }
            }
          }
          break;
        }
      }
    } else if (moveState == 0) {
      /* Walking. */
      switch (action) {
        case Canvas.UP: {
          int offs = playerPosition[0] % tileWidth;
          if (offs == 0) {
            int row = playerPosition[1] - moveStep;
            if (row >= 0) {
              row /= tileHeight;
              int col = playerPosition[0] / tileWidth;
              if (mapGrid[col][row] == 3 &&
                  mapGrid[col][row + 1] == 3) {
                lastDirection = Canvas.UP;
                moveState = 1;
                animFrame = (byte)((animFrame + 1) % 2 + 4);
                moveUp();
                return;
              }
            }
          } else if (offs == moveStep) {
            int row = playerPosition[1] - moveStep;
            if (row >= 0) {
              row /= tileHeight;
              int col = (playerPosition[0] - moveStep) / tileWidth;
              if (mapGrid[col][row] == 3 &&
                  mapGrid[col][row + 1] == 3) {
                lastDirection = Canvas.UP;
                moveState = 1;
                animFrame = (byte)((animFrame + 1) % 2 + 4);
                moveLeft();
                return;
              }
            }
          } else if (offs == tileWidth - moveStep) {
            int row = playerPosition[1] - moveStep;
            if (row >= 0) {
              row /= tileHeight;
              int col = (playerPosition[0] + moveStep) / tileWidth;
              if (mapGrid[col][row] == 3 &&
                  mapGrid[col][row + 1] == 3) {
                lastDirection = Canvas.UP;
                moveState = 1;
                animFrame = (byte)((animFrame + 1) % 2 + 4);
                moveRight();
                return;
              }
            }
          }
          break;
        }
        case Canvas.LEFT: {
          /* Handle animation frame (mark direction). */
          if (action != lastDirection) {
            lastDirection = Canvas.LEFT;
            animFrame = (byte)((animFrame + 1) % 2);
          }
          /* Handle movement. */
          if (playerPosition[0] % tileWidth == 0) {
            int col = playerPosition[0] / tileWidth - 1;
            if (col >= 0) {
              int row = playerPosition[1] / tileHeight;
              if (mapGrid[col][row] >= 3) {
                animFrame = (byte)((animFrame + 1) % 2);
                moveLeft();
              }
            }
          } else {
            moveLeft();
            if (playerPosition[0] % tileWidth == 0) {
              int col = playerPosition[0] / tileWidth;
              int row = playerPosition[1] / tileHeight;
              /* Chalk up level progress. */
              collectGold(col, row);
              if (playerPosition[1] % tileHeight == 0 &&
                  mapGrid[col][row] == 4) {
                animFrame = 6;
                moveState = 3;
              } else if (mapGrid[col][row] != 3 &&
                         mapGrid[col][row + 1] > 3) {
                /* Start to fall. */
                animFrame = 8;
                moveState = 2;
              }
            }
          }
          break;
        }
        case Canvas.RIGHT: {
          /* Handle animation frame (mark direction). */
          if (action != lastDirection) {
            lastDirection = Canvas.RIGHT;
            animFrame = (byte)((animFrame + 1) % 2 + 2);
          }
          /* Handle movement. */
          if (playerPosition[0] % tileWidth == 0) {
            int col = playerPosition[0] / tileWidth + 1;
            if (col < mapCols) {
              int row = playerPosition[1] / tileHeight;
              if (mapGrid[col][row] >= 3) {
                animFrame = (byte)((animFrame + 1) % 2 + 2);
                moveRight();
              }
            }
          } else {
            moveRight();
            if (playerPosition[0] % tileWidth == 0) {
              int col = playerPosition[0] / tileWidth;
              int row = playerPosition[1] / tileHeight;
              /* Chalk up level progress. */
              collectGold(col, row);
              if (playerPosition[1] % tileHeight == 0 &&
                  mapGrid[col][row] == 4) {
                animFrame = 6;
                moveState = 3;
              } else if (mapGrid[col][row] != 3 &&
                         mapGrid[col][row + 1] > 3) {
                /* Start to fall. */
                animFrame = 8;
                moveState = 2;
              }
            }
          }
          break;
        }
        case Canvas.DOWN: {
          int offs = playerPosition[0] % tileWidth;
          if (offs == 0) {
            int row = playerPosition[1] / tileHeight;
            if (row < mapRows - 1) {
              int col = playerPosition[0] / tileWidth;
              if (mapGrid[col][row + 1] == 3 ||
                  (mapGrid[col][row] == 3 && mapGrid[col][row + 1] > 3)) {
                lastDirection = Canvas.DOWN;
                moveState = 1;
                animFrame = (byte)((animFrame + 1) % 2 + 4);
                moveDown();
                return;
              }
            }
          } else if (offs == moveStep) {
            int row = playerPosition[1] / tileHeight;
            if (row < mapRows - 1) {
              int col = (playerPosition[0] - moveStep) / tileWidth;
              if (mapGrid[col][row + 1] == 3 ||
                  (mapGrid[col][row] == 3 && mapGrid[col][row + 1] > 3)) {
                lastDirection = Canvas.DOWN;
                moveState = 1;
                animFrame = (byte)((animFrame + 1) % 2 + 4);
                moveLeft();
                return;
              }
            }
          } else if (offs == tileWidth - moveStep) {
            int row = playerPosition[1] / tileHeight;
            if (row < mapRows - 1) {
              int col = (playerPosition[0] + moveStep) / tileWidth;
              if (mapGrid[col][row + 1] == 3 ||
                  (mapGrid[col][row] == 3 && mapGrid[col][row + 1] > 3)) {
                lastDirection = Canvas.DOWN;
                moveState = 1;
                animFrame = (byte)((animFrame + 1) % 2 + 4);
                moveRight();
                return;
              }
            }
          }
          break;
        }
        case Canvas.FIRE: {
          /* Fire. */
          moveState = 4;
          action = -1;
          break;
        }
      }
    }
  }

  /** Collects the gold at the given cell, if there is any. */
  private void collectGold(int col, int row) {
    // Is this gold?
    if (mapGrid[col][row] == 5) {
      // Update overall score.
      goldRemaining--;
      score += 10;
      mapGrid[col][row] = 10;
      hudDirty = true;
      // Open the exit?
      if (goldRemaining == 0) {
        mapGrid[exitPosition[0] / tileWidth][exitPosition[1] / tileHeight] = 6;
        playSound(3, 1);
      } else {
        playSound(0, 1);
      }
    }
  }

  /** Moves up one step. */
  private void moveUp() {
    playerPosition[1] -= moveStep;
    /* Scroll? */
    if (mapOffsetY < 0) {
      if (mapPixelHeight - playerPosition[1] - halfTileHeight >
          halfViewHeight) {
        mapOffsetY += moveStep;
        if (mapOffsetY > 0) {
          mapOffsetY = 0;
        }
        mapBottomY = (short)(mapOffsetY + mapPixelHeight);
      }
    }
  }

  /** Moves down one step. */
  private void moveDown() {
    playerPosition[1] += moveStep;
    /* Scroll? */
    if (mapBottomY + viewY > hudY) {
      if (playerPosition[1] + halfTileHeight > halfViewHeight) {
        mapOffsetY -= moveStep;
        mapBottomY = (short)(mapOffsetY + mapPixelHeight);
      }
    }
  }

  /** Moves left one step. */
  private void moveLeft() {
    playerPosition[0] -= moveStep;
    /* Scroll? */
    if (mapOffsetX < 0) {
      if (mapPixelWidth - playerPosition[0] - halfTileWidth >
          halfViewWidth) {
        mapOffsetX += moveStep;
        if (mapOffsetX > 0) {
          mapOffsetX = 0;
        }
        mapRightX = (short)(mapOffsetX + mapPixelWidth);
      }
    }
  }

  /** Moves right one step. */
  private void moveRight() {
    playerPosition[0] += moveStep;
    /* Scroll? */
    if (mapRightX + viewX > viewX + viewWidth) {
      if (playerPosition[0] + halfTileWidth > halfViewWidth) {
        mapOffsetX -= moveStep;
        if (mapOffsetX < viewWidth - mapPixelWidth) {
          mapOffsetX = (short)(viewWidth - mapPixelWidth);
        }
        mapRightX = (short)(mapOffsetX + mapPixelWidth);
      }
    }
  }

  /** Whether a mover stands directly above the given cell. */
  public boolean isMoverAt(int x, int y) {
    for (byte i = 0; i < moverCount; i++) {
      int mx = movers[i].pos[0] / tileWidth;
      int my = movers[i].pos[1] / tileHeight;
      if (mx == x && my + 1 == y) {
        return true;
      }
      /* Need to check the additional adjacent tile. */
      if (movers[i].pos[0] % tileWidth != 0) {
        if (mx + 1 == x && my + 1 == y) {
          return true;
        }
      }
    }
    return false;
  }


  /** Draws the player. */
  public void drawPlayer(Graphics g) {
    if (animFrame < 12) {
      g.setClip(playerPosition[0] + mapOffsetX + viewX,
                playerPosition[1] + mapOffsetY + viewY, tileWidth, tileHeight);
      g.drawImage(tiles, playerPosition[0] + mapOffsetX + viewX -
                  playerFrameOffsets[animFrame][0] * tileWidth,
                  playerPosition[1] + mapOffsetY + viewY -
                  playerFrameOffsets[animFrame][1] * tileHeight,
                  Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Paints the canvas. Invoked by the system.
   * @param g the graphics context to use.
   */
  public void paint(Graphics g) {

    if (needsRepaint) {
      // Render the game.
      renderGame(backGraphics);
      needsRepaint = false;
    } else {
      // Render the normal way.
      switch (state) {
        case 1: {
          drawPlaying(backGraphics);
          break;
        }
        case 6: {
          drawLevelClear(backGraphics);
          break;
        }
        case 9: {
          drawFinish(backGraphics);
          break;
        }
      }
    }
    g.drawImage(backBuffer, 0, 0, 0);
  }

  /**
   * Handles key presses: number keys select game actions, the soft keys
   * and # return to the menu, * toggles the pause.
   *
   * @param keyCode the key that is pressed.
   */
  public void keyPressed(int keyCode) {

    pressedKey = keyCode;
    switch (keyCode) {
      case Canvas.KEY_NUM6: {
        pressedAction = Canvas.RIGHT;
        break;
      }
      case Canvas.KEY_NUM4: {
        pressedAction = Canvas.LEFT;
        break;
      }
      case Canvas.KEY_NUM2: {
        pressedAction = Canvas.UP;
        break;
      }
      case Canvas.KEY_NUM8: {
        pressedAction = Canvas.DOWN;
        break;
      }
      case KEY_NUM5: {
        pressedAction = Canvas.FIRE;
        break;
      }
      /* Handle back-to-menu command. */
      case -6:
      case -7:
      case -8:
      case Canvas.KEY_POUND: {
        if (menuKeyEnabled) {
          Display.getDisplay(midlet).setCurrent(MainScreen.menu);
        }
        break;
      }
      case Canvas.KEY_STAR: {
        if (state == 2) {
          state = 1;
          stateTime = System.currentTimeMillis();
        } else {
          pause();
        }
        break;
      }
      default: {
        pressedAction = getGameAction(keyCode);
        break;
      }
    }
  }

  public void pause() {
    if (state == 4 || state == 1) {
      paused = true;
      stateTime = System.currentTimeMillis();
    }
  }

  /** Whether a mover falls into a cell of this type. */
  public boolean canFallInto(byte type) {
    return type > 3 && type != 8 &&
      type != 9;
  }

  /**
   * Handles key events. Called when a key is released.
   * Resets the game action if it had been set by the key.
   * @param keyCode the key that is released.
   */
  public void keyReleased(int keyCode) {

    // Reset the game action if this key was it; number keys need not map to game actions.
    if (getGameAction(keyCode) == pressedAction || keyCode == pressedKey) {
      pressedAction = -1;
    }
  }

  /** Loses a life. */
  public void loseLife() {

    // Move on to next state.
    state = 3;
    // Update state.
    lives--;
    if (lives <= 0) {
      // Game over.
      if (midlet.mode == 1) {
        gameOver();
      } else if (midlet.highScores.isHighScore(score)) {
        // Show result.
        needsRepaint = true;
        repaint();
      } else {
        midlet.saveRecord();
        // Show result.
        needsRepaint = true;
        repaint();
        state = -1;
      }
    } else {
      // Show result.
      needsRepaint = true;
      repaint();
    }
    stateTime = System.currentTimeMillis();
  }

  public void nextLifeOrRetry() {
    if (lives <= 0) {
      midlet.saveRecord();
      midlet.highScores.addScore(score, this);
      needsRepaint = true;
      repaint();
      state = -1;
      stateTime = System.currentTimeMillis();
    } else {
      /* Reload the current level. */
      loadLevel(levelNumber);
      timeLeft = 200;
      stateTime = System.currentTimeMillis();
      state = 4;
      needsRepaint = true;
      repaint();
    }
  }

  /** Ends the level. */
  public void completeLevel() {
    try {
      loadLevelClearBackdrop();
      // Show result.
      state = 6;
      needsRepaint = true;
      repaint();
      playSound(4, 1);
    } catch (Exception e) {
      Alert alert = new Alert("An exception has occured",
                              e.toString(), null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);
      Display.getDisplay(midlet).setCurrent(alert,
                new MainScreen(midlet, false));
    }
  }

  /** Advances to the next level. */
  public void advanceLevel() {
    // Move on to next level.
    levelNumber++;
    loadLevel(levelNumber);
    timeLeft = 200;
    stateTime = System.currentTimeMillis();
    state = 4;
    needsRepaint = true;
    repaint();
  }

  /** Ends the game. */
  public void gameOver() {
    midlet.saveRecord();
    state = 7;
    needsRepaint = true;
    repaint();
    stateTime = System.currentTimeMillis();
  }



  /**
   * Plays the numbered sound clip. Errors are ignored.
   * @param sound the number of the sound file to play.
   * @param vol the volume.
   */
  public static void playSound(int sound, int vol) {

    try {
      clip = new AudioClip(1, "/sound/" + sound);
      if (sound == 5) {
        clip.play(0x00ff, 5);
      } else {
        if (soundOn) {
          clip.play(vol, 5);
        }
      }
    } catch (Exception e) {
      /* Ignore... optional feature. */
    }
  }

  /** Stops the current clip. */
  public static void stopSound(int sound) {
    if (clip != null) {
      clip.stop();
    }
  }
}
