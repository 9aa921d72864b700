/*
 * Draws a progress value as filled rectangles inside a clipped box that is split into a grid of
 * cells. setCellSize or setGridCount fixes the cell size and the row and column counts. paint
 * passes the inherited value and max to paintFill, which scales the cell size by value over max
 * and then draws one rectangle per cell, or one or two strips, in the pattern the fill mode
 * selects. The Graphics colour already in force is used; nothing here sets it.
 */
package app.progress;

import app.game.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

public class FillBar extends Progress
{
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected int rows;
    protected int cols;
    protected int cellWidth;
    protected int cellHeight;
    protected byte fillMode;

    public FillBar(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The cell size comes from integer division and setCellSize then recounts, so cols and rows
     * must be non-zero. Width 50 with 3 columns gives 16-pixel cells, and the 2-pixel remainder
     * adds a fourth column.
     */
    public void setGridCount(int rows, int cols)
    {
        setCellSize(width / cols, height / rows);
    }

    public void setCellSize(int width, int height)
    {
        cellWidth = width;
        cellHeight = height;
        cols = this.width / cellWidth;
        rows = this.height / cellHeight;
        // Counts round up, so a partly covered cell at the right or bottom edge still gets its own
        // column or row; the clip in paintFill cuts its drawing at the box edge.
        if (this.width % cellWidth != 0)
            cols++;
        if (this.height % cellHeight != 0)
            rows++;
    }

    public void setFillMode(byte mode) { fillMode = mode; }

    public void paint(Graphics g)
    {
        paintFill(g, getValue(), getMax());
    }

    public void paintFill(Graphics g, int value, int max)
    {
        // A zero or negative value draws nothing and leaves the clip untouched.
        if (value <= 0)
            return;

        // These cases overwrite the rows and cols fields for good, so counts from setCellSize do
        // not survive a paint in modes 0, 1, 4 or 5.
        switch (fillMode)
        {
        case 0:
            rows = 1;
            break;
        case 1:
            cols = 1;
            break;
        case 4:
            rows = 1;
            cols = 2;
            break;
        case 5:
            rows = 2;
            cols = 1;
            break;
        }
        // A cell is fully covered when value equals max; for example, value 3 of max 4 with
        // 16-pixel cells gives 12. max must be non-zero here.
        int fillWidth = value * cellWidth / max;
        int fillHeight = value * cellHeight / max;
        int halfCellWidth;
        int halfCellHeight;
        int halfFillWidth;
        int halfFillHeight;

        // The clip is narrowed to the box so partial edge cells do not spill outside it, and the
        // saved clip is put back at the end.
        GraphicsUtil.saveClip(g);
        g.setClip(x, y, width, height);

        int cellX;
        int cellY;

        switch (fillMode)
        {
        case 0: // full-height strips growing in each column
            cellX = x;
            cellY = y;
            for (int c = 0; c < cols; c++)
            {
                g.fillRect(cellX, cellY, fillWidth, height);
                cellX += cellWidth;
            }
            break;
        case 1: // full-width strips growing in each row
            cellX = x;
            cellY = y;
            for (int r = 0; r < rows; r++)
            {
                g.fillRect(cellX, cellY, width, fillHeight);
                cellY += cellHeight;
            }
            break;
        case 2: // cells growing from their top-left corner
            cellY = y;
            for (int r = 0; r < rows; r++)
            {
                cellX = x;
                for (int c = 0; c < cols; c++)
                {
                    g.fillRect(cellX, cellY, fillWidth, fillHeight);
                    cellX += cellWidth;
                }
                cellY += cellHeight;
            }
            break;
        case 3: // cells growing from their center
            halfCellWidth = cellWidth >> 1;
            halfCellHeight = cellHeight >> 1;
            halfFillWidth = fillWidth >> 1;
            halfFillHeight = fillHeight >> 1;
            cellY = y + halfCellHeight;
            for (int r = 0; r < rows; r++)
            {
                cellX = x + halfCellWidth;
                for (int c = 0; c < cols; c++)
                {
                    g.fillRect(cellX - halfFillWidth, cellY - halfFillHeight,
                        fillWidth, fillHeight);
                    cellX += cellWidth;
                }
                cellY += cellHeight;
            }
            break;
        case 4: // from left and right edges inward
            // Two strips, one from each side, each reaching cellWidth wide at full value.
            g.fillRect(x, y, fillWidth, height);
            g.fillRect(x + width - fillWidth, y, fillWidth, height);
            break;
        case 5: // from top and bottom edges inward
            g.fillRect(x, y, width, fillHeight);
            g.fillRect(x, y + height - fillHeight, width, fillHeight);
            break;
        case 6: // cells growing from their bottom-right corner
            cellY = y + cellHeight;
            for (int r = 0; r < rows; r++)
            {
                cellX = x + cellWidth;
                for (int c = 0; c < cols; c++)
                {
                    g.fillRect(cellX - fillWidth, cellY - fillHeight,
                        fillWidth, fillHeight);
                    cellX += cellWidth;
                }
                cellY += cellHeight;
            }
        }

        GraphicsUtil.restoreClip(g);
    }
}
