/*
 * Fills a record of level and enemy settings by reading values from a DataInputStream in one fixed
 * order. Most fields are big-endian signed 16-bit values, and one array holds 32-bit ints. Three
 * length-prefixed arrays are read partway through, and some values are adjusted after they are
 * read.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class LevelDataReader {
    public short spriteId;
    public short flags;
    public short[] actionFrames;
    public short shootFrame;
    public short burstInterval;
    public short shotOffsetX;
    public short shotOffsetY;
    public short effectW;
    public short effectH;
    public short textureHeight;
    public short tileSize;
    public short startWaitTicks;
    public short moveSpeed;
    public short moveMinCount;
    public short count;
    public int[] phaseWeapons;

    public short moveMaxCount;
    public short stepCount;

    public short[] burstCounts;
    public short sweepSpeed;
    public short spawnPeriod;
    public short tileCount;
    public short lightCount;
    public short portalCount;
    public short mapLeft;
    public short mapTop;
    public short spawnX;
    public short spawnY;

    /**
     * The order of reads is the stream format, so moving any read shifts every later field. A
     * negative count at any of the three array prefixes makes the allocation throw. A short stream
     * throws EOFException, and the fields read before it are already overwritten.
     */
    public void load(final DataInputStream is) throws IOException {
        this.spriteId = is.readShort();
        this.flags = is.readShort();

        final short actionFrameCount = is.readShort();
        this.actionFrames = new short[actionFrameCount];
        for (int i = 0; i < actionFrameCount; i++) {
            // Frame numbers are one-based in the stream and become zero-based here, so a stored 1
            // becomes 0 and a stored 0 becomes -1.
            this.actionFrames[i] = (short) (is.readShort() - 1);
        }

        // The shoot frame is also one-based in the stream, so a stored 3 gives frame index 2.
        this.shootFrame = (short) (is.readShort() - 1);
        this.burstInterval = is.readShort();
        this.shotOffsetX = is.readShort();
        this.shotOffsetY = is.readShort();
        this.effectW = is.readShort();
        this.effectH = is.readShort();
        this.textureHeight = is.readShort();
        this.tileSize = is.readShort();
        this.startWaitTicks = is.readShort();
        this.moveSpeed = is.readShort();
        this.moveMinCount = is.readShort();

        // count is kept as the length of phaseWeapons, and each entry is a 4-byte int rather than
        // a short.
        this.count = is.readShort();
        this.phaseWeapons = new int[this.count];
        for (int i = 0; i < this.count; i++) {
            this.phaseWeapons[i] = is.readInt();
        }

        this.moveMaxCount = is.readShort();

        this.stepCount = is.readShort();
        this.burstCounts = new short[this.stepCount];
        for (int i = 0; i < this.stepCount; i++) {
            this.burstCounts[i] = is.readShort();
        }

        this.sweepSpeed = is.readShort();
        this.spawnPeriod = is.readShort();
        this.tileCount = is.readShort();

        this.lightCount = is.readShort();
        this.portalCount = is.readShort();

        // The stream holds spawnX, spawnY, mapLeft and mapTop in that order, which differs from
        // the order the fields are declared in.
        this.spawnX = is.readShort();
        this.spawnY = is.readShort();
        this.mapLeft = is.readShort();
        this.mapTop = is.readShort();

        // The raw values go through GameController with argument 8, and each result is cast back
        // to short, so bits above 16 are dropped.
        this.spawnX = (short) GameController.packPosition(this.spawnX, 8);
        this.spawnY = (short) GameController.packPosition(this.spawnY, 8);
        this.mapLeft = (short) GameController.packPair(this.mapLeft, 8);
        this.mapTop = (short) GameController.packPair(this.mapTop, 8);
    }
}
