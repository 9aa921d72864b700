package engine.map;

import java.util.Vector;

import app.game.FixedMath;
import app.game.Rect;

/**
 * The camera: a view of width by height pixels, placed at (screenX, screenY) on the screen, that
 * shows the world from (x, y). Child views follow its moves at 1/scrollRatio of the distance, as
 * far parallax layers do. While enabled, the position is kept inside the bounds the map sets.
 */
public class Viewport
{
    private int screenX;
    private int screenY;
    private final int width;
    private final int height;
    private int x;
    private int y;
    /** The x position in fixed point, so that drifts below a pixel a frame add up. */
    private long fixedX;
    /**
     * 1 makes a child follow its parent pixel for pixel.
     */
    private int scrollRatio = 1;
    private boolean enabled = true;
    private boolean clipping = true;
    private boolean bounded;
    private int boundsX;
    private int boundsY;
    private int boundsWidth;
    private int boundsHeight;
    private final Vector children = new Vector();

    public Viewport(final int theScreenX, final int theScreenY, final int theWidth, final int theHeight)
    {
        this.screenX = theScreenX;
        this.screenY = theScreenY;
        this.width = theWidth;
        this.height = theHeight;
    }

    /** A ratio of n moves this view 1/n as far as its parent; it must not be 0. */
    public void setScrollRatio(final int theRatio)
    {
        this.scrollRatio = theRatio;
    }

    /**
     * A disabled view is not kept inside its bounds, so clouds may drift on without end; an
     * enabled one is put back inside them at once.
     */
    public void setEnabled(final boolean theEnabled)
    {
        this.enabled = theEnabled;
        // Re-applies the current position, so enabling clamps at once and the children are moved
        // again.
        jumpTo(this.x, this.y);
    }

    public void setClipping(final boolean theClipping)
    {
        this.clipping = theClipping;
    }

    /** Whether what is painted through this view is clipped to its screen rectangle. */
    public boolean isClipping()
    {
        return this.clipping;
    }

    /** The world area, in pixels, that an enabled view may show. */
    public void setBounds(final int theX, final int theY, final int theWidth, final int theHeight)
    {
        // Once set, the bounds stay in force for an enabled view; nothing here clears them.
        this.bounded = true;
        this.boundsX = theX;
        this.boundsY = theY;
        this.boundsWidth = theWidth;
        this.boundsHeight = theHeight;
    }

    public void addChild(final Viewport theChild)
    {
        this.children.addElement(theChild);
    }

    public void removeChildren()
    {
        this.children.removeAllElements();
    }

    /** Moves the view on the screen; the world position stays. */
    public void setOrigin(final int theScreenX, final int theScreenY)
    {
        this.screenX = theScreenX;
        this.screenY = theScreenY;
    }

    public int getX()
    {
        return this.x;
    }

    public int getY()
    {
        return this.y;
    }

    public int getWidth()
    {
        return this.width;
    }

    public int getHeight()
    {
        return this.height;
    }

    public int getScreenX()
    {
        return this.screenX;
    }

    public int getScreenY()
    {
        return this.screenY;
    }

    public int toScreenX(final int theWorldX)
    {
        // E.g. a view at world x 100 shown from screen x 8 puts world x 130 at screen x 38.
        return theWorldX - this.x + this.screenX;
    }

    public int toScreenY(final int theWorldY)
    {
        return theWorldY - this.y + this.screenY;
    }

    /** A new rectangle of the world area in view. */
    public Rect getViewRect()
    {
        // A new object on each call, so changing it leaves the view as it is.
        return new Rect(this.x, this.y, this.width, this.height);
    }

    /** Moves along x by a fixed-point distance. */
    public void moveBy(final long theFixedDelta)
    {
        this.fixedX += theFixedDelta;
        // Only x moves. The whole pixels of the summed fixed value become the new x, and the
        // fraction stays in fixedX.
        moveTo((int)FixedMath.toLong(this.fixedX), this.y);
    }

    public void scrollToX(final int theX)
    {
        jumpTo(theX, this.y);
    }

    public void scrollToY(final int theY)
    {
        jumpTo(this.x, theY);
    }

    public void jumpTo(final int theX, final int theY)
    {
        moveTo(theX, theY);
        // Brings the fixed-point x back in line with the clamped pixel x, dropping any fraction.
        this.fixedX = FixedMath.fromLong(this.x);
    }

    private void moveTo(int theX, int theY)
    {
        if (this.enabled && this.bounded)
        {
            // The far edge is checked first, so a map smaller than the view shows from its start.
            if (theX > this.boundsX + this.boundsWidth - this.width)
            {
                theX = this.boundsX + this.boundsWidth - this.width;
            }
            if (theX < this.boundsX)
            {
                theX = this.boundsX;
            }
            if (theY > this.boundsY + this.boundsHeight - this.height)
            {
                theY = this.boundsY + this.boundsHeight - this.height;
            }
            if (theY < this.boundsY)
            {
                theY = this.boundsY;
            }
        }
        this.x = theX;
        this.y = theY;
        for (int i = 0; i < this.children.size(); ++i)
        {
            final Viewport child = (Viewport)this.children.elementAt(i);
            // Each child gets the clamped parent position divided by its ratio and truncated. It
            // then clamps that to its own bounds and passes it on to its own children. E.g. parent
            // x 250 with ratio 4 gives child x 62.
            child.jumpTo(theX / child.scrollRatio, theY / child.scrollRatio);
        }
    }
}
