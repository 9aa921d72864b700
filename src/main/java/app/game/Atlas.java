/*
 * Holds one block of encoded image bytes and decodes it on demand, either into a platform Image
 * through Image.createImage or into an engine RawImage. Each call opens a fresh stream over the
 * same array, so every call parses from the first byte and nothing decoded is kept. A decode
 * failure is logged and gives null.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import engine.core.RawImage;

public class Atlas
{
    private short refCount;
    private byte[] data;
    private int memSize;

    /**
     * Only the byte array and the memory size are kept, and the reference count starts at zero.
     */
    Atlas(byte[] theData, byte theType, int theMemSize) throws Exception
    {
        this.data = theData;
        this.memSize = theMemSize;
        this.refCount = (short)0;
    }

    /**
     * If the platform decoder rejects the bytes, the exception is logged and null is returned.
     */
    public Image toImage()
    {
        Image image = null;

        try
        {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.data));
            image = Image.createImage(stream);
            stream.close();
            stream = null;
        }
        catch(Exception ex)
        {
            Utils.logException(ex);
        }
        return image;
    }

    /**
     * As with toImage, a parse error yields null rather than an exception.
     */
    public RawImage toRawImage()
    {
        RawImage rawImage = null;

        try
        {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.data));
            rawImage = RawImage.read(stream);
            stream.close();
            stream = null;
        }
        catch(Exception ex)
        {
            Utils.logException(ex);
        }
        return rawImage;
    }

    /**
     * Returns the held array itself, so any write by the caller changes what later decodes see.
     */
    public byte[] getBytes()
    {
        return this.data;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append('[');
        buffer.append("refCount=");
        buffer.append(this.refCount);
        buffer.append(", buffer=");
        buffer.append(this.data);
        buffer.append(", memSize=");
        buffer.append(this.memSize);
        buffer.append(']');
        return buffer.toString();
    }

}
