package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers.
 */
public final class GraphicsUtil
{
    private GraphicsUtil()
    {
    }

    /** Resets the clip to the whole screen and the colour to black before a frame is drawn. */
    public static void prepareGraphics(final Graphics g)
    {
        // Also sets the game font, so text measured after this call uses that font.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.setFont(GameCanvas.getFont());
    }

    /**
     * Draws a region of the image. The transform codes 0 to 7 of app.game.Sprite are the MIDP
     * Sprite.TRANS_* values: 1 flips vertically, 2 mirrors, 3 turns 180 degrees, 4 to 7 swap the
     * axes.
     */
    public static void drawRegion(final Graphics g, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y, final int anchor)
    {
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    /** Text style of drawText: 0 plain, 1 shadow, 2 outline (the styles of TextPainter). */
    private static int outlineMode;
    /**
     * RGB values as given to Graphics.setColor. Both start at 0, black.
     */
    private static int textColor;
    private static int outlineColor;

    public static void setOutlineMode(final int mode)
    {
        outlineMode = mode;
    }

    public static void setTextColor(final int rgb)
    {
        textColor = rgb;
    }

    public static void setOutlineColor(final int rgb)
    {
        outlineColor = rgb;
    }

    /** Draws the text in the colours set by setTextColor and setOutlineColor. */
    public static void drawText(final Graphics g, final String text, final int x, final int y, final int anchor)
    {
        // The mode and colours are shared static state: they apply to every later call until they
        // are set again.
        drawText(g, text, x, y, textColor, outlineColor, anchor);
    }

    /** Draws the text in fg, with a shadow or outline in bg as setOutlineMode chose. */
    public static void drawText(final Graphics g, final String text, final int x, final int y, final int fg, final int bg, final int anchor)
    {
        // Any mode other than 1 or 2 draws plain text.
        if (outlineMode == 1)
        {
            drawStringShadow(g, text, x, y, fg, bg, anchor);
        }
        else if (outlineMode == 2)
        {
            drawStringOutline(g, text, x, y, fg, bg, anchor);
        }
        else
        {
            g.setColor(fg);
            g.drawString(text, x, y, anchor);
        }
    }

    /** Clips saved by saveClip, four ints each, the latest last. */
    private static Vector clips = new Vector();

    /** ARGB fill of the cells drawn by drawBorderRect. */
    private static int fillColor;

    public static void saveClip(final Graphics g)
    {
        clips.addElement(new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
    }

    /** Clips to the whole screen. */
    public static void resetClip(final Graphics g)
    {
        // Unlike restoreClip, this leaves the saved clips untouched.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** Fills the whole screen black, as the menu screens are. */
    public static void fillBackground(final Graphics g)
    {
        fillBackground(g, 0);
    }

    /** Fills the whole screen with the RGB colour. */
    public static void fillBackground(final Graphics g, final int rgb)
    {
        g.setColor(rgb);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** Sets one pixel in the current colour. */
    public static void plot(final Graphics g, final int x, final int y)
    {
        g.fillRect(x, y, 1, 1);
    }

    /** Restores the clip of the latest saveClip that is not restored yet. */
    public static void restoreClip(final Graphics g)
    {
        // With no clip saved, lastElement throws NoSuchElementException.
        final int[] clip = (int[]) clips.lastElement();
        clips.removeElementAt(clips.size() - 1);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /** Fills a rectangle with an ARGB colour, blended by its alpha. */
    public static void fillAlpha(final Graphics g, final int x, final int y, final int width, final int height, final int argb)
    {
        // The width must be at least 1, or createRGBImage throws IllegalArgumentException. A
        // height of 0 draws nothing.
        final int[] row = new int[width];
        for (int i = 0; i < width; i++)
        {
            row[i] = argb;
        }
        // Drawn as an image, one row at a time: the emulator's drawRGB neither blends nor clips.
        final Image line = Image.createRGBImage(row, width, 1, true);
        // One image is built once and drawn for every row.
        for (int i = 0; i < height; i++)
        {
            g.drawImage(line, x, y + i, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void setFillColor(final int argb)
    {
        fillColor = argb;
    }

    /** Fills the rectangle with the fill colour and outlines it in the current colour. */
    public static void drawBorderRect(final Graphics g, final int x, final int y, final int width, final int height)
    {
        // The fill comes first so the outline stays on top. Passing width - 1 and height - 1 makes
        // drawRect cover exactly width by height pixels. Until setFillColor is called the fill is
        // 0, which has alpha zero, so nothing shows.
        fillAlpha(g, x, y, width, height, fillColor);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /** Draws the text in fg over a copy in bg one pixel down and right. */
    public static void drawStringShadow(final Graphics g, final String text, final int x, final int y, final int fg, final int bg, final int anchor)
    {
        // The shadow is drawn first so the text covers it.
        g.setColor(bg);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(fg);
        g.drawString(text, x, y, anchor);
    }

    /** Draws the text in fg over copies in bg one pixel left, right, up and down. */
    public static void drawStringOutline(final Graphics g, final String text, final int x, final int y, final int fg, final int bg, final int anchor)
    {
        // Four copies with no diagonals. The foreground goes last so it covers them.
        g.setColor(bg);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fg);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The single-character form of drawStringShadow.
     */
    public static void drawCharShadow(final Graphics g, final char c, final int x, final int y, final int fg, final int bg, final int anchor)
    {
        g.setColor(bg);
        g.drawChar(c, x + 1, y + 1, anchor);
        g.setColor(fg);
        g.drawChar(c, x, y, anchor);
    }

    /**
     * The single-character form of drawStringOutline.
     */
    public static void drawCharOutline(final Graphics g, final char c, final int x, final int y, final int fg, final int bg, final int anchor)
    {
        g.setColor(bg);
        g.drawChar(c, x - 1, y, anchor);
        g.drawChar(c, x + 1, y, anchor);
        g.drawChar(c, x, y - 1, anchor);
        g.drawChar(c, x, y + 1, anchor);
        g.setColor(fg);
        g.drawChar(c, x, y, anchor);
    }
}
