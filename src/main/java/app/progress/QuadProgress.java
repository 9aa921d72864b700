/*
 * Splits a box into four equal quarters, each a ProgressGrid whose fill starts at its outer
 * corner, so the four fills move toward the centre together. Its own inherited progress drives
 * them: step advances it and hands every quarter the same filled count, and paint draws the
 * quarters in turn.
 */
package app.progress;

import javax.microedition.lcdui.Graphics;

public class QuadProgress extends Progress
{
    private ProgressGrid topLeft;
    private ProgressGrid bottomLeft;
    private ProgressGrid topRight;
    private ProgressGrid bottomRight;

    public QuadProgress(int x, int y, int width, int height)
    {
        // Halving drops an odd pixel, so width 101 gives 50-pixel quarters and leaves the last
        // column uncovered.
        int qtrWidth = width >> 1;
        int qtrHeight = height >> 1;
        int left = x;
        int top = y;
        int right = x + qtrWidth;
        int bottom = y + qtrHeight;
        topLeft = new ProgressGrid(left, top, qtrWidth, qtrHeight);
        bottomLeft = new ProgressGrid(left, bottom, qtrWidth, qtrHeight);
        topRight = new ProgressGrid(right, top, qtrWidth, qtrHeight);
        bottomRight = new ProgressGrid(right, bottom, qtrWidth, qtrHeight);
        topLeft.setFillMode((byte) 0);
        bottomLeft.setFillMode((byte) 2);
        topRight.setFillMode((byte) 1);
        bottomRight.setFillMode((byte) 3);
    }

    public void setCellSize(int width, int height)
    {
        topLeft.setCellSize(width, height);
        bottomLeft.setCellSize(width, height);
        topRight.setCellSize(width, height);
        bottomRight.setCellSize(width, height);
    }

    public void step()
    {
        if (isDone())
            return;
        super.step();

        // Every quarter gets the same cell size, so the top-left span serves for all; before
        // setCellSize the span is zero and every quarter stays empty.
        int gridSpan = topLeft.getGridSpan();
        int filled = getValue() * gridSpan / getMax();
        topLeft.setFilled(filled);
        bottomLeft.setFilled(filled);
        topRight.setFilled(filled);
        bottomRight.setFilled(filled);
    }

    public void paint(Graphics g)
    {
        topLeft.paint(g);
        bottomLeft.paint(g);
        topRight.paint(g);
        bottomRight.paint(g);
    }
}
