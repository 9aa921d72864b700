package app.text;

/**
 * An inline tag that follows a backslash in a line of text. params is the tag's text after the
 * backslash, so its length is what the layout and the painter skip.
 */
public class Tag
{
    private String params;
    private byte type;

    public Tag(String params, byte type)
    {
        this.params = params;
        this.type = type;
    }

    public byte getType() { return type; }
    /**
     * Excludes the backslash; FrameList.wrap adds one for it when skipping a tag.
     */
    public int getLength() { return params.length(); }
}
