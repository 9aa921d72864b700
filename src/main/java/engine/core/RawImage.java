package engine.core;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image kept as ARGB pixels, so that it can be drawn with a global alpha. The data it reads is
 * a plain PNG file.
 */
public class RawImage
{
    private final int width;
    private final int[] pixels;
    private int alpha = 255;

    private RawImage(final int width, final int[] pixels)
    {
        this.width = width;
        this.pixels = pixels;
    }

    public static RawImage read(final DataInputStream stream) throws IOException
    {
        final Image image = Image.createImage(stream);
        final int[] pixels = new int[image.getWidth() * image.getHeight()];
        // Scan length equals width, so pixel (x, y) sits at y * width + x.
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return new RawImage(image.getWidth(), pixels);
    }

    /** Sets the alpha, 0 to 255, that the next draws apply to every pixel. */
    public void setAlpha(final int alpha)
    {
        // Clamped so the scaled alpha below stays within 0 to 255.
        this.alpha = alpha < 0 ? 0 : (alpha > 255 ? 255 : alpha);
    }

    /** Draws the region at (srcX, srcY) of w by h pixels with its top left corner at (x, y). */
    public void drawFrame(final Graphics g, final int srcX, final int srcY, final int w, final int h,
            final int x, final int y, final int anchor)
    {
        // The region must lie inside the image; no bounds are clipped here.
        final int[] region = new int[w * h];
        for (int row = 0; row < h; row++)
        {
            for (int col = 0; col < w; col++)
            {
                final int argb = this.pixels[(srcY + row) * this.width + srcX + col];
                // >>> keeps the alpha byte unsigned; alpha 128 drawn at 128 becomes 64.
                final int a = ((argb >>> 24) * this.alpha) / 255;
                region[row * w + col] = (a << 24) | (argb & 0xFFFFFF);
            }
        }
        // drawRGB in the emulator neither blends nor clips, so the pixels go through an image.
        g.drawImage(Image.createRGBImage(region, w, h, true), x, y, anchor);
    }
}
