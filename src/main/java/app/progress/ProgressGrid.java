/*
 * Shows progress as a staircase of whole filled cells spreading from one corner of the grid, with
 * an outlined cell marking the front of each row. A filled count goes through updateFill, which
 * picks a corner by fill mode and rebuilds two boolean masks, one for filled cells and one for
 * border cells. paint then draws each marked cell from one of two CellGrid layouts. step maps the
 * inherited value onto a count between zero and gridSpan.
 */
package app.progress;

import app.game.CellGrid;
import app.game.GraphicsUtil;
import app.game.Rect;

import javax.microedition.lcdui.Graphics;

public class ProgressGrid extends FillBar
{
    private int filled;
    private int gridSpan;
    private CellGrid filledGrid;
    private CellGrid borderGrid;
    private boolean[][] filledMask;
    private boolean[][] borderMask;

    public ProgressGrid(int x, int y, int width, int height)
    {
        super(x, y, width, height);
    }

    public void setCellSize(int width, int height)
    {
        super.setCellSize(width, height);
        // Each row holds one cell fewer than the row before it, so the grid is full at rows + cols
        // - 1; with 3 rows and 4 columns that is 6, while gridSpan is 7.
        gridSpan = rows + cols;
        filled = 0;

        filledGrid = new CellGrid(rows, cols);
        filledGrid.setCellSize(cellWidth, cellHeight);
        filledGrid.setOrigin(x, y);

        // Border cells are 4 pixels smaller and start 2 pixels in, and the gap of 4 equals the
        // difference between the two cell sizes.
        borderGrid = new CellGrid(rows, cols);
        // HACK: hard-coded value for border thickness...
        borderGrid.setCellSize(cellWidth - 4, cellHeight - 4);
        borderGrid.setOrigin(x + 2, y + 2);
        borderGrid.setGap(4, 4);

        // New arrays start all false, so nothing is drawn until a fill count or mode is set again.
        filledMask = new boolean[rows][cols];
        borderMask = new boolean[rows][cols];
    }

    public int getGridSpan() { return gridSpan; }

    private void clearMask(boolean[][] mask)
    {
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                mask[r][c] = false;
    }

    /**
     * Row 0 gets value cells from column 0 and each later row one fewer, never below zero. With
     * value 2 in a 3-by-4 grid, row 0 fills columns 0 and 1 with a border at 2, row 1 fills column
     * 0 with a border at 1, and row 2 stays empty. Empty or full rows get no border.
     */
    private void fillFromLeft(int value)
    {
        clearMask(filledMask);
        clearMask(borderMask);
        for (int row = 0; row < rows; row++)
        {
            int endCol = Math.min(value, cols);
            for (int col = 0; col < endCol; col++)
                filledMask[row][col] = true;
            if (endCol > 0 && endCol < cols)
                borderMask[row][endCol] = true;
            value--;
            if (value < 0)
                value = 0;
        }
    }

    /**
     * Same staircase as fillFromLeft, but it starts at the bottom row.
     */
    private void fillFromBottom(int value)
    {
        clearMask(filledMask);
        clearMask(borderMask);
        for (int row = rows - 1; row >= 0; row--)
        {
            int endCol = Math.min(value, cols);
            for (int col = 0; col < endCol; col++)
                filledMask[row][col] = true;
            if (endCol > 0 && endCol < cols)
                borderMask[row][endCol] = true;
            value--;
            if (value < 0)
                value = 0;
        }
    }

    /**
     * Mirrored staircase: columns are counted from the right edge, so the border sits just left of
     * the filled run.
     */
    private void fillFromRight(int value)
    {
        clearMask(filledMask);
        clearMask(borderMask);
        for (int row = 0; row < rows; row++)
        {
            int endCol = Math.min(value, cols);
            for (int col = 0; col < endCol; col++)
                filledMask[row][cols - 1 - col] = true;
            if (endCol > 0 && endCol < cols)
                borderMask[row][cols - 1 - endCol] = true;
            value--;
            if (value < 0)
                value = 0;
        }
    }

    private void fillFromBottomRight(int value)
    {
        clearMask(filledMask);
        clearMask(borderMask);
        for (int row = rows - 1; row >= 0; row--)
        {
            int endCol = Math.min(value, cols);
            for (int col = 0; col < endCol; col++)
                filledMask[row][cols - 1 - col] = true;
            if (endCol > 0 && endCol < cols)
                borderMask[row][cols - 1 - endCol] = true;
            value--;
            if (value < 0)
                value = 0;
        }
    }

    private void paintFilled(Graphics g)
    {
        Rect rect;
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < cols; col++)
                if (filledMask[row][col])
                {
                    rect = filledGrid.getCell(row, col);
                    g.fillRect(rect.x, rect.y, rect.width, rect.height);
                }
    }

    private void paintBorder(Graphics g)
    {
        Rect rect;
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < cols; col++)
                if (borderMask[row][col])
                {
                    rect = borderGrid.getCell(row, col);
                    GraphicsUtil.drawBorderRect(g,
                        rect.x, rect.y, rect.width, rect.height);
                }
    }

    /**
     * The early return skips remapping once done. getMax must be non-zero here; value 3 of max 6
     * with gridSpan 7 gives 21 / 6 = 3 cells.
     */
    public void step()
    {
        if (isDone())
            return;
        super.step();
        setFilled(getValue() * gridSpan / getMax());
    }

    public void paint(Graphics g)
    {
        GraphicsUtil.saveClip(g);
        g.setClip(x, y, width, height);
        // Borders are drawn after fills so they end up on top.
        paintFilled(g);
        paintBorder(g);
        GraphicsUtil.restoreClip(g);
    }

    public void setFilled(int cells)
    {
        filled = cells;
        updateFill();
    }

    /**
     * Calling this before setCellSize is harmless because rows and cols are still zero, so the
     * mask loops never run.
     */
    public void setFillMode(byte mode)
    {
        super.setFillMode(mode);
        updateFill();
    }

    // mode picks the corner the fill starts from:
    // 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right
    private void updateFill()
    {
        // Modes other than 0 to 3 leave the masks as they were.
        switch (fillMode)
        {
        case 0:
            fillFromLeft(filled);
            break;
        case 1:
            fillFromRight(filled);
            break;
        case 2:
            fillFromBottom(filled);
            break;
        case 3:
            fillFromBottomRight(filled);
            break;
        }
    }
}
