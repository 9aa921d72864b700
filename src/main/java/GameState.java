import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Save data; write/read and writeExtended/readExtended are two record layouts, and each pair has
 * to keep exactly the same field order.
 */
public class GameState {

    public short unlockedLevel;
    public short currentLevel;
    public short[] items;
    public int[] counters;
    public int score;
    public int lives;
    public short health;
    public short energy;
    public int coins;
    public short posX;
    public short posY;
    public byte facing;
    public byte chapter;
    public byte stage;
    public short checkpoint;
    public int bonusA;
    public int bonusB;
    public int bonusC;

    public GameState() {
        // Starts with one counter set to Weapon.DEFAULT_ID.
        items = new short[BattleScene.getStatCount()];
        counters = new int[1];
        counters[0] = Weapon.DEFAULT_ID;
    }

    public GameState(GameState other) {
        copyFrom(other);
    }

    public void copyFrom(GameState other) {
        unlockedLevel = other.unlockedLevel;
        currentLevel = other.currentLevel;
        // Arrays are shared rather than copied, so a change to items or counters shows up in both
        // objects.
        items = other.items;
        counters = other.counters;
        score = other.score;
        lives = other.lives;
        health = other.health;
        energy = other.energy;
        coins = other.coins;
        posX = other.posX;
        posY = other.posY;
        facing = other.facing;
        chapter = other.chapter;
        stage = other.stage;
        checkpoint = other.checkpoint;
        bonusA = other.bonusA;
        bonusB = other.bonusB;
        bonusC = other.bonusC;
    }

    /**
     * True only when both the chapter and the stage are above zero.
     */
    public boolean isActive() {
        if (chapter > 0 && stage > 0) {
            return true;
        }
        return false;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeShort(unlockedLevel);
        out.writeShort(currentLevel);

        int saveableCount = items.length;
        // A length prefix is written before each array so read can size it; an empty array writes
        // 0 and nothing more.
        out.writeInt(saveableCount);

        for (int i = 0; i < saveableCount; i++) {
            out.writeShort(items[i]);
        }

        int scoreCount = counters.length;
        out.writeInt(scoreCount);

        for (int i = 0; i < scoreCount; i++) {
            out.writeInt(counters[i]);
        }

        out.writeInt(score);
        out.writeInt(lives);
        out.writeShort(health);
        out.writeShort(energy);
        out.writeInt(coins);
        out.writeShort(posX);
        out.writeShort(posY);
        out.writeByte(facing);
        out.writeByte(chapter);
        out.writeByte(stage);
        // The bonus fields are not in this layout, so read leaves them unchanged.
        out.writeShort(checkpoint);
    }

    public void read(DataInputStream in) throws IOException {
        unlockedLevel = in.readShort();
        currentLevel = in.readShort();

        int saveableCount = in.readInt();
        items = new short[saveableCount];

        for (int i = 0; i < saveableCount; i++) {
            items[i] = in.readShort();
        }

        int scoreCount = in.readInt();
        counters = new int[scoreCount];

        for (int i = 0; i < scoreCount; i++) {
            counters[i] = in.readInt();
        }

        score = in.readInt();
        lives = in.readInt();
        health = in.readShort();
        energy = in.readShort();
        coins = in.readInt();
        posX = in.readShort();
        posY = in.readShort();
        facing = in.readByte();
        chapter = in.readByte();
        stage = in.readByte();
        checkpoint = in.readShort();
    }

    public void writeExtended(DataOutputStream out) throws IOException {
        out.writeShort(unlockedLevel);
        out.writeShort(currentLevel);

        int saveableCount = items.length;
        out.writeInt(saveableCount);
        for (int i = 0; i < saveableCount; i++) {
            out.writeShort(items[i]);
        }

        int scoreCount = counters.length;
        out.writeInt(scoreCount);
        for (int i = 0; i < scoreCount; i++) {
            out.writeInt(counters[i]);
        }

        out.writeInt(score);
        out.writeInt(lives);
        out.writeShort(health);
        out.writeShort(energy);
        out.writeInt(coins);
        // This layout leaves out the position, facing, chapter, stage and checkpoint, and adds
        // the three bonus values.
        out.writeInt(bonusA);
        out.writeInt(bonusB);
        out.writeInt(bonusC);
    }

    public void readExtended(DataInputStream in) throws IOException {
        unlockedLevel = in.readShort();
        currentLevel = in.readShort();

        int saveableCount = in.readInt();
        items = new short[saveableCount];

        for (int i = 0; i < saveableCount; i++) {
            items[i] = in.readShort();
        }

        int scoreCount = in.readInt();
        counters = new int[scoreCount];

        for (int i = 0; i < scoreCount; i++) {
            counters[i] = in.readInt();
        }

        score = in.readInt();
        lives = in.readInt();
        health = in.readShort();
        energy = in.readShort();
        coins = in.readInt();
        bonusA = in.readInt();
        bonusB = in.readInt();
        bonusC = in.readInt();
    }
}
