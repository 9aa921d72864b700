package app.text;

/**
 * Changes the colour of the text that follows; target 0 is the foreground, 1 the background of
 * the shadow and outline styles.
 */
public class ColorTag extends Tag
{
    private int color;
    private int target;

    public ColorTag(String params, int color, int target)
    {
        // Type 1 marks colour tags; FontTag uses 2 and SpriteTag 3.
        super(params, (byte) 1);
        this.color = color;
        this.target = target;
    }

    public int getColor() { return color; }
    public int getTarget() { return target; }
}
