/*
 * Keeps a fixed number of digit slots that spin through random values until they are revealed.
 * Each update call rerolls every unrevealed slot with Utils.randomBetween(0, 10). reveal fixes a
 * slot to the target's digit at the same index, and revealAll fixes every slot. isRolling stays
 * true while any slot is still unrevealed, and start sets all of them back to rolling.
 */
import app.game.Utils;

// 固定长度的数值缓冲: 先取由目标数得到的各位, 未填充的位置用随机数补齐
public class CountUpNumber {

    private int target;
    private int[] values;
    private boolean[] filled;
    private int size;
    private int[] targetDigits;

    public CountUpNumber(int size) {
        this.size = size;
        values = new int[size];
        filled = new boolean[size];
    }

    public void setTarget(int target) {
        this.target = target;
        // setTarget must run before reveal, which reads this table.
        targetDigits = Utils.toDigits(target);
    }

    public void start() {
        for (int buffer = 0; buffer < size; buffer++) {
            reset(buffer);
        }
    }

    public void reset(int buffer) {
        filled[buffer] = false;
    }

    public void revealAll() {
        for (int buffer = 0; buffer < size; buffer++) {
            reveal(buffer);
        }
    }

    // 取表中对应位置的值, 超出表长时为 0
    public void reveal(int buffer) {
        // An index outside 0 to size-1 already throws here. The check below only covers a digit
        // table shorter than size, and those slots show 0.
        filled[buffer] = true;
        if (buffer >= 0 && buffer < targetDigits.length) {
            values[buffer] = targetDigits[buffer];
        } else {
            values[buffer] = 0;
        }
    }

    public int[] getDigits() {
        return values;
    }

    /**
     * An instance built with size 0 reports false at once.
     */
    public boolean isRolling() {
        for (int buffer = 0; buffer < size; buffer++) {
            if (!filled[buffer]) {
                return true;
            }
        }
        return false;
    }

    public void update() {
        for (int buffer = 0; buffer < size; buffer++) {
            if (!filled[buffer]) {
                fillRandom(buffer);
            }
        }
    }

    private void fillRandom(int buffer) {
        values[buffer] = Utils.randomBetween(0, 10);
    }
}
