/*
 * Measures a block of text lines in a given style so they can be aligned and drawn. setLines runs
 * measureText on each line, keeping every line's width and height, the widest width, and a total
 * height that adds the style's line spacing between lines. The getters then hand those numbers to
 * drawing and scrolling code.
 */
package app.text;

import app.game.Size;

import javax.microedition.lcdui.Font;

public class TextLayout
{
    private TextStyle style;
    private String[] lines;
    private int[] lineWidths;
    private int[] lineHeights;
    private int totalHeight;
    private int maxLineWidth;
    private int lineCount;

    public TextLayout(TextStyle style) { this.style = style; }

    public void setLines(String[] lines)
    {
        lineCount = lines.length;
        this.lines = lines;
        lineWidths = new int[lineCount];
        lineHeights = new int[lineCount];
        totalHeight = 0;
        maxLineWidth = 0;
        for (int i = 0; i < lineCount; i++)
        {
            Size lineSize = measure(this.lines[i]);
            lineWidths[i] = lineSize.width;
            lineHeights[i] = lineSize.height;
            if (lineSize.width > maxLineWidth)
                maxLineWidth = lineSize.width;
            totalHeight += lineSize.height;
        }
        int lineSpacing = style.getLineSpacing();
        // Spacing goes only between lines: 3 lines of height 12 with spacing 2 total 40. An empty
        // array gives minus one spacing.
        totalHeight += (lineCount - 1) * lineSpacing;
    }

    private Size measure(String str)
    {
        TagParser parser = style.getParser();
        Font font = style.getFont();
        int letterSpacing = style.getLetterSpacing();
        return measureText(str, font, letterSpacing, parser);
    }

    public static Size measureText(
        String str, Font font, int letterSpacing, TagParser parser)
    {
        int len = str.length();
        int width = 0;
        int height = font.getHeight();
        int idx = 0;
        int advance;
        int skip;
        char c;
        Tag tag;
        int tagHeight;
        while (idx < len)
        {
            advance = 0;
            skip = 0;

            c = str.charAt(idx);
            tag = null;
            // A backslash starts a tag only when a parser is set and parse returns one; otherwise
            // the backslash is measured as an ordinary character.
            if (parser != null && c == '\\')
                tag = parser.parse(str, idx + 1);

            if (tag != null)
            {
                tagHeight = height;
                switch (tag.getType())
                {
                case 3: // sprite cell
                    SpriteTag spriteTag = (SpriteTag) tag;
                    advance = spriteTag.getWidth();
                    tagHeight = spriteTag.getHeight();
                    break;
                case 4: // image
                    ImageTag imageTag = (ImageTag) tag;
                    advance = imageTag.getWidth();
                    tagHeight = imageTag.getHeight();
                    break;
                }
                // The line grows to the tallest sprite or image tag and never drops below the font
                // height.
                if (tagHeight > height)
                    height = tagHeight;
                skip = tag.getLength();
            }
            else
            {
                advance = font.charWidth(c);
            }

            // The tag's length plus the increment below skips the backslash and the tag text. Tags
            // with no width, such as colour or font tags, still add one letter spacing, which
            // matches how TextPainter advances.
            idx += skip;
            width += advance + letterSpacing;
            idx++;
        }
        // This removes the spacing after the last character; an empty string yields a width of
        // minus the spacing.
        width -= letterSpacing;
        return new Size(width, height);
    }

    public Size getSize() { return new Size(maxLineWidth, totalHeight); }
    public int getTotalHeight() { return totalHeight; }
    public int getLineWidth(int index) { return lineWidths[index]; }
    public int getLineHeight(int index) { return lineHeights[index]; }
    public String getLine(int index) { return lines[index]; }
    public int getLineCount() { return lineCount; }
    public TextStyle getStyle() { return style; }
}
