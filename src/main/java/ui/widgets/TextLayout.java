package ui.widgets;

/**
 * Whether a banner text shows: show() makes it visible for SHOW_FRAMES updates, then update()
 * hides it.
 */
public class TextLayout
{
    private static final int SHOW_FRAMES = 30;

    private int framesLeft;

    public void show()
    {
        // Restarts the full count even while the text still shows.
        framesLeft = SHOW_FRAMES;
    }

    public void update()
    {
        // Stops at 0, where the text is hidden.
        if (framesLeft > 0)
            framesLeft--;
    }

    public boolean isVisible()
    {
        return framesLeft > 0;
    }
}
