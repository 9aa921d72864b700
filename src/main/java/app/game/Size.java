package app.game;

/**
 * A width and a height, e.g. the measured size of a line of text.
 */
public class Size
{
    public int width;
    public int height;

    /**
     * Stored as given; nothing checks for negative values.
     */
    public Size(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
