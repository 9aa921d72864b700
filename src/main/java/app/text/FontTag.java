package app.text;

/**
 * Changes the draw style of the text that follows: 0 plain, 1 shadow, 2 outline.
 */
public class FontTag extends Tag
{
    private byte align;

    public FontTag(String params, byte align)
    {
        super(params, (byte) 2);
        this.align = align;
    }

    public byte getAlign() { return align; }
}
