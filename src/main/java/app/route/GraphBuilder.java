package app.route;

import app.game.Point;

/**
 * Collects the nodes of a route, up to the capacity set first. Nodes added past the capacity are
 * dropped.
 */
public class GraphBuilder
{
    private short[] nodeX;
    private short[] nodeY;
    private int nodeCount;
    private Route route;

    public void setCapacity(final int capacity)
    {
        // Must run before addNode; calling it again drops the nodes collected.
        nodeX = new short[capacity];
        nodeY = new short[capacity];
        nodeCount = 0;
    }

    public void addNode(final short x, final short y)
    {
        if (nodeCount == nodeX.length)
            return;
        nodeX[nodeCount] = x;
        nodeY[nodeCount] = y;
        nodeCount++;
    }

    public void build()
    {
        // The route keeps only the count, so nodes added after build don't reach it.
        route = new Route(nodeCount);
    }

    public Route getRoute()
    {
        return route;
    }

    public int getNodeCount()
    {
        return nodeCount;
    }

    public Point getNodePos(final int index)
    {
        return new Point(nodeX[index], nodeY[index]);
    }
}
