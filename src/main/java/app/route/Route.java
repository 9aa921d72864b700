package app.route;

/**
 * The current node of a route of nodes, which steps round the nodes in one direction and wraps at
 * either end.
 */
public class Route
{
    private final int nodeCount;
    private int current;
    /**
     * Any value but 1 steps forwards.
     */
    private byte direction = 2;

    Route(final int nodeCount)
    {
        this.nodeCount = nodeCount;
    }

    /** 1 steps backwards through the nodes, 2 forwards. */
    public void setDirection(final byte direction)
    {
        this.direction = direction;
    }

    public int getCurrentIndex()
    {
        return current;
    }

    public void advance()
    {
        // Adding nodeCount first keeps the result non-negative: from node 0 of 5, (0 + 5 - 1) % 5
        // = 4.
        if (direction == 1)
            current = (current + nodeCount - 1) % nodeCount;
        else
            current = (current + 1) % nodeCount;
    }
}
