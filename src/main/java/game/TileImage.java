package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Utility class that contains a single image tile
 * (can be taken from an existing image or cut from a tile sheet)
 */
public class TileImage {

    // image used by the tile sprite
    private Image image;

    // level reference
    public static SokobanCanvas level;

    /**
     * Constructor that takes an image as is
     * @param img
     */
    public TileImage(Image img) {

        this.image = img;

    }

    /**
     * Constructor that cuts one tile out of a tile sheet
     * @param img
     * @param col
     * @param row
     */
    public TileImage(Image img, int col, int row) {

        // create the image and draw a sub image on it
        image = Image.createImage(level.tileWidth, level.tileHeight);
        // level must be set before this constructor. The new image is exactly one tile.
        Graphics g = image.getGraphics();
        // Col 2, row 1 with 16-pixel tiles copies the cell at x 32, y 16.
        g.drawImage(img, -(col * level.tileWidth), -(row * level.tileHeight), Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Simple draw method to draw to a graphics
     * @param g
     * @param ax
     * @param ay
     */
    public void draw(Graphics g, int ax, int ay) {

        // draw the image
        g.drawImage(image, ax, ay, Graphics.TOP | Graphics.LEFT);

    }
}
