import java.io.DataInputStream;
import java.io.IOException;

/**
 * One record of the item table: what a Trap (a prop or pickup) gives when collected. typeId picks
 * the effect (Trap.trigger): 1 heals by getHealAmount, 2 and 9 add getSkillPoints, 3 raises the
 * HP cap by getAmount, 4 is worth getCoins, 6 gives the weapon getWeaponId, 7 and 8 start
 * the rapid or power mode (BattleScene.setActionMode), which reads the duration, multiplier,
 * speed bonus and per-weapon levels.
 *
 * Stream format, in this order: int id; short typeId; short imageId (one-based prop image);
 * short spriteFrame; short indexOffset; short healAmount; short skillPoints; short amount; short coins;
 * short weaponId; short duration; short multiplier; short speedBonus; short count, then that many
 * pairs of short weapon id and short level.
 */
public class ItemDef {
    public int id;
    public short typeId;
    public short imageId;
    public short spriteFrame;
    public short indexOffset;
    private short healAmount;
    private short skillPoints;
    private short amount;
    private short coins;
    private short weaponId;
    private short duration;
    private short multiplier;
    private short speedBonus;
    private short[] levelWeapons;
    private short[] levels;

    /**
     * Fields are read in a fixed order with no markers: one short too many or too few shifts every
     * later field and the records after it. A short stream throws EOFException.
     */
    public void read(DataInputStream in) throws IOException {
        id = in.readInt();
        typeId = in.readShort();
        imageId = in.readShort();
        spriteFrame = in.readShort();
        indexOffset = in.readShort();
        healAmount = in.readShort();
        skillPoints = in.readShort();
        amount = in.readShort();
        coins = in.readShort();
        weaponId = in.readShort();
        duration = in.readShort();
        multiplier = in.readShort();
        speedBonus = in.readShort();
        // A negative count makes the array allocation throw NegativeArraySizeException; 0 leaves
        // both arrays empty, so every weapon gets level 0.
        short count = in.readShort();
        levelWeapons = new short[count];
        levels = new short[count];
        // Pairs are interleaved, weapon id then level, and kept as two parallel arrays of the same
        // length.
        for (int i = 0; i < count; i++) {
            levelWeapons[i] = in.readShort();
            levels[i] = in.readShort();
        }
    }

    public int getHealAmount() {
        return healAmount;
    }

    public int getSkillPoints() {
        return skillPoints;
    }

    public int getAmount() {
        return amount;
    }

    public int getCoins() {
        return coins;
    }

    /** The weapon id a type 6 item gives. */
    public int getWeaponId() {
        return weaponId;
    }

    public int getDuration() {
        return duration;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public int getSpeedBonus() {
        return speedBonus;
    }

    /**
     * The power-mode level for a weapon id; a weapon the item does not list gets level 0.
     */
    public int getLevelFor(int weaponKindId) {
        for (int i = 0; i < levelWeapons.length; i++) {
            // If a weapon id is listed twice, the first pair wins.
            if (levelWeapons[i] == weaponKindId) {
                return levels[i];
            }
        }
        return 0;
    }
}
