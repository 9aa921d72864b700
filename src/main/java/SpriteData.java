/*
 * Holds one sprite description read from a binary stream: fixed shorts, with a frame table that
 * has a count in front of it.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class SpriteData {
	 public short kind;
	    public short behaviour;
	    public short frameCount;
	    public short firstFrame;
	    public short[] frameTable;
	    public short hitFrame;
	    public short hitDamage;
	    public short frameRef;
	    public short timing;
	    public short extra;
	    
	   
	    public SpriteData()
	    {
	    	
	    }
	
	    /**
	     * Field order is the stream format. Frame references are stored one-based and
	     * shifted to zero-based here, so a stored 0 becomes -1.
	     */
	    public void readSpriteData(DataInputStream is) throws IOException {
	    	 kind = is.readShort();
	         behaviour = is.readShort();
	         frameCount = is.readShort();
	         firstFrame = (short)(is.readShort()-1);
	         // The count sets how many shorts follow, so 3 means six more bytes. A count of 0
	         // gives an empty table, and a negative count makes the array allocation throw.
	         short count = is.readShort();
	         frameTable = new short[count];
	         for(int i = 0;i<count;i++)
	         {
	        	 frameTable[i] = (short)(is.readShort()-1);
	         }
	         hitFrame = (short)(is.readShort()-1);
	         
	         hitDamage = is.readShort();
	         frameRef = (short)(is.readShort()-1);
	         timing = is.readShort();
	         extra = is.readShort();
	         
	        
	    }
}
