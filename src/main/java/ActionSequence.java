import java.io.DataInputStream;
import java.io.IOException;

public class ActionSequence {
    public short count;
    public short[] targetIds;
    public short[] targetValues;
    public short threshold;

    /**
     * The data holds a count, then that many id and value pairs, then the threshold.
     */
    public void read(DataInputStream stream) throws IOException {
        this.count = stream.readShort();
        this.targetIds = new short[this.count];
        this.targetValues = new short[this.count];

        for(int i = 0; i < this.count; ++i) {
            this.targetIds[i] = stream.readShort();
            this.targetValues[i] = stream.readShort();
        }

        this.threshold = stream.readShort();
    }

    /**
     * Triggers every matching entity it finds and returns true if any of them reported an action.
     * Missing entities are skipped.
     */
    public boolean evaluate() {
        boolean triggered = false;

        for(int i = 0; i < this.count; ++i) {
            Walker walker = GameController.getInstance().findEntity((byte)this.targetIds[i], this.targetValues[i]);
            if (walker != null) {
                triggered |= walker.triggerAction(this.threshold);
            }
        }

        return triggered;
    }
}
