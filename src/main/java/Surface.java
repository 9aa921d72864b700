/**
 * One step of a plan or state chain.
 */
public final class Surface {
    /**
     * width is the step's kind, nextIndex the index of the step to run after it (-1 ends the
     * chain), and args the values its maker packs for the handler.
     */
    public short width;
    public short nextIndex;
    public int[] args;
}
