package app.text;

/**
 * An inline cell of a tile sheet; width and height are the sheet's cell size, used for layout.
 */
public class SpriteTag extends Tag
{
    private int sheetIndex;
    private int cellIndex;
    private int width;
    private int height;

    public SpriteTag(String params, int sheetIndex, int cellIndex, int width, int height)
    {
        // Type 3; the size is copied from the sheet at parse time, for layout.
        super(params, (byte) 3);
        // sheetIndex is one digit, 0 to 9, as TagParser reads it.
        this.sheetIndex = sheetIndex;
        this.cellIndex = cellIndex;
        this.width = width;
        this.height = height;
    }

    public int getSheetIndex() { return sheetIndex; }
    public int getCellIndex() { return cellIndex; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
