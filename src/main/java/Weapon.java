import java.io.DataInputStream;
import java.io.IOException;

/**
 * One record of the weapons table. A weapon is both the shot pattern a ProjectileTimer fires
 * (shot count, angles, trajectory) and, looked up again by kindId, the unit type that
 * UnitMoveAction builds each shot from (shot image, start cell, move frames).
 *
 * Stream format, in this order: int id; short kindId; byte shapeType (1 line, 2 arc); short speed;
 * short accel; short baseDamage; short baseBudget; short shotCount, then that many short
 * shotOffsets (angles in degrees); short radius (below zero: no range limit); short hitAmount;
 * byte lockMode; byte canAttack; byte unitKind; short count, then that many long timeline
 * entries; short shotImage (the one-based shot image, 0 for none); short startPos; short count,
 * then that many short moveSprites.
 */
public class Weapon {
    /** The empty hand: a bare weapon that is never looked up and never fires. */
    public static final int NONE = 0;
    public static final int DEFAULT_ID = 1;
    public static final int AXE_ID = 2;
    public static final int SPEAR_ID = 3;
    public static final int DAGGER_ID = 4;
    /** Timeline entry that stands for "no time set". */
    public static final long NO_ITEM = -1L;

    public int id;
    public short kindId;
    public byte shapeType;
    public short speed;
    public short accel;
    public short baseDamage;
    public short baseBudget;
    public short shotCount;
    public short[] shotOffsets;
    public short radius;
    public short hitAmount;
    public byte lockMode;
    public byte canAttack;
    public byte unitKind;
    public long[] timeline;
    public short shotImage;
    public short startPos;
    public short[] moveSprites;

    /**
     * The read order is the stream format, so moving any read shifts every field after it. If the
     * stream ends early, an EOFException leaves the weapon partly filled.
     */
    public void read(DataInputStream in) throws IOException {
        id = in.readInt();
        kindId = in.readShort();
        shapeType = in.readByte();
        speed = in.readShort();
        accel = in.readShort();
        baseDamage = in.readShort();
        baseBudget = in.readShort();
        shotCount = in.readShort();
        // shotOffsets.length always equals shotCount as read. A negative count throws
        // NegativeArraySizeException.
        shotOffsets = new short[shotCount];
        for (int i = 0; i < shotCount; i++) {
            shotOffsets[i] = in.readShort();
        }
        radius = in.readShort();
        hitAmount = in.readShort();
        lockMode = in.readByte();
        canAttack = in.readByte();
        unitKind = in.readByte();
        // count is reused for the timeline and then for the move sprites; each count is read just
        // before its entries.
        short count = in.readShort();
        timeline = new long[count];
        for (int i = 0; i < count; i++) {
            timeline[i] = in.readLong();
        }
        shotImage = in.readShort();
        startPos = in.readShort();
        count = in.readShort();
        moveSprites = new short[count];
        for (int i = 0; i < count; i++) {
            moveSprites[i] = in.readShort();
        }
    }
}
