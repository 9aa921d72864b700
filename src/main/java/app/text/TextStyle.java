package app.text;

import javax.microedition.lcdui.Font;

/**
 * The font and spacing of a text, and the parser for its inline tags (null for plain text).
 */
public class TextStyle
{
    private Font font;
    /**
     * Extra width between characters, passed to TextLayout.measureText.
     */
    private int letterSpacing;
    private int lineSpacing;
    /**
     * Null makes FrameList.wrap treat every backslash as a plain character.
     */
    private TagParser parser;

    public TextStyle(Font font, int letterSpacing, int lineSpacing, TagParser parser)
    {
        this.font = font;
        this.letterSpacing = letterSpacing;
        this.lineSpacing = lineSpacing;
        this.parser = parser;
    }

    public Font getFont() { return font; }
    public int getLetterSpacing() { return letterSpacing; }
    public int getLineSpacing() { return lineSpacing; }
    public TagParser getParser() { return parser; }
}
