/**
 * The spacing and the two offset pairs PathPlanner.planRoute passes to ExtNodeFactory's node,
 * delay and fixed steps. Nothing sets them yet, so they are 0.
 */
public class StatConfig {
    /**
     * These are plain public fields, and nothing here limits their range or sign.
     */
    public short spacing;
    public short offsetA;
    public short offsetB;
    public short offsetC;
    public short offsetD;
}
