/*
 * Holds the player's progress as public fields and moves it to and from binary streams. write and
 * read handle the full layout, which includes position, facing, chapter, stage and checkpoint.
 * writeExtended and readExtended skip those and carry the enemy and coin totals instead. Fields
 * carry no tags, so data must be read back by the reader that matches its writer, in the same
 * order. copyFrom and the copy constructor copy every field but share the two arrays.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameState {

    public short maxHp;
    public short hp;
    /**
     * Sized to BattleScene.getStatCount() by the default constructor. A read replaces it with an
     * array of whatever length the stream holds.
     */
    public short[] items;
    public int[] weapons;
    public int score;
    public int maxCombo;
    public short health;
    public short deaths;
    public int coins;
    public short posX;
    public short posY;
    public byte facing;
    public byte chapter;
    public byte stage;
    public short checkpoint;
    /**
     * These three totals are stored only by the extended layout.
     */
    public int enemyCount;
    public int enemyHpTotal;
    public int coinTotal;

    public GameState() {
        // Starts with one weapon, Weapon.DEFAULT_ID.
        items = new short[BattleScene.getStatCount()];
        weapons = new int[1];
        weapons[0] = Weapon.DEFAULT_ID;
    }

    /**
     * Shares items and weapons with other, just as copyFrom does.
     */
    public GameState(GameState other) {
        copyFrom(other);
    }

    public void copyFrom(GameState other) {
        maxHp = other.maxHp;
        hp = other.hp;
        // Arrays are shared rather than copied, so a change to items or weapons shows up in both
        // objects.
        items = other.items;
        weapons = other.weapons;
        score = other.score;
        maxCombo = other.maxCombo;
        health = other.health;
        deaths = other.deaths;
        coins = other.coins;
        posX = other.posX;
        posY = other.posY;
        facing = other.facing;
        chapter = other.chapter;
        stage = other.stage;
        checkpoint = other.checkpoint;
        enemyCount = other.enemyCount;
        enemyHpTotal = other.enemyHpTotal;
        coinTotal = other.coinTotal;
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

    /**
     * The fixed part takes 37 bytes, plus 2 per item and 4 per weapon. For example, 3 items and 1
     * weapon make 47 bytes.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeShort(maxHp);
        out.writeShort(hp);

        int itemCount = items.length;
        // The length prefix is what lets read size the array before filling it.
        out.writeInt(itemCount);

        for (int i = 0; i < itemCount; i++) {
            out.writeShort(items[i]);
        }

        int weaponCount = weapons.length;
        out.writeInt(weaponCount);

        for (int i = 0; i < weaponCount; i++) {
            out.writeInt(weapons[i]);
        }

        out.writeInt(score);
        out.writeInt(maxCombo);
        out.writeShort(health);
        out.writeShort(deaths);
        out.writeInt(coins);
        out.writeShort(posX);
        out.writeShort(posY);
        out.writeByte(facing);
        out.writeByte(chapter);
        out.writeByte(stage);
        out.writeShort(checkpoint);
    }

    public void read(DataInputStream in) throws IOException {
        maxHp = in.readShort();
        hp = in.readShort();

        int itemCount = in.readInt();
        // A negative count makes this allocation throw NegativeArraySizeException. A stream that
        // ends early throws EOFException from the reads.
        items = new short[itemCount];

        for (int i = 0; i < itemCount; i++) {
            items[i] = in.readShort();
        }

        int weaponCount = in.readInt();
        weapons = new int[weaponCount];

        for (int i = 0; i < weaponCount; i++) {
            weapons[i] = in.readInt();
        }

        // The reads after the arrays follow write's order field for field. Reordering either
        // method alone shifts every later value.
        score = in.readInt();
        maxCombo = in.readInt();
        health = in.readShort();
        deaths = in.readShort();
        coins = in.readInt();
        posX = in.readShort();
        posY = in.readShort();
        facing = in.readByte();
        chapter = in.readByte();
        stage = in.readByte();
        checkpoint = in.readShort();
    }

    /**
     * The fixed part here is 40 bytes, plus 2 per item and 4 per weapon.
     */
    public void writeExtended(DataOutputStream out) throws IOException {
        out.writeShort(maxHp);
        out.writeShort(hp);

        int itemCount = items.length;
        out.writeInt(itemCount);
        for (int i = 0; i < itemCount; i++) {
            out.writeShort(items[i]);
        }

        int weaponCount = weapons.length;
        out.writeInt(weaponCount);
        for (int i = 0; i < weaponCount; i++) {
            out.writeInt(weapons[i]);
        }

        out.writeInt(score);
        out.writeInt(maxCombo);
        out.writeShort(health);
        out.writeShort(deaths);
        out.writeInt(coins);
        // This layout leaves out the position, facing, chapter, stage and checkpoint, and adds
        // the three bonus values.
        out.writeInt(enemyCount);
        out.writeInt(enemyHpTotal);
        out.writeInt(coinTotal);
    }

    public void readExtended(DataInputStream in) throws IOException {
        maxHp = in.readShort();
        hp = in.readShort();

        int itemCount = in.readInt();
        items = new short[itemCount];

        for (int i = 0; i < itemCount; i++) {
            items[i] = in.readShort();
        }

        int weaponCount = in.readInt();
        weapons = new int[weaponCount];

        for (int i = 0; i < weaponCount; i++) {
            weapons[i] = in.readInt();
        }

        score = in.readInt();
        maxCombo = in.readInt();
        health = in.readShort();
        deaths = in.readShort();
        coins = in.readInt();
        // Position, facing, chapter, stage and checkpoint keep whatever values they held before
        // this call.
        enemyCount = in.readInt();
        enemyHpTotal = in.readInt();
        coinTotal = in.readInt();
    }
}
