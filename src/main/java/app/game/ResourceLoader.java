package app.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the named entries of one resource folder (/r0 to /r13) from the class path.
 */
public class ResourceLoader
{
    private final String folder;

    /** The flag is false at every call site; it has no use here. */
    public ResourceLoader(final String folder, final boolean flag)
    {
        this.folder = folder;
    }

    /** Returns the entry, or null (with the failure logged) if it cannot be read. */
    public Atlas load(final String name)
    {
        try
        {
            // The path is folder, slash and name; folder "/r0" and name "a" give "/r0/a".
            final InputStream in = this.getClass().getResourceAsStream(this.folder + "/" + name);
            // A missing resource is thrown so that the catch handles it like a read error: logged,
            // with null returned.
            if (in == null)
            {
                throw new Exception("missing resource " + this.folder + "/" + name);
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            // Stops when read returns -1 at the end of the data, and also on a read of 0 bytes.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer))
            {
                out.write(buffer, 0, n);
            }
            in.close();
            final byte[] data = out.toByteArray();
            return new Atlas(data, (byte)0, data.length);
        }
        catch (Exception ex)
        {
            Utils.logException(ex);
            return null;
        }
    }

    /** Loads the entries in the order of the names. */
    public Atlas[] loadAll(final String[] names)
    {
        final Atlas[] entries = new Atlas[names.length];
        for (int i = 0; i < names.length; i++)
        {
            // An entry that fails stays null in the array; the other entries still load.
            entries[i] = this.load(names[i]);
        }
        return entries;
    }
}
