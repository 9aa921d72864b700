/*
 * Loads an id and a list of value and weight pairs from a stream, then picks an index at random in
 * proportion to the weights.
 */
import java.io.DataInputStream;
import java.io.IOException;
import app.game.Utils;

public class WeightedTable {

    public int id;
    public short size;
    public int[] values;
    public short[] weights;

    public void read(DataInputStream in) throws IOException {
        id = in.readInt();
        size = in.readShort();
        values = new int[size];
        weights = new short[size];

        for (int i = 0; i < size; i++) {
            values[i] = in.readInt();
            weights[i] = in.readShort();
        }
    }

    /**
     * Takes rand from Utils.randomBetween(1, 101) and returns the first index whose running weight
     * sum reaches it. Weights {30, 70} give index 0 for rand 30 and index 1 for rand 31. A size of
     * 0, or weights summing below rand, return -1, which isValidIndex rejects.
     */
    public int pickWeightedIndex() {
        int choice = -1;

        if (size > 0) {
            int rand = Utils.randomBetween(1, 101);

            int accum = 0;
            for (int i = 0; i < size; i++) {
                accum += weights[i];
                if (rand <= accum) {
                    return i;
                }
            }
        }
        return choice;
    }

    public boolean isValidIndex(int idx) {
        if (idx < 0 || idx >= size) {
            return false;
        }
        return true;
    }

    public int getValue(int idx) {
        return values[idx];
    }
}
