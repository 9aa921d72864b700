package engine.map;

/**
 * Shakes a view on the screen: for DURATION frames after start, the view's screen origin moves by
 * the strength to alternate sides, and then goes back to where it was.
 */
public class ScreenShake
{
    private static final int DURATION = 6;
    private Viewport viewport;
    private int strength;
    private int frame;
    private boolean active;
    private int originX;
    private int originY;

    /** In frames. */
    public static int getDuration()
    {
        return DURATION;
    }

    public void setViewport(final Viewport theViewport)
    {
        this.viewport = theViewport;
    }

    public void setStrength(final int theStrength)
    {
        this.strength = theStrength;
    }

    public void start()
    {
        // A shake started during another keeps the origin saved by the first, which is the rest one.
        if (!this.active)
        {
            this.originX = this.viewport.getScreenX();
            this.originY = this.viewport.getScreenY();
        }
        this.frame = 0;
        this.active = true;
    }

    public void stop()
    {
        if (this.active)
        {
            this.viewport.setOrigin(this.originX, this.originY);
            this.active = false;
        }
    }

    public boolean isActive()
    {
        return this.active;
    }

    public void update()
    {
        // Six updates shake the view; the seventh puts it back and ends the shake.
        if (this.frame >= DURATION)
        {
            stop();
            return;
        }
        // Even frames push right and down, odd frames left and up, both axes by the same amount.
        final int offset = (this.frame & 1) == 0 ? this.strength : -this.strength;
        this.viewport.setOrigin(this.originX + offset, this.originY + offset);
        this.frame++;
    }
}
