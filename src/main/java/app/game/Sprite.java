/*
 * Draws an animated sprite whose frames are made of steps, each step naming a cell that is
 * assembled from several image tiles described by SpriteData. Pixels come either from a plain
 * Image through GraphicsUtil or from a RawImage atlas, chosen by which constructor was used. The
 * frame and step select the current cell. A per-frame transform mirrors or rotates the cell around
 * the sprite position, both when drawing and when createTile or createCell build geometry.
 * drawAligned lays out several cells in a row from an anchor.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.RawImage;
import engine.core.SpriteData;

public class Sprite
{
    /**
     * Composition table: the row is a tile's own transform, the column is the sprite's transform,
     * and the entry is the single transform used when the tile is drawn. Row 0 and column 0 both
     * return the other index unchanged.
     */
    private static final int[][] transformMap = { {0, 1, 2, 3, 4, 5, 6, 7},
                                                  {1, 0, 3, 2, 5, 4, 7, 6},
                                                  {2, 3, 0, 1, 6, 7, 4, 5},
                                                  {3, 2, 1, 0, 7, 6, 5, 4},
                                                  {4, 6, 5, 7, 0, 2, 1, 3},
                                                  {5, 7, 4, 6, 1, 3, 0, 2},
                                                  {6, 4, 7, 5, 2, 0, 3, 1},
                                                  {7, 5, 6, 4, 3, 1, 2, 0} };

    private int posX;
    private int posY;
    private boolean visible;
    private int frame;
    private int step;
    /**
     * Indexed by frame and holds the array the data returned, so setFrameTransform writes into
     * that array directly.
     */
    private int[] frameTransforms;
    private boolean dirty;
    public Image image;
    /**
     * Selects the drawing path: true draws through atlas, false draws through image with
     * GraphicsUtil.
     */
    private boolean usesAtlas;
    public RawImage atlas;
    public SpriteData data;
    private static final int[][] offsetMap = { {6, 5, 2, 1},
                                               {7, 4, 3, 0},
                                               {4, 7, 0, 3},
                                               {5, 6, 1, 2},
                                               {1, 2, 5, 6},
                                               {0, 3, 4, 7},
                                               {3, 0, 7, 4},
                                               {2, 1, 6, 5} };


    public Sprite(Image image, SpriteData data)
    {
        this.visible = true;
        this.image = image;
        this.data = data;
        // The per-frame transform array comes from the data, so frameTransforms is indexed by frame
        // and must be at least getFrameCount() long.
        this.frameTransforms = data.getActionTransforms();
        this.usesAtlas = false;
    }

    public Sprite(RawImage atlas, SpriteData data)
    {
        this.visible = true;
        this.atlas = atlas;
        this.data = data;
        this.frameTransforms = data.getActionTransforms();
        this.usesAtlas = true;
    }

    public void setAtlasAlpha(int alpha)
    {
        if(this.usesAtlas)
        {
            this.atlas.setAlpha(alpha);
        }

    }

    public boolean usesAtlas()
    {
        return this.usesAtlas;
    }

    public void setX(int x)
    {
        this.posX = x;
    }

    public void setY(int y)
    {
        this.posY = y;
    }

    public int getX()
    {
        return this.posX;
    }

    public int getY()
    {
        return this.posY;
    }

    /**
     * Changing the frame resets step to 0, because step counts can differ between frames. An
     * out-of-range frame throws and leaves the state unchanged.
     */
    public void setFrame(int frame)
    {
        if(frame >= 0 && frame < this.getFrameCount())
        {
            this.frame = frame;
            this.step = 0;
            this.dirty = false;
        }
        else
        {
            throw new IndexOutOfBoundsException();
        }
    }

    public int getFrame()
    {
        return this.frame;
    }

    public int getFrameCount()
    {
        return this.data.getFrameCount();
    }

    public void setStep(int step)
    {
        if(step >= 0 && step < this.getStepCount())
        {
            this.step = step;
            this.dirty = false;
        }
        else
        {
            throw new IndexOutOfBoundsException();
        }
    }

    public int getStep()
    {
        return this.step;
    }

    /**
     * Accepts only 0 to 7, the values that transformMap and drawTransformed handle, and sets the
     * transform for the current frame only.
     */
    public void setFrameTransform(int frameTransform)
    {
        if(frameTransform >= 0 && frameTransform <= 7)
        {
            this.frameTransforms[this.frame] = frameTransform;
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    public int getFrameTransform()
    {
        return this.frameTransforms[this.frame];
    }

    /**
     * Wraps to 0 after the last step: with 4 steps, step 3 goes to 0. Unlike setStep, it does no
     * range check.
     */
    public void nextStep()
    {
        this.step = (this.step + 1) % this.getStepCount();
    }

    public boolean isLastStep()
    {
        return this.getStep() == this.getStepCount() - 1;
    }

    /**
     * Needs at least two steps. With one step the target is -1, and setStep throws
     * IndexOutOfBoundsException.
     */
    public void setStepBeforeLast()
    {
        this.setStep(this.getStepCount() - 2);
    }

    public int getCurrentCell()
    {
        return this.data.getCell(this.frame, this.step);
    }

    public int getStepCount()
    {
        return this.data.getStepCountOf(this.frame);
    }

    /**
     * Takes the data's offset for the current cell, applies the current frame's transform, then
     * moves the point by the sprite position, so it ends in screen coordinates.
     */
    public Point createTile(int mode)
    {
        int cell = this.getCurrentCell();
        Point point = this.data.createTileOffset(cell, mode);
        point.setTransform(this.getFrameTransform());
        point.translate(this.posX, this.posY);
        return point;
    }

    public Rect createCurrentCell(int mode)
    {
        return this.createCell(this.getCurrentCell(), mode);
    }

    /**
     * Uses the same order as createTile: the cell rectangle from the data is transformed first and
     * translated last, so the transform acts around the sprite origin.
     */
    public Rect createCell(final int cell, final int mode)
    {
        Rect rect;
        (rect = this.data.getCellRect(cell, mode)).setTransform(this.getFrameTransform());
        rect.translate(this.posX, this.posY);
        return rect;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isVisible()
    {
        return this.visible;
    }

    public void drawAt(Graphics graphics, int x, int y)
    {
        if(this.visible)
        {
            this.drawTransformed(graphics, this.getCurrentCell(), this.getFrameTransform(), x, y);
        }

    }

    public void drawTransformed(final Graphics graphics, final int cell, final int transform, final int x, final int y)
    {
        graphics.getClipX();
        graphics.getClipY();
        graphics.getClipWidth();
        graphics.getClipHeight();
        // With no sprite transform, each tile goes at its stored offset from (x, y).
        if (transform == 0)
        {
            for (int tileCount = this.data.getTileCount(cell), i = 0; i < tileCount; ++i)
            {
                final int tileIndex = this.data.getTileIndex(cell, i);
                int tileX = this.data.getTileOffsetX(cell, i) + x;
                int tileY = this.data.getTileOffsetY(cell, i) + y;
                if (this.usesAtlas)
                {
                    this.atlas.drawFrame(graphics, this.data.getSrcX(tileIndex), this.data.getSrcY(tileIndex), this.data.getTileWidth(tileIndex), this.data.getTileHeight(tileIndex), tileX, tileY, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    final int srcX = this.data.getSrcX(tileIndex);
                    final int srcY = this.data.getSrcY(tileIndex);
                    final int width = this.data.getTileWidth(tileIndex);
                    final int height = this.data.getTileHeight(tileIndex);
                    int tileTransform = this.data.getTileTransform(cell, i);
                    GraphicsUtil.drawRegion(graphics, this.image, srcX, srcY, width, height, tileTransform, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        else
        {
            int tileTransform;
            int height;
            int dy;
            for (int tileCount = this.data.getTileCount(cell), j = 0; j < tileCount; ++j)
            {
                final int tileIndex = this.data.getTileIndex(cell, j);
                int tileX = this.data.getTileOffsetX(cell, j) + x;
                int tileY = this.data.getTileOffsetY(cell, j) + y;
                tileTransform = this.data.getTileTransform(cell, j);
                final int srcX = this.data.getSrcX(tileIndex);
                final int srcY = this.data.getSrcY(tileIndex);
                final int width = this.data.getTileWidth(tileIndex);
                height = this.data.getTileHeight(tileIndex);
                // dx and dy are the tile offset negated. Each case below reflects or swaps the
                // tile box around the anchor (x, y), and uses height for the horizontal extent
                // when the axes are swapped.
                final int dx = x - tileX;
                dy = y - tileY;
                // The tile's own transform and the sprite transform are merged into one value,
                // because each region is drawn with a single call.
                final int combinedTransform = Sprite.transformMap[tileTransform][transform];
                // Move the tile so that it mirrors/rotates around the sprite anchor.
                switch (transform)
                {
                    case 1:
                    {
                        // Vertical mirror: a tile at y offset 4 with height 10 and anchor y 100
                        // spans 104 to 114. It moves to 100 - (10 + 4) = 86 and spans 86 to 96.
                        tileY = y - (height - dy);
                        break;
                    }
                    case 2:
                    {
                        tileX = x - (width - dx);
                        break;
                    }
                    case 3:
                    {
                        tileX = x - (width - dx);
                        tileY = y - (height - dy);
                        break;
                    }
                    case 4:
                    {
                        // The axes swap: offset (3, 5) lands at (x + 5, y + 3).
                        tileX = x - dy;
                        tileY = y - dx;
                        break;
                    }
                    case 5:
                    {
                        tileX = x - (height - dy);
                        tileY = y - dx;
                        break;
                    }
                    case 6:
                    {
                        tileX = x - dy;
                        tileY = y - (width - dx);
                        break;
                    }
                    case 7:
                    {
                        tileX = x - (height - dy);
                        tileY = y - (width - dx);
                        break;
                    }
                }
                if (!this.usesAtlas)
                {
                    // Only the plain-image path passes the combined transform. The atlas path
                    // below takes the moved position alone.
                    GraphicsUtil.drawRegion(graphics, this.image, srcX, srcY, width, height, combinedTransform, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    this.atlas.drawFrame(graphics, srcX, srcY, width, height, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public void drawAligned(final Graphics graphics, final int[] cells, int x, int y, final int spacing, final int anchor)
    {
        // The first pass sums the cell widths and keeps the tallest height, which gives a row box
        // of totalWidth by max.
        int widthSum = 0;
        int max = 0;
        for (int j = 0; j < cells.length; ++j)
        {
            final int cell = cells[j];
            final int cellWidth = this.data.getCellWidth(cell);
            final int cellHeight = this.data.getCellHeight(cell);
            if (cellHeight > max)
            {
                max = cellHeight;
            }
            widthSum += cellWidth;
        }
        // Spacing falls only between cells: three cells 8 wide with spacing 2 give 28, and an
        // HCENTER anchor at x 100 starts the row at 86.
        final int totalWidth = widthSum + (cells.length - 1) * spacing;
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
                y -= max >> 1;
            }
            else if ((anchor & Graphics.BOTTOM) != 0x0)
            {
                y -= max;
            }
        }
        int cellX = x;
        int cellY = y;
        // Cells are drawn from the last element to the first, left to right, so an array that
        // stores the lowest digit first, as Utils.toDigits returns, reads in normal order.
        for (int l = cells.length - 1; l >= 0; --l)
        {
            final int cell = cells[l];
            final int offsetX = this.data.getCellOffsetX(cell);
            final int offsetY = this.data.getCellOffsetY(cell);
            final int cellWidth = this.data.getCellWidth(cell);
            final int cellHeight = this.data.getCellHeight(cell);
            // Each cell is placed in the row box by the same vertical flag: tops aligned, centred
            // within max, or bottoms aligned. With none of the three flags, cellY keeps its value,
            // which starts as y.
            if ((anchor & Graphics.TOP) != 0x0)
            {
                cellY = y;
            }
            else if ((anchor & Graphics.VCENTER) != 0x0)
            {
                cellY = y + (max - cellHeight) / 2;
            }
            else if ((anchor & Graphics.BOTTOM) != 0x0)
            {
                cellY = y + max - cellHeight;
            }
            // Subtracting the cell offsets puts the cell's box corner at (cellX, cellY). The cell
            // is drawn with transform 0 whatever the frame transform is.
            this.drawTransformed(graphics, cell, 0, cellX - offsetX, cellY - offsetY);
            cellX += cellWidth + spacing;
        }
    }

    /**
     * Draws the current cell at the sprite's own position with the current frame transform, and
     * draws nothing while the sprite is hidden.
     */
    public void draw(Graphics graphics)
    {
        this.drawAt(graphics, this.posX, this.posY);
    }
}
