/*
 * Tag type 4 for an inline image: an index into the painter's images plus a box whose x and y
 * become draw offsets and whose width and height set the advance and line height.
 */
package app.text;

import app.game.Rect;

public class ImageTag extends Tag
{
    private int imageIndex;
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;

    /**
     * The rectangle's four numbers are copied into fields here.
     */
    public ImageTag(String params, int imageIndex, Rect rect)
    {
        super(params, (byte) 4);
        this.imageIndex = imageIndex;
        this.offsetX = rect.x;
        this.offsetY = rect.y;
        this.width = rect.width;
        this.height = rect.height;
    }

    public int getImageIndex() { return imageIndex; }
    public int getOffsetX() { return offsetX; }
    public int getOffsetY() { return offsetY; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
