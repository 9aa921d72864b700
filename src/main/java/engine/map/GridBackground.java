package engine.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.map.TileMap;

/**
 * Paints a tile map through an off-screen image of the view plus one tile each way. The image is
 * redrawn only when the camera crosses into another tile or the map is refreshed, and otherwise
 * just drawn shifted. The image is opaque, so nothing painted before the map shows through.
 */
public class GridBackground
{
    private final int tileWidth;
    private final int tileHeight;
    private final Image buffer;
    private int bufferX = -1;
    private int bufferY = -1;
    private int bufferVersion;

    public GridBackground(final int theViewWidth, final int theViewHeight, final int theTileWidth, final int theTileHeight)
    {
        this.tileWidth = theTileWidth;
        this.tileHeight = theTileHeight;
        // Whole tiles enough to cover the view, plus one, since a view not aligned to the grid
        // spans one more tile. E.g. a 240-pixel view of 16-pixel tiles gives (240 + 15) / 16 + 1 =
        // 16 tiles, 256 pixels.
        this.buffer = Image.createImage(((theViewWidth + theTileWidth - 1) / theTileWidth + 1) * theTileWidth,
            ((theViewHeight + theTileHeight - 1) / theTileHeight + 1) * theTileHeight);
    }

    /** Nothing moves by itself: the image follows the camera when painted. */
    public void update()
    {
    }

    public void paint(final Graphics g, final TileMap theMap)
    {
        final Viewport view = theMap.getScreenMapper();
        final int x = view.getX() / this.tileWidth;
        final int y = view.getY() / this.tileHeight;
        // Redrawn only on a change of tile or of map version; moves inside a tile reuse the image.
        if (x != this.bufferX || y != this.bufferY || theMap.getVersion() != this.bufferVersion)
        {
            final Graphics bg = this.buffer.getGraphics();
            // Cleared to black first, so cells that paintTiles leaves unpainted keep no trace of
            // the previous picture.
            bg.setColor(0);
            bg.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
            theMap.paintTiles(bg, x, y, 0, 0);
            this.bufferX = x;
            this.bufferY = y;
            this.bufferVersion = theMap.getVersion();
        }
        // Placed at the tile corner's screen position, so the image shifts by the camera's offset
        // within that tile.
        g.drawImage(this.buffer, view.toScreenX(x * this.tileWidth), view.toScreenY(y * this.tileHeight), Graphics.TOP | Graphics.LEFT);
    }
}
