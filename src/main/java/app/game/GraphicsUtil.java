package app.game;

import javax.microedition.lcdui.Graphics;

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
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.setFont(GameCanvas.getFont());
    }
}
