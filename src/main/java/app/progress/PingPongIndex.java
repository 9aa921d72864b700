package app.progress;

/**
 * Returns the values back and forth, e.g. {a,b,c} gives a,b,c,b,a,b. Values must not be empty.
 */
public class PingPongIndex
{
    private int[] values;
    private int index = -1;
    private int step = 1;

    public PingPongIndex() {}
    public PingPongIndex(int[] values) { setValues(values); }

    public void setValues(int[] values) { this.values = values; }

    public int next()
    {
        index += step;
        // Going off either end turns the step around onto the value next to the end, so the end
        // is returned once; a single value is returned every time.
        if (index > values.length - 1)
        {
            index = Math.max(values.length - 2, 0);
            step = -step;
        }
        else if (index < 0)
        {
            index = Math.min(1, values.length - 1);
            step = -step;
        }
        return values[index];
    }
}
