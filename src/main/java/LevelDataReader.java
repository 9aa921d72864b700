import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the level header in one fixed big-endian order. Moving or dropping any read shifts every
 * later field.
 */
public class LevelDataReader {
    public short version;
    public short flags;
    public short[] tileIndices;
    public short rootIndex;
    public short rootBone;
    public short unitCount;
    public short spriteCount;
    public short pageCount;
    public short textureWidth;
    public short textureHeight;
    public short tileSize;
    public short gridWidth;
    public short gridHeight;
    public short wallCount;
    public short count;
    public int[] offsets;

    public short edgeCount;
    public short stepCount;

    public short[] stepData;
    public short lineCount;
    public short colorIndex;
    public short tileCount;
    public short lightCount;
    public short portalCount;
    public short mapLeft;
    public short mapTop;
    public short spawnX;
    public short spawnY;

    public void load(final DataInputStream is) throws IOException {
        this.version = is.readShort();
        this.flags = is.readShort();

        // Counts are signed shorts; a negative count makes the array allocation throw
        // NegativeArraySizeException.
        final short tileIndexCount = is.readShort();
        this.tileIndices = new short[tileIndexCount];
        for (int i = 0; i < tileIndexCount; i++) {
            // The file stores indices from 1. Subtracting 1 makes them zero-based, so a stored 0
            // becomes -1.
            this.tileIndices[i] = (short) (is.readShort() - 1);
        }

        this.rootIndex = (short) (is.readShort() - 1);
        this.rootBone = is.readShort();
        this.unitCount = is.readShort();
        this.spriteCount = is.readShort();
        this.pageCount = is.readShort();
        this.textureWidth = is.readShort();
        this.textureHeight = is.readShort();
        this.tileSize = is.readShort();
        this.gridWidth = is.readShort();
        this.gridHeight = is.readShort();
        this.wallCount = is.readShort();

        this.count = is.readShort();
        this.offsets = new int[this.count];
        for (int i = 0; i < this.count; i++) {
            this.offsets[i] = is.readInt();
        }

        this.edgeCount = is.readShort();

        this.stepCount = is.readShort();
        this.stepData = new short[this.stepCount];
        for (int i = 0; i < this.stepCount; i++) {
            this.stepData[i] = is.readShort();
        }

        this.lineCount = is.readShort();
        this.colorIndex = is.readShort();
        this.tileCount = is.readShort();

        this.lightCount = is.readShort();
        this.portalCount = is.readShort();

        // The spawn pair comes before the map origin in the stream, unlike the field declaration
        // order.
        this.spawnX = is.readShort();
        this.spawnY = is.readShort();
        this.mapLeft = is.readShort();
        this.mapTop = is.readShort();

        // Each packed result is cast to short, so only its low 16 bits are kept.
        this.spawnX = (short) GameController.packPosition(this.spawnX, 8);
        this.spawnY = (short) GameController.packPosition(this.spawnY, 8);
        this.mapLeft = (short) GameController.packPair(this.mapLeft, 8);
        this.mapTop = (short) GameController.packPair(this.mapTop, 8);
    }
}
