package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ImageBytes
{
    private short refCount;
    private byte[] data;
    private int memSize;

    /**
     * theType is accepted but not stored. refCount starts at 0 and is only reported by toString.
     */
    ImageBytes(byte[] theData, byte theType, int theMemSize) throws Exception
    {
        this.data = theData;
        this.memSize = theMemSize;
        this.refCount = (short)0;
    }

    /**
     * Decodes a fresh Image on every call. On failure the exception is logged and null is
     * returned, so callers must check for null.
     */
    public Image createImage()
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
     * As with createImage, a parse error yields null rather than an exception.
     */
    public Animation parseAtlas()
    {
        Animation animation = null;

        try
        {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.data));
            animation = Animation.read(stream);
            stream.close();
            stream = null;
        }
        catch(Exception ex)
        {
            Utils.logException(ex);
        }
        return animation;
    }

    public byte[] getData()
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
        // Appends the array's identity string, not its contents.
        buffer.append(this.data);
        buffer.append(", memSize=");
        buffer.append(this.memSize);
        buffer.append(']');
        return buffer.toString();
    }

}
