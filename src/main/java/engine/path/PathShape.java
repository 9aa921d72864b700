package engine.path;

import java.util.Vector;

import app.game.Point;

/**
 * A closed polyline sampled at even steps. The corners are added first, then build() walks the
 * outline from the first corner back round to it and keeps a point every step pixels. Distances
 * are counted in pixel steps along each segment (the larger of |dx| and |dy|).
 */
public class PathShape
{
    private final Vector corners = new Vector();
    private int step = 1;
    private Point[] points;

    public void addPoint(final int x, final int y)
    {
        corners.addElement(new Point(x, y));
    }

    /** Sets the distance in pixels between two sampled points. */
    public void setStep(final int step)
    {
        // Must be positive; build() divides by it.
        this.step = step;
    }

    public void build()
    {
        // With no corners, or all corners equal, total is 0 and no points are made.
        int total = 0;
        for (int i = 0; i < corners.size(); i++)
            total += segmentLength(i);
        // E.g. an outline of 116 pixels sampled every 3 gives 39 points, at 0, 3, ..., 114.
        points = new Point[(total + step - 1) / step];
        int segment = 0;
        int segmentStart = 0;
        for (int i = 0; i < points.length; i++)
        {
            final int distance = i * step;
            // Skips segments that end at or before this distance, zero-length ones included, so
            // the division below never sees 0. Since (points - 1) * step is below total, segment
            // stays within the outline.
            while (distance >= segmentStart + segmentLength(segment))
            {
                segmentStart += segmentLength(segment);
                segment++;
            }
            final Point from = corner(segment);
            final Point to = corner(segment + 1);
            final int along = distance - segmentStart;
            final int length = segmentLength(segment);
            // Integer division truncates, so points round toward the segment's start. E.g. from
            // (0, 0) to (10, 4), 5 along, gives (5, 2).
            points[i] = new Point(from.x + (to.x - from.x) * along / length,
                from.y + (to.y - from.y) * along / length);
        }
    }

    // The corner after the last one is the first, which closes the outline.
    private Point corner(final int index)
    {
        return (Point) corners.elementAt(index % corners.size());
    }

    private int segmentLength(final int segment)
    {
        final Point from = corner(segment);
        final Point to = corner(segment + 1);
        return Math.max(Math.abs(to.x - from.x), Math.abs(to.y - from.y));
    }

    /** The number of sampled points, valid after build(). */
    public int getLength()
    {
        return points.length;
    }

    public Point getPoint(final int index)
    {
        // Index from 0 to getLength() - 1.
        return points[index];
    }

    public PathCursor createCursor()
    {
        return new PathCursor(this);
    }
}
