package engine.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import app.game.Atlas;
import app.game.Point;
import app.game.Rect;
import app.game.Utils;

/**
 * The animation data of a `.sprite` file, which app.game.Sprite draws. Modules are regions of the
 * image, a cell is a picture made of modules (its tiles), and an action (a "frame" to Sprite) is
 * a sequence of cells, one per step.
 *
 * The file is big-endian (DataInputStream), counts unsigned:
 * <pre>
 * short moduleCount
 *   moduleCount x { short srcX, srcY, width, height }
 * short cellCount
 *   cellCount x {
 *     short offsetX, offsetY, width, height          bounding box, relative to the sprite position
 *     byte tileCount
 *       tileCount x { short module, offsetX, offsetY; byte transform (0 to 7) }
 *     byte rectCount
 *       rectCount x { short x, y, width, height }    boxes relative to the sprite position
 *   }
 * short actionCount
 *   actionCount x { byte transform (0 to 7); byte stepCount (at least 1); stepCount x short cell }
 * </pre>
 */
public class SpriteData
{
    /**
     * Module arrays are indexed by module, cell arrays by cell, and each cell's inner arrays by
     * tile.
     */
    private short[] moduleX;
    private short[] moduleY;
    private short[] moduleWidth;
    private short[] moduleHeight;
    private short[] cellOffsetX;
    private short[] cellOffsetY;
    private short[] cellWidth;
    private short[] cellHeight;
    private short[][] tileModule;
    private short[][] tileX;
    private short[][] tileY;
    private byte[][] tileTransform;
    /** Four values per box: x, y, width, height. */
    private short[][] cellRects;
    private byte[] actionTransform;
    private short[][] actionCells;

    /** On a read error the exception is logged and the data stays incomplete. */
    public SpriteData(final Atlas entry)
    {
        try
        {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry.getBytes()));
            // Counts read unsigned, up to 65535; every value field reads signed.
            final int modules = in.readUnsignedShort();
            this.moduleX = new short[modules];
            this.moduleY = new short[modules];
            this.moduleWidth = new short[modules];
            this.moduleHeight = new short[modules];
            for (int m = 0; m < modules; m++)
            {
                this.moduleX[m] = in.readShort();
                this.moduleY[m] = in.readShort();
                this.moduleWidth[m] = in.readShort();
                this.moduleHeight[m] = in.readShort();
            }
            // Sections must be read in file order; each one starts where the last ended.
            final int cells = in.readUnsignedShort();
            this.cellOffsetX = new short[cells];
            this.cellOffsetY = new short[cells];
            this.cellWidth = new short[cells];
            this.cellHeight = new short[cells];
            this.tileModule = new short[cells][];
            this.tileX = new short[cells][];
            this.tileY = new short[cells][];
            this.tileTransform = new byte[cells][];
            this.cellRects = new short[cells][];
            for (int c = 0; c < cells; c++)
            {
                this.cellOffsetX[c] = in.readShort();
                this.cellOffsetY[c] = in.readShort();
                this.cellWidth[c] = in.readShort();
                this.cellHeight[c] = in.readShort();
                // Unsigned byte, so a cell holds up to 255 tiles.
                final int tiles = in.readUnsignedByte();
                this.tileModule[c] = new short[tiles];
                this.tileX[c] = new short[tiles];
                this.tileY[c] = new short[tiles];
                this.tileTransform[c] = new byte[tiles];
                for (int i = 0; i < tiles; i++)
                {
                    this.tileModule[c][i] = in.readShort();
                    this.tileX[c][i] = in.readShort();
                    this.tileY[c][i] = in.readShort();
                    // Signed byte; transforms 0 to 7 read unchanged.
                    this.tileTransform[c][i] = in.readByte();
                }
                // The box count times four, since each box is four shorts stored flat.
                this.cellRects[c] = new short[in.readUnsignedByte() * 4];
                for (int i = 0; i < this.cellRects[c].length; i++)
                {
                    this.cellRects[c][i] = in.readShort();
                }
            }
            final int actions = in.readUnsignedShort();
            this.actionTransform = new byte[actions];
            this.actionCells = new short[actions][];
            for (int a = 0; a < actions; a++)
            {
                this.actionTransform[a] = in.readByte();
                // A step count of 0 gives an empty action, whose getCell throws.
                this.actionCells[a] = new short[in.readUnsignedByte()];
                for (int s = 0; s < this.actionCells[a].length; s++)
                {
                    // Cell indexes read signed, so one above 32767 comes out negative.
                    this.actionCells[a][s] = in.readShort();
                }
            }
            in.close();
        }
        catch (IOException ex)
        {
            // Arrays made before the failure keep zeros where data ran out; those after stay null
            // and their getters throw NullPointerException.
            Utils.logException(ex);
        }
    }

    /** Returns a new array with the transform of each action, which the caller may change. */
    public int[] getActionTransforms()
    {
        final int[] transforms = new int[this.actionTransform.length];
        for (int a = 0; a < transforms.length; a++)
        {
            // Widening the byte keeps 0 to 7 unchanged.
            transforms[a] = this.actionTransform[a];
        }
        return transforms;
    }

    /** The number of actions. */
    public int getFrameCount()
    {
        return this.actionCells.length;
    }

    public int getStepCountOf(final int action)
    {
        return this.actionCells[action].length;
    }

    /** The cell shown at the step of the action. */
    public int getCell(final int action, final int step)
    {
        // action and step are not range checked; step must be below getStepCountOf(action).
        return this.actionCells[action][step];
    }

    public int getTileCount(final int cell)
    {
        // The four tile arrays of a cell share this length.
        return this.tileModule[cell].length;
    }

    /** The module that tile i of the cell draws. */
    public int getTileIndex(final int cell, final int i)
    {
        return this.tileModule[cell][i];
    }

    public int getTileOffsetX(final int cell, final int i)
    {
        return this.tileX[cell][i];
    }

    public int getTileOffsetY(final int cell, final int i)
    {
        return this.tileY[cell][i];
    }

    public int getTileTransform(final int cell, final int i)
    {
        return this.tileTransform[cell][i];
    }

    public int getSrcX(final int module)
    {
        return this.moduleX[module];
    }

    public int getSrcY(final int module)
    {
        return this.moduleY[module];
    }

    public int getTileWidth(final int module)
    {
        // Module width, not the cell's; getCellWidth gives the cell's.
        return this.moduleWidth[module];
    }

    public int getTileHeight(final int module)
    {
        return this.moduleHeight[module];
    }

    public int getCellOffsetX(final int cell)
    {
        return this.cellOffsetX[cell];
    }

    public int getCellOffsetY(final int cell)
    {
        return this.cellOffsetY[cell];
    }

    public int getCellWidth(final int cell)
    {
        return this.cellWidth[cell];
    }

    public int getCellHeight(final int cell)
    {
        return this.cellHeight[cell];
    }

    /** The far edge of the bounding box, offset plus width; negative when the box ends left of the position. */
    public int getCellSpanX(final int cell)
    {
        // E.g. offset -24 and width 16 give -8, an edge left of the position.
        return this.cellOffsetX[cell] + this.cellWidth[cell];
    }

    public int getCellSpanY(final int cell)
    {
        return this.cellOffsetY[cell] + this.cellHeight[cell];
    }

    /** Returns a new rectangle for box n of the cell, which the caller may change. */
    public Rect getCellRect(final int cell, final int n)
    {
        final short[] rects = this.cellRects[cell];
        // Box n fills entries n * 4 to n * 4 + 3, e.g. box 1 is entries 4 to 7.
        return new Rect(rects[n * 4], rects[n * 4 + 1], rects[n * 4 + 2], rects[n * 4 + 3]);
    }

    /** Returns a new point at the offset of tile n of the cell. */
    public Point createTileOffset(final int cell, final int n)
    {
        // Only the offset; the module's source region comes from getSrcX and getSrcY with
        // getTileIndex.
        return new Point(this.tileX[cell][n], this.tileY[cell][n]);
    }
}
