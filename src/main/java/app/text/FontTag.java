package app.text;

/**
 * Changes the draw style of the text that follows: 0 plain, 1 shadow, 2 outline.
 */
public class FontTag extends Tag
{
    private byte drawStyle;

    public FontTag(String params, byte drawStyle)
    {
        super(params, (byte) 2);
        // TagParser passes any one digit, 0 to 9, unchecked.
        this.drawStyle = drawStyle;
    }

    public byte getDrawStyle() { return drawStyle; }
}
