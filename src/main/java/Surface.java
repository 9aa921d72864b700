/**
 * One step of a plan or state chain.
 */
public final class Surface {
    /**
     * kind picks the step's handler, nextIndex the index of the step to run after it (-1 ends the
     * chain), and args the values its maker packs for the handler.
     */
    public short kind;
    public short nextIndex;
    public int[] args;
}
