/**
 * A fixed number of Surface records with a cursor and a phase: phase 0 means the current record is
 * still to be dispatched, phase 1 that it is polled until done. Each record's nextIndex holds the
 * index to jump to next. finish parks the cursor in phase 2, where callers neither dispatch nor
 * poll, until the next jumpTo.
 */
public class CommandArray {
    private Surface[] records;
    private int index;
    private byte phase;

    public CommandArray(int capacity) {
        this.records = new Surface[capacity];
    }

    /**
     * position must lie in 0..capacity-1; slots never put stay null.
     */
    public void put(int position, Surface record) {
        this.records[position] = record;
    }

    public Surface get(int position) {
        return this.records[position];
    }

    public Surface current() {
        return this.records[this.index];
    }

    public byte getPhase() {
        return this.phase;
    }

    /**
     * Only moves phase 0 to 1; jumpTo is the only way back to 0.
     */
    public void nextPhase() {
        this.phase = 1;
    }

    public void jumpTo(int position) {
        this.index = position;
        this.phase = 0;
    }

    public int size() {
        return this.records.length;
    }

    /**
     * The index is kept, so current() still returns the last record while in phase 2.
     */
    public void finish() {
        this.phase = 2;
    }
}
