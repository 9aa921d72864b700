package app.input;

/**
 * Latches pointer events from the event thread. poll() turns a press into a tap that lasts one
 * frame; update() consumes the tap before that.
 */
public class PointerHandler
{
    private boolean pendingPress;
    private boolean down;
    private boolean tapped;
    private int x;
    private int y;
    private long pressTime;

    public synchronized void press(final int x, final int y)
    {
        this.x = x;
        this.y = y;
        this.down = true;
        this.pendingPress = true;
        this.pressTime = System.currentTimeMillis();
    }

    /**
     * The release position is ignored; x and y keep the position of the last press.
     */
    public synchronized void release(final int x, final int y)
    {
        this.down = false;
    }

    /**
     * A press between two polls becomes a tap that lasts until the next poll() or update().
     */
    public synchronized void poll()
    {
        this.tapped = this.pendingPress;
        this.pendingPress = false;
    }

    public synchronized void update()
    {
        this.tapped = false;
    }

    public boolean isTapped()
    {
        return this.tapped;
    }

    public long getHoldMillis()
    {
        // 0 while the pointer is up; otherwise measured from the last press.
        return this.down ? System.currentTimeMillis() - this.pressTime : 0;
    }

    public int getX()
    {
        return this.x;
    }

    public int getY()
    {
        return this.y;
    }
}
