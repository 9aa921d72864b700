package app.progress;

import app.game.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

/**
 * A band of colours, one per row or column, e.g. a sky that fades downward. An opaque band is
 * drawn with plain fills; otherwise each colour is drawn with its own alpha, from the ramp set by
 * setAlphaRange.
 */
public class ColorGradient
{
    private int[] colors;
    private int[] alphas;
    private boolean opaque;

    public ColorGradient(int length, boolean opaque)
    {
        colors = new int[length];
        alphas = new int[length];
        this.opaque = opaque;
    }

    public int getLength() { return colors.length; }
    public int getColor(int index) { return colors[index]; }

    public void setColors(int from, int to)
    {
        // An empty band gives setRange(0, -1), whose loop does nothing.
        setRange(0, colors.length - 1, from, to);
    }

    /**
     * Fades the colours first..last (both included) from one colour to the other, channel by
     * channel.
     */
    public void setRange(int first, int last, int from, int to)
    {
        // first equal to last gives steps 0, which ramp answers without dividing.
        int steps = last - first;
        for (int i = first; i <= last; i++)
            colors[i] = ColorUtil.rgb(
                ramp(ColorUtil.red(from), ColorUtil.red(to), i - first, steps),
                ramp(ColorUtil.green(from), ColorUtil.green(to), i - first, steps),
                ramp(ColorUtil.blue(from), ColorUtil.blue(to), i - first, steps));
    }

    /**
     * Fades the alpha along the whole band, e.g. from 127 at the first colour to 0 at the last.
     */
    public void setAlphaRange(int fromAlpha, int toAlpha)
    {
        for (int i = 0; i < alphas.length; i++)
            alphas[i] = ramp(fromAlpha, toAlpha, i, alphas.length - 1);
    }

    private static int ramp(int from, int to, int step, int steps)
    {
        // A range of one colour has nowhere to fade, so it keeps the first value.
        if (steps == 0)
            return from;
        // Multiplying before dividing keeps precision: 0 to 255 over 4 steps gives 63 at step 1,
        // the division truncating.
        return from + (to - from) * step / steps;
    }

    /**
     * One row per colour, each width long, from y down; flip puts the last colour on top.
     */
    public void draw(Graphics g, int x, int y, int width, boolean flip)
    {
        // dir 1: every colour is a row one pixel tall.
        draw(g, x, y, colors.length, width, 1, flip);
    }

    /**
     * One column per colour, each height long, from x rightward; flip puts the last colour on the
     * left.
     */
    public void paintVertical(Graphics g, int x, int y, int height, boolean flip)
    {
        draw(g, x, y, colors.length, height, 0, flip);
    }

    /**
     * Draws the first count colours one pixel apart along x (dir 0) or y (dir 1), each thickness
     * long across; flip runs them from the far end back.
     */
    public void draw(Graphics g, int x, int y, int count, int thickness, int dir,
        boolean flip)
    {
        int index;
        int cx;
        int cy;
        int cw;
        int ch;
        // count must not exceed the band length; indexes run up to count - 1.
        for (int i = 0; i < count; i++)
        {
            // flip changes only which colour lands where; drawing still runs from x or y onward.
            index = flip ? count - 1 - i : i;
            // Any dir other than 0 lays the colours out along y.
            if (dir == 0)
            {
                cx = x + i;
                cy = y;
                cw = 1;
                ch = thickness;
            }
            else
            {
                cx = x;
                cy = y + i;
                cw = thickness;
                ch = 1;
            }
            if (opaque)
            {
                g.setColor(colors[index]);
                g.fillRect(cx, cy, cw, ch);
            }
            else
            {
                // Alphas stay 0 until setAlphaRange is called.
                GraphicsUtil.fillAlpha(g, cx, cy, cw, ch,
                    ColorUtil.combine(alphas[index], colors[index]));
            }
        }
    }
}
