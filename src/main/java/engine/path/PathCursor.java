package engine.path;

/**
 * An index into the sampled points of a built PathShape, which runs round the outline and wraps
 * at its end.
 */
public class PathCursor
{
    private final PathShape shape;
    private int position;
    private int speed = 1;

    /**
     * Made through PathShape.createCursor.
     */
    PathCursor(final PathShape shape)
    {
        this.shape = shape;
    }

    /** Sets how many points one advance() moves on. */
    public void setSpeed(final int speed)
    {
        this.speed = speed;
    }

    /** Sets the index of the point to start from, below the shape's length. */
    public void setStart(final int position)
    {
        this.position = position;
    }

    public void advance()
    {
        // The shape must be built and hold at least one point. E.g. 39 points, position 38, speed
        // 2: next is 1.
        position = (position + speed) % shape.getLength();
    }

    public int getPosition()
    {
        return position;
    }
}
