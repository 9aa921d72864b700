package ui.widgets;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.game.GraphicsUtil;

/**
 * Draws one line of text while its TextLayout shows, in the text style set in GraphicsUtil
 * (setOutlineMode, setTextColor, setOutlineColor).
 */
public class TextRenderer
{
    private final TextLayout layout;
    private String text;
    private Font font;

    public TextRenderer(final TextLayout layout)
    {
        this.layout = layout;
    }

    public void setText(final String text, final Font font)
    {
        this.text = text;
        this.font = font;
    }

    public void paint(final Graphics g, final int x, final int y, final int anchor)
    {
        // While hidden nothing is drawn and the font on g is left unchanged.
        if (!layout.isVisible())
            return;
        // The font stays set on g after painting; setText must have been called before the layout
        // shows.
        g.setFont(font);
        GraphicsUtil.drawText(g, text, x, y, anchor);
    }
}
