import java.io.DataInputStream;
import java.io.IOException;

/**
 * A monster template of the tables stream, the SpriteData an enemy reads its kind and behaviour
 * from. Record: id (int), then the SpriteData record.
 */
public class MonsterDef extends SpriteData {
    public int id;

    public void read(final DataInputStream in) throws IOException {
        // The id comes before the sprite record in the stream.
        this.id = in.readInt();
        this.readSpriteData(in);
    }
}
