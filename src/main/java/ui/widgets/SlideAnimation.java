package ui.widgets;

/**
 * Swaps old content for new inside a clip box. From start() the old content slides away from the
 * rest offset by speed pixels an update while the new content follows it in from the other side,
 * until it has moved the whole distance. Directions: 1 left, 2 right, 3 up, 4 down.
 */
public class SlideAnimation
{
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    private int distance;
    private int speed;
    private byte direction;
    private int moved;
    private boolean finished;

    public void setSize(final int width, final int height)
    {
        this.width = width;
        this.height = height;
    }

    /** Sets where the content rests inside the box. */
    public void setOffset(final int x, final int y)
    {
        offsetX = x;
        offsetY = y;
    }

    public void setDistance(final int distance)
    {
        this.distance = distance;
    }

    public void setSpeed(final int speed)
    {
        this.speed = speed;
    }

    public void setDirection(final byte direction)
    {
        this.direction = direction;
    }

    public void start()
    {
        moved = 0;
        finished = false;
    }

    public void update()
    {
        // Further updates do nothing until start() is called again.
        if (finished)
            return;
        // Speed must be positive or the slide never finishes. E.g. distance 100, speed 30: 30, 60,
        // 90, then clamped to 100 and finished on the fourth update.
        moved += speed;
        if (moved >= distance)
        {
            moved = distance;
            finished = true;
        }
    }

    public boolean isFinished()
    {
        return finished;
    }

    public int getX()
    {
        return offsetX;
    }

    public int getY()
    {
        return offsetY;
    }

    public int getOldX()
    {
        // E.g. direction 1 with moved 30 puts the old content 30 left of the rest offset.
        return offsetX + shiftX(moved);
    }

    public int getOldY()
    {
        return offsetY + shiftY(moved);
    }

    // The new content keeps one distance behind the old.
    public int getNewX()
    {
        // Starts a whole distance on the far side and reaches the rest offset when moved equals
        // distance. E.g. direction 1, distance 100, moved 30: offset plus 70.
        return offsetX + shiftX(moved - distance);
    }

    public int getNewY()
    {
        return offsetY + shiftY(moved - distance);
    }

    private int shiftX(final int amount)
    {
        switch (direction)
        {
        case 1:
            return -amount;
        case 2:
            return amount;
        }
        // Directions 3 and 4, and any other value, leave x alone.
        return 0;
    }

    private int shiftY(final int amount)
    {
        switch (direction)
        {
        case 3:
            return -amount;
        case 4:
            return amount;
        }
        // Directions 1 and 2, and any other value, leave y alone.
        return 0;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
