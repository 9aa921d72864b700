package app.game;

/**
 * Geometry of a grid of equal cells, numbered row by row: an origin, a cell size and a gap
 * between neighbouring cells.
 */
public class CellGrid
{
    private int columns;
    private int originX;
    private int originY;
    private int cellWidth;
    private int cellHeight;
    private int gapX;
    private int gapY;

    /** Only the column count is kept: it is all that numbering the cells needs. */
    public CellGrid(int theRows, int theColumns)
    {
        columns = theColumns;
    }

    /**
     * Until this is set, the width and height are 0 and every cell is an empty rectangle.
     */
    public void setCellSize(int theWidth, int theHeight)
    {
        cellWidth = theWidth;
        cellHeight = theHeight;
    }

    public int getCellWidth()
    {
        return cellWidth;
    }

    public int getCellHeight()
    {
        return cellHeight;
    }

    public void setOrigin(int theX, int theY)
    {
        originX = theX;
        originY = theY;
    }

    public void setGap(int theGapX, int theGapY)
    {
        gapX = theGapX;
        gapY = theGapY;
    }

    /** Cell number theIndex counts along the rows: index 5 in 4 columns is row 1, column 1. */
    public Rect getCell(int theIndex)
    {
        // A column count of 0 makes this divide by zero.
        return getCell(theIndex / columns, theIndex % columns);
    }

    /** Returns a new rectangle, so the caller may change it. */
    public Rect getCell(int theRow, int theColumn)
    {
        // Origin (5, 5), cells 10 by 8 and gap 2: row 1, column 2 starts at x = 5 + 2 * 12 = 29
        // and y = 5 + 1 * 10 = 15.
        return new Rect(originX + theColumn * (cellWidth + gapX), originY + theRow * (cellHeight + gapY), cellWidth, cellHeight);
    }

    /** Width of count cells in a row with spacing between them: 3 cells 10 wide with spacing 2 give 34. */
    public static int widthOf(int theCellWidth, int theCount, int theSpacing)
    {
        // A count of 0 gives minus the spacing, not 0.
        return (theCellWidth + theSpacing) * theCount - theSpacing;
    }
}
