/*
 * Cuts one image into a grid of equal cells and draws single cells or a row of them. Instances
 * come only from the two factories. Each factory stores the image first and then builds the
 * CellGrid from either a cell size or a row and column count, because both sizing paths read the
 * image dimensions.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet
{
    private Image image;
    private CellGrid grid;

    private TileSheet()
    {
    }

    public static TileSheet fromTileSize(Image theImage, int theCellWidth, int theCellHeight)
    {
        TileSheet sheet = new TileSheet();
        sheet.setImage(theImage);
        sheet.initByCellSize(theCellWidth, theCellHeight);
        return sheet;
    }

    public static TileSheet split(Image theImage, int theRows, int theColumns)
    {
        TileSheet sheet = new TileSheet();
        sheet.setImage(theImage);
        sheet.initByCellCount(theRows, theColumns);
        return sheet;
    }

    private void setImage(Image theImage)
    {
        image = theImage;
    }

    /**
     * Leftover pixels are dropped: a 100-pixel-wide image with 16-pixel cells gives 6 columns,
     * leaving 4 pixels unused. A zero cell size throws ArithmeticException.
     */
    private void initByCellSize(int theCellWidth, int theCellHeight)
    {
        int columns = image.getWidth() / theCellWidth;
        int rows = image.getHeight() / theCellHeight;
        grid = new CellGrid(rows, columns);
        grid.setCellSize(theCellWidth, theCellHeight);
    }

    /**
     * The cell size is rounded down the same way: 100 pixels over 3 columns gives 33-pixel cells.
     */
    private void initByCellCount(int theRows, int theColumns)
    {
        int cellWidth = image.getWidth() / theColumns;
        int cellHeight = image.getHeight() / theRows;
        grid = new CellGrid(theRows, theColumns);
        grid.setCellSize(cellWidth, cellHeight);
    }

    public int getTileWidth()
    {
        return grid.getCellWidth();
    }

    public int getTileHeight()
    {
        return grid.getCellHeight();
    }

    public void paintTile(Graphics g, int theIndex, int theTransform, int theX, int theY, int theAnchor)
    {
        Rect cell = grid.getCell(theIndex);
        // The cell's source rectangle from the grid is drawn with the caller's transform and
        // anchor.
        GraphicsUtil.drawRegion(g, image, cell.x, cell.y, cell.width, cell.height, theTransform, theX, theY, theAnchor);
    }

    public void drawCells(final Graphics g, final int[] array, int x, int y, final int spacing, final int anchor)
    {
        final int length = array.length;
        final int cellWidth = this.grid.getCellWidth();
        final int cellHeight = this.grid.getCellHeight();
        // Spacing falls only between cells: three 10-pixel cells with spacing 2 give 36. An empty
        // array gives -spacing and draws nothing.
        final int totalWidth = (cellWidth + spacing) * length - spacing;
        final int totalHeight = cellHeight * 1;
        if ((anchor & Graphics.LEFT) == 0x0)
        {
            if ((anchor & Graphics.HCENTER) != 0x0)
            {
                x -= totalWidth >> 1;
            }
            else if ((anchor & Graphics.RIGHT) != 0x0)
            {
                x -= totalWidth;
            }
        }
        if ((anchor & Graphics.TOP) == 0x0)
        {
            if ((anchor & Graphics.VCENTER) != 0x0)
            {
                y -= totalHeight >> 1;
            }
            else if ((anchor & Graphics.BOTTOM) != 0x0)
            {
                y -= totalHeight;
            }
        }
        // As in Sprite.drawAligned, the last element is drawn leftmost, and each cell is drawn
        // untransformed from its top-left corner.
        for (int i = length - 1; i >= 0; --i)
        {
            this.paintTile(g, array[i], 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += cellWidth + spacing;
        }
    }

}
