/*
 * Reads a list of target entities and one action id from a stream, then has each target the game
 * controller finds perform that action, reporting whether any of them did.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class ActionSequence {
    public short count;
    public short[] targetTypes;
    public short[] targetObjectIds;
    public short actionId;

    /**
     * The data holds a count, then that many entity type and id pairs, then the action id.
     */
    public void read(DataInputStream stream) throws IOException {
        this.count = stream.readShort();
        this.targetTypes = new short[this.count];
        this.targetObjectIds = new short[this.count];

        for(int i = 0; i < this.count; ++i) {
            this.targetTypes[i] = stream.readShort();
            this.targetObjectIds[i] = stream.readShort();
        }

        this.actionId = stream.readShort();
    }

    public boolean evaluate() {
        boolean triggered = false;

        for(int i = 0; i < this.count; ++i) {
            // Targets the controller cannot find are skipped, and |= keeps asking every remaining
            // target even after one has returned true.
            Walker walker = GameController.getInstance().findEntity((byte)this.targetTypes[i], this.targetObjectIds[i]);
            if (walker != null) {
                triggered |= walker.triggerAction(this.actionId);
            }
        }

        return triggered;
    }
}
