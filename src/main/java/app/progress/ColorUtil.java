/*
 * Packs and unpacks 32-bit ARGB colours with shifts and 0xff masks, alpha in the top byte and blue
 * in the lowest; the unsigned shift stops alpha from sign-extending.
 */
package app.progress;

public final class ColorUtil
{
    private ColorUtil() {}

    public static int red(int argb)
    {
        return (argb >>> 16) & 0xff;
    }
    public static int green(int argb)
    {
        return (argb >>> 8) & 0xff;
    }
    public static int blue(int argb)
    {
        return argb & 0xff;
    }
    public static int alpha(int argb)
    {
        return (argb >>> 24) & 0xff;
    }

    /**
     * Only the low 24 bits of rgb are kept, so any alpha already in it is replaced by a.
     */
    public static int combine(int a, int rgb)
    {
        return (a << 24) | (rgb & 0xffffff);
    }

    public static int rgb(int r, int g, int b)
    {
        return (r << 16) | (g << 8) | b;
    }

    public static int argb(int r, int g, int b, int a)
    {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Integer division truncates: 50 percent gives 12750 / 100 = 127.
     */
    public static int percentToAlpha(int pc)
    {
        return 255 * pc / 100;
    }
}
