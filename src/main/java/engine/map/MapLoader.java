package engine.map;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import app.game.Atlas;
import app.game.Utils;
import app.map.Tile;

/**
 * Reads map data. The layout, all big-endian:
 * <pre>
 * byte layerCount
 * layerCount times:
 *   short columns ; short rows
 *   columns x rows times, column by column (y runs fastest):
 *     short cell (tile sheet cell, -1 for none) ; byte type (collision type, 0 to 4)
 * </pre>
 * Each layer is indexed [x][y].
 */
public class MapLoader
{
    /**
     * A parse error is logged and gives null.
     */
    public static Tile[][][] load(final Atlas theEntry)
    {
        Tile[][][] layers = null;

        try
        {
            final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(theEntry.getBytes()));
            // The count is a signed byte; a value read as negative makes this array creation
            // throw, which gives null.
            layers = new Tile[stream.readByte()][][];
            for (int i = 0; i < layers.length; ++i)
            {
                final int columns = stream.readShort();
                final int rows = stream.readShort();
                layers[i] = new Tile[columns][rows];
                for (int x = 0; x < columns; ++x)
                {
                    for (int y = 0; y < rows; ++y)
                    {
                        // The cell is read into a local before the type, matching the layout
                        // order; as a signed short, -1 stays -1.
                        final int cell = stream.readShort();
                        layers[i][x][y] = new Tile(cell, stream.readByte());
                    }
                }
            }
            stream.close();
        }
        catch(Exception ex)
        {
            // Truncated or malformed data throws on the way. Layers already read are dropped, so
            // callers get either the whole map or null.
            Utils.logException(ex);
            layers = null;
        }
        return layers;
    }
}
