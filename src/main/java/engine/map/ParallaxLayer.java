package engine.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.GraphicsUtil;

/**
 * Repeats an image across its view. The pattern gives one slot of image width per entry, 1 for the
 * image and 0 for a gap, and starts over after its last entry; the view's x scrolls it.
 */
public class ParallaxLayer
{
    private Image image;
    private short[] pattern;
    private int imageWidth;
    private int imageHeight;
    private Viewport viewport;
    /** The pattern slot at the view's left edge, and that slot's screen x; set by update. */
    private int firstSlot;
    private int firstX;

    public void setImageWidth(final int theWidth)
    {
        this.imageWidth = theWidth;
    }

    public void setImageHeight(final int theHeight)
    {
        this.imageHeight = theHeight;
    }

    public void setImage(final Image theImage, final short[] thePattern)
    {
        this.image = theImage;
        this.pattern = thePattern;
    }

    public void setViewport(final Viewport theViewport)
    {
        this.viewport = theViewport;
    }

    public void update()
    {
        // One full cycle of the pattern in pixels; imageWidth and the pattern length must not be
        // 0.
        final int length = this.imageWidth * this.pattern.length;
        // In Java the % of a negative x is negative, so it is moved into 0 to length - 1. E.g.
        // width 32 with three slots (length 96) and x -10: offset 86, slot 2, first image 22
        // pixels left of the view.
        int offset = this.viewport.getX() % length;
        if (offset < 0)
        {
            offset += length;
        }
        this.firstSlot = offset / this.imageWidth;
        this.firstX = this.viewport.getScreenX() - offset % this.imageWidth;
    }

    public void paint(final Graphics g)
    {
        final int right = this.viewport.getScreenX() + this.viewport.getWidth();
        final int y = this.viewport.getScreenY();
        if (this.viewport.isClipping())
        {
            // Saved before narrowing, since clipRect only intersects and restoreClip brings back
            // the wider clip.
            GraphicsUtil.saveClip(g);
            // Only as high as the image, not the whole view.
            g.clipRect(this.viewport.getScreenX(), y, this.viewport.getWidth(), this.imageHeight);
        }
        int slot = this.firstSlot;
        // Starts at or left of the view's edge and steps whole slots until past the right edge.
        for (int x = this.firstX; x < right; x += this.imageWidth)
        {
            if (this.pattern[slot] != 0)
            {
                g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
            }
            slot = (slot + 1) % this.pattern.length;
        }
        if (this.viewport.isClipping())
        {
            GraphicsUtil.restoreClip(g);
        }
    }
}
