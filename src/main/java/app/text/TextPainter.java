/*
 * Draws a TextLayout aligned to an anchor point, in plain, shadowed or outlined style. Foreground,
 * background and draw style are copied into locals at the start of each draw, so inline colour and
 * font tags change them only for the rest of that call, across later lines too, while the fields
 * keep their set values. Lines are stacked downward from a top found by Utils.alignY from the
 * layout's total height, and each is drawn with its bottom at that top plus its measured height.
 */
package app.text;

import app.game.GraphicsUtil;
import app.game.Sprite;
import app.game.TileSheet;
import app.game.Utils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPainter
{
    private int foreground;
    private int background;
    private byte drawStyle = 0;
    /**
     * Indexed by sprite and image tags, so these must be filled before drawing text that contains
     * such tags.
     */
    public TileSheet[] sprites;
    public Sprite[] images;

    public void setForeground(int color) { foreground = color; }
    public void setBackground(int color) { background = color; }
    public void setDrawStyle(byte drawStyle) { this.drawStyle = drawStyle; }

    /**
     * A style with a tag parser or letter spacing takes the per-character path so inline tags and
     * the spacing get handled; without either, whole lines are drawn at once.
     */
    public void drawLayout(
        Graphics g, TextLayout layout, int anchorX, int anchorY, int align)
    {
        if (layout.getStyle().getParser() != null || layout.getStyle().getLetterSpacing() != 0)
            paintChars(g, layout, anchorX, anchorY, align);
        else
            paintLines(g, layout, anchorX, anchorY, align);
    }

    private void paintLines(
        Graphics g, TextLayout layout, int anchorX, int anchorY, int align)
    {
        int fg = foreground;
        int bg = background;
        byte drawStyle = this.drawStyle;

        // This sets the colour on g itself, and it stays set after the call.
        g.setColor(fg);

        TextStyle style = layout.getStyle();
        Font font = style.getFont();
        int lineSpacing = style.getLineSpacing();
        String line;
        int x;
        int y;
        int width;
        int height;

        int lineCount = layout.getLineCount();
        int yOffset = Utils.alignY(
            anchorY, layout.getTotalHeight(), align, font);
        for (int i = 0; i < lineCount; i++)
        {
            line = layout.getLine(i);
            width = layout.getLineWidth(i);
            height = layout.getLineHeight(i);

            x = Utils.alignX(anchorX, width, align);
            // The next top is this bottom plus line spacing, which matches the total height
            // TextLayout computes.
            y = yOffset + height;
            switch (drawStyle)
            {
            case 0: // plain
                g.drawString(line, x, y, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 1: // shadow
                GraphicsUtil.drawStringShadow(g, line, x, y, fg, bg,
                    Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 2: // outline
                GraphicsUtil.drawStringOutline(g, line, x, y, fg, bg,
                    Graphics.BOTTOM | Graphics.LEFT);
            }
            yOffset = y + lineSpacing;
        }
    }

    private void paintChars(
        Graphics g, TextLayout layout, int anchorX, int anchorY, int align)
    {
        int fg = foreground;
        int bg = background;
        byte drawStyle = this.drawStyle;

        g.setColor(fg);

        TextStyle style = layout.getStyle();
        TagParser parser = style.getParser();
        Font font = style.getFont();
        int letterSpacing = style.getLetterSpacing();
        int lineSpacing = style.getLineSpacing();
        String line;
        int idx;
        char c;
        Tag tag;
        int y0;
        int x;
        int y;
        int width;
        int height;

        int lineCount = layout.getLineCount();
        int yOffset = Utils.alignY(
            anchorY, layout.getTotalHeight(), align, font);
        for (int i = 0; i < lineCount; i++)
        {
            line = layout.getLine(i);
            width = layout.getLineWidth(i);
            height = layout.getLineHeight(i);

            x = Utils.alignX(anchorX, width, align);
            y = yOffset + height;
            idx = 0;
            // Characters are walked exactly as in TextLayout.measureText, so the x positions add
            // up to the width used for alignment; a change to the advance rules in one needs the
            // same change in the other.
            while (idx < line.length())
            {
                c = line.charAt(idx);
                tag = null;
                if (parser != null && c == '\\')
                    tag = parser.parse(line, idx + 1);

                int advance = 0;
                int skip = 0;
                if (tag != null)
                {
                    switch (tag.getType())
                    {
                    case 1: // color
                        ColorTag colorTag = (ColorTag) tag;
                        int color = colorTag.getColor();
                        switch (colorTag.getTarget())
                        {
                        case 0: // foreground
                            // The new foreground goes to g at once; a background change below only
                            // affects later shadow or outline drawing.
                            fg = color;
                            g.setColor(fg);
                            break;
                        case 1: // background
                            bg = color;
                        }
                        break;
                    case 2: // font style
                        FontTag fontTag = (FontTag) tag;
                        // The draw style stays switched for the rest of this call, including later
                        // lines.
                        drawStyle = fontTag.getDrawStyle();
                        break;
                    case 3: // sprite cell
                        SpriteTag spriteTag = (SpriteTag) tag;
                        advance = spriteTag.getWidth();

                        int sheet = spriteTag.getSheetIndex();
                        int cell = spriteTag.getCellIndex();
                        // The tile is centred in its advance width, with its bottom on the line's
                        // bottom.
                        sprites[sheet].paintTile(
                            g, cell, 0, x + (advance >> 1), y,
                            Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 4: // image
                        ImageTag imgTag = (ImageTag) tag;
                        advance = imgTag.getWidth();
                        // The image top sits its box height above the line bottom, and both
                        // offsets are then subtracted; a 16-high box with y offset 2 at y 40 is
                        // drawn from 22.
                        int x0 = x - imgTag.getOffsetX();
                        y0 = y - imgTag.getHeight() - imgTag.getOffsetY();
                        int imageIndex = imgTag.getImageIndex();
                        Sprite sprite = images[imageIndex];
                        sprite.drawAt(g, x0, y0);
                        // nextStep is called after every draw, so once for each occurrence of the
                        // tag.
                        sprite.nextStep();
                        break;
                    default:
                        // unhandled types...
                    }
                    // Every tag, handled or not, is skipped by its length and takes no width
                    // beyond its own advance plus the letter spacing.
                    skip = tag.getLength();
                }
                else
                {
                    advance = font.charWidth(c);
                    switch (drawStyle)
                    {
                    case 0: // plain
                        g.drawChar(c, x, y, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 1: // shadow
                        GraphicsUtil.drawCharShadow(g, c, x, y, fg, bg,
                            Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 2: // outline
                        GraphicsUtil.drawCharOutline(g, c, x, y, fg, bg,
                            Graphics.BOTTOM | Graphics.LEFT);
                    }
                }

                idx += skip;
                x += advance + letterSpacing;
                idx++;
            }
            yOffset = y + lineSpacing;
        }
    }
}
