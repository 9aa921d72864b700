/**
 * Owner of the script steps of the band 201-300 (PathPlanner.advanceStep): it builds them and
 * runs them, enqueueNode once when a step begins and processNode each tick until it returns true.
 * Step kinds: 201 node, 202 delay, 203 fixed, 204 idle. Only the delay takes time (its first
 * value in ticks); the others are done at once. The route's start and end points and the stats
 * are not set by anything yet, so they are 0.
 */
public class ExtNodeFactory {
    public StatConfig stats = new StatConfig();
    private short startX;
    private short startY;
    private short endX;
    private short endY;
    private int delay;

    public short getStartX() {
        return startX;
    }

    public short getStartY() {
        return startY;
    }

    public short getEndX() {
        return endX;
    }

    public short getEndY() {
        return endY;
    }

    public Surface newNodeSurface(short x, short y, short spacing, int width, int height, boolean flag) {
        Surface step = new Surface();
        step.kind = 201;
        // The flag is stored as 1 or 0 to fit the int array; the order is x, y, spacing, width,
        // height, flag.
        step.args = new int[] { x, y, spacing, width, height, flag ? 1 : 0 };
        return step;
    }

    public Surface newDelaySurface(int ticks, short spacing, int offset) {
        Surface step = new Surface();
        step.kind = 202;
        step.args = new int[] { ticks, spacing, offset };
        return step;
    }

    public Surface newFixedSurface(short target, short offsetA, short offsetB) {
        Surface step = new Surface();
        step.kind = 203;
        step.args = new int[] { target, offsetA, offsetB };
        return step;
    }

    public Surface newIdleSurface() {
        Surface step = new Surface();
        step.kind = 204;
        return step;
    }

    public void enqueueNode(Surface step) {
        if (step.kind == 202) {
            // There is one delay field: enqueuing another delay restarts the count, so only one
            // delay step can run at a time.
            delay = step.args[0];
        }
    }

    public boolean processNode(Surface step) {
        // With args[0] = 3 this returns false on three ticks and true on the fourth; 0 or a
        // negative count finishes on the first tick.
        if (step.kind == 202 && delay > 0) {
            delay--;
            return false;
        }
        return true;
    }
}
