/**
 * Pixel buffer with its dimensions.
 */
public final class Surface {
    /**
     * Public fields hold the dimensions of the pixel array beside them.
     */
    public short width;
    public short height;
    public int[] args;
}
