import java.io.DataInputStream;
import java.io.IOException;

/**
 * A player skill definition of the tables stream. GameController only finds it by id; the record is
 * the id (int).
 */
public class SkillDef {
    public int id;

    public void read(final DataInputStream in) throws IOException {
        // The whole record is this one int; the next record follows directly.
        this.id = in.readInt();
    }
}
