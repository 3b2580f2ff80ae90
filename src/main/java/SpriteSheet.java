/*
 * Wraps an Image together with one rectangular cell of it. Decoded images are cached by name in a
 * static table, so sheets built with the same key share one Image. split cuts a sheet into
 * row-major cells that share that image and differ only in offset. drawClipped draws just the
 * cell, while draw draws the whole image. If decoding fails, the constructor returns with no image
 * and zero size.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private Image image;
    public short width;
    public short height;
    private int offsetX;
    private int offsetY;
    private static Hashtable imageCache = new Hashtable();

    public SpriteSheet(String resourceName) {
        // A cache hit skips loading; the resource bytes are read and decoded only on a miss.
        image = (Image)imageCache.get(resourceName);

        if(image == null) {
            byte[] imageData = MainCanvas.loadResourceBytes(resourceName);
            try {
                image = Image.createImage(imageData, 0, imageData.length);
                imageCache.put(resourceName, image);
            } catch(Exception e) {
                return;
            }
        }

        width = (short)image.getWidth();
        height = (short)image.getHeight();
    }

    public SpriteSheet(byte[] imageData, String cacheKey) {
        // cacheKey alone decides reuse, so a key seen before returns the cached image and
        // imageData is ignored.
        image = (Image)imageCache.get(cacheKey);

        if(image == null) {
            try {
                image = Image.createImage(imageData, 0, imageData.length);
                imageCache.put(cacheKey, image);
            } catch(Exception e) {
                return;
            }
        }

        width = (short)image.getWidth();
        height = (short)image.getHeight();
    }
    
    /**
     * Offsets are measured from the image's top-left corner: col * cellWidth and row * cellHeight.
     */
    public SpriteSheet(SpriteSheet source, int col, int row, int cellWidth, int cellHeight) {
        width = (short)cellWidth;
        height = (short)cellHeight;
        image = source.image;
        offsetX = col * cellWidth;
        offsetY = row * cellHeight;
    }

    public SpriteSheet(SpriteSheet source) {
        this(source, 0, 0, source.width, source.height);
        offsetX = source.offsetX;
        offsetY = source.offsetY;
    }

    /**
     * Cuts the full height into columns equal-width cells.
     */
    public final SpriteSheet[] split(int columns) {
        return split(width/columns, height);
    }

    /**
     * Cells fill row by row, so a 64 by 32 sheet cut into 16 by 16 cells gives 4 columns and 2
     * rows, 8 cells, with cell (col, row) at index row*4 + col; leftover pixels are dropped.
     */
    public final SpriteSheet[] split(int cellWidth, int cellHeight) {
        int cols = width/cellWidth;
        int rows = height/cellHeight;
        SpriteSheet[] result = new SpriteSheet[cols * rows];
        int idx = 0;
        for(int y = 0; y < rows; y++) {
            for(int x = 0; x < cols; x++) {
                result[idx++] = new SpriteSheet(this, x, y, cellWidth, cellHeight);
            }
        }
        return result;
    }

    public final void drawClipped(Graphics g, int x, int y) {
        // The clip hides the neighbouring cells; the caller's clip is restored afterwards.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        g.setClip(x, y, width, height);
        // Shifting the image by the offset places the chosen cell at x, y.
        g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Ignores the offset and size and draws the whole image.
     */
    public final void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
