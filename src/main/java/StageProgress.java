import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.game.Utils;

/**
 * The bought chapters and the "contract" save slots. It starts with nothing bought and empty
 * slots; save() writes it as record store "progress": the three bought flags (boolean each), then
 * each slot's GameState in the base layout. load() reads it back at start-up. A chapter is bought
 * only through the billing answer (StageShopScreen.handleEnableLevel), and is saved at once.
 */
public class StageProgress {
    /** Chapters 1 to 3 can be bought. */
    private static final int CHAPTER_COUNT = 3;
    private static final int SLOT_COUNT = 3;
    private static StageProgress instance;

    /**
     * Index is the chapter minus one, so chapter 1 is purchased[0].
     */
    private boolean[] purchased = new boolean[CHAPTER_COUNT];
    private GameState[] missions = new GameState[SLOT_COUNT];

    /**
     * Every slot holds a GameState from the start, so load() can read into each slot and save()
     * can write each one without a null check.
     */
    private StageProgress() {
        for (int i = 0; i < SLOT_COUNT; ++i) {
            this.missions[i] = new GameState();
        }
    }

    public static StageProgress getInstance() {
        if (instance == null) {
            instance = new StageProgress();
        }
        return instance;
    }

    /**
     * The chapter is one-based, from 1 to 3; 0 or a value above 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean isPurchased(final int chapter) {
        return this.purchased[chapter - 1];
    }

    /**
     * All chapters are marked bought and then saved in one write.
     */
    public void unlockAll() {
        for (int i = 0; i < CHAPTER_COUNT; ++i) {
            this.purchased[i] = true;
        }
        this.save();
    }

    public void unlockStage(final int chapter) {
        this.purchased[chapter - 1] = true;
        this.save();
    }

    /** The number of save slots. */
    public int getSlotCount() {
        return SLOT_COUNT;
    }

    /**
     * The slot is zero-based, from 0 to getSlotCount() - 1. The stored object is returned, so
     * changes to it are saved by the next save().
     */
    public GameState getMission(final int slot) {
        return this.missions[slot];
    }

    /** Reads record store "progress"; an empty store leaves nothing bought and empty slots. */
    public void load() {
        final byte[] record = Utils.loadRecord("progress");
        if (record == null) {
            return;
        }
        // The read order must match save(). If a read fails partway, the fields already read keep
        // their new values and the rest keep their old ones.
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            for (int i = 0; i < CHAPTER_COUNT; ++i) {
                this.purchased[i] = in.readBoolean();
            }
            for (int i = 0; i < SLOT_COUNT; ++i) {
                this.missions[i].read(in);
            }
        }
        catch (final IOException ex) {
            Utils.logException(ex);
        }
    }

    /**
     * The whole state is rewritten on every call. The write order must match load(), and a failure
     * is only logged.
     */
    public void save() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < CHAPTER_COUNT; ++i) {
                out.writeBoolean(this.purchased[i]);
            }
            for (int i = 0; i < SLOT_COUNT; ++i) {
                this.missions[i].write(out);
            }
            Utils.saveRecord("progress", bytes.toByteArray());
        }
        catch (final IOException ex) {
            Utils.logException(ex);
        }
    }
}
