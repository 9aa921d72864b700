import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.game.Utils;

/**
 * The game's progress: the saved state of each stage, the stages recorded through a portal, and
 * the settings. It starts empty; save() writes it as record store "save": vibrationOn (boolean),
 * maxHp (short), the recorded count (int) and keys (int each), the stage count (int) and, for
 * each stage, its key (int) and its GameState in the extended layout. Keys are
 * GameController.packPair(chapter, stage). load() reads it back at start-up.
 */
public class SaveData {
    private static SaveData instance;

    /**
     * Vibration is on until a loaded save says otherwise.
     */
    public boolean vibrationOn = true;
    /** The max HP a video stage starts with. */
    public short maxHp;
    private Hashtable stageStates = new Hashtable();
    private Vector recorded = new Vector();

    public static SaveData getInstance() {
        if (instance == null) {
            instance = new SaveData();
        }
        return instance;
    }

    /** The stage's state, a fresh one the first time; callers fill it in before save(). */
    public GameState getStageState(final int chapter, final int stage) {
        // Integer keys compare by value, so a new key finds an earlier entry.
        final Integer key = new Integer(GameController.packPair(chapter, stage));
        GameState state = (GameState)this.stageStates.get(key);
        if (state == null) {
            state = new GameState();
            // Stored at once, so save() writes it even if it is never filled in.
            this.stageStates.put(key, state);
        }
        return state;
    }

    public boolean isRecorded(final int chapter, final int stage) {
        return this.recorded.contains(new Integer(GameController.packPair(chapter, stage)));
    }

    public void record(final int chapter, final int stage) {
        // Adds even when already present; duplicates are written and read back as they are.
        this.recorded.addElement(new Integer(GameController.packPair(chapter, stage)));
    }

    /** Reads record store "save"; an empty store leaves the defaults. */
    public void load() {
        final byte[] record = Utils.loadRecord("save");
        // Null means no store yet: the first start keeps the defaults.
        if (record == null) {
            return;
        }
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            this.vibrationOn = in.readBoolean();
            this.maxHp = in.readShort();
            // An IOException part-way keeps what was read up to that point.
            this.recorded.removeAllElements();
            final int recordedCount = in.readInt();
            for (int i = 0; i < recordedCount; ++i) {
                this.recorded.addElement(new Integer(in.readInt()));
            }
            this.stageStates.clear();
            final int stageCount = in.readInt();
            for (int i = 0; i < stageCount; ++i) {
                final Integer key = new Integer(in.readInt());
                final GameState state = new GameState();
                state.readExtended(in);
                this.stageStates.put(key, state);
            }
        }
        catch (final IOException ex) {
            Utils.logException(ex);
        }
    }

    public void save() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(this.vibrationOn);
            out.writeShort(this.maxHp);
            out.writeInt(this.recorded.size());
            for (int i = 0; i < this.recorded.size(); ++i) {
                out.writeInt(((Integer)this.recorded.elementAt(i)).intValue());
            }
            // The count comes before the entries. Hashtable order is arbitrary, and load() does
            // not depend on it.
            out.writeInt(this.stageStates.size());
            for (final Enumeration keys = this.stageStates.keys(); keys.hasMoreElements();) {
                final Integer key = (Integer)keys.nextElement();
                out.writeInt(key.intValue());
                ((GameState)this.stageStates.get(key)).writeExtended(out);
            }
            Utils.saveRecord("save", bytes.toByteArray());
        }
        catch (final IOException ex) {
            Utils.logException(ex);
        }
    }
}
