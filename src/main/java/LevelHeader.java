import java.io.DataInputStream;
import java.io.IOException;

public class LevelHeader {

	 public short mapWidth;
	 public short mapHeight;
	 public short header03;
	 public short tileCount;
	 public short header05;
	 public short header06;
	 public short header07;
	 public short header08;
	 public short header09;
	 public short header10;
	 public short header11;
	 public short header12;
	 public short header13;
	 public short header14;
	 public short header15;
	 public short header16;
	 public short header17;
	 public short header18;
	 public short header19;
	 public short header20;
	 public short header21;
	 public short header22;
	 public short header23;
	 public short header24;
	 public short header25;
	 public short header26;
	 public short header27;
	 public short header28;
	 public short header29;
	 public short header30;
	 public short header31;
	 public short header32;
	 public short header33;
	 public short header34;
	 public short header35;
	 public short header36;
	 public short header37;
	 public short header38;
	 public short header39;
	 public short header40;
	 public short header41;
	 public short header42;
	 public short header43;
	 public short header44;
	 public short header45;
	 public short header46;
	 public short header47;
	 public short header48;
	 public short header49;
	 public short header50;
	 public short header51;
	 public short header52;
	 public short header53;
	 public short header54;
	 public short header55;
	 public short header56;
	 public short header57;
	 public short header58;
	 public short header59;
	 public short header60;
	 public short header61;
	 public short header62;
	
	 public LevelHeader()
	 {
		 
	 }
	 
	 /**
	  * Every field is a two-byte read in this fixed order. Map width and height and every third
	  * entry from header20 to header56 are stored one-based and shifted to zero-based; the rest
	  * are kept as read.
	  */
	 public void readHeader(DataInputStream is) throws IOException{
		 mapWidth = (short)(is.readShort()-1);
		 mapHeight = (short)(is.readShort()-1);
		 header03 = is.readShort();
		 tileCount= is.readShort();
		 header05= is.readShort();
		 header06= is.readShort();
		 header07= is.readShort();
		 header08= is.readShort();
		 header09= is.readShort();
		 header10= is.readShort();
		 header11= is.readShort();
		 header12= is.readShort();
		 header13= is.readShort();
		 header14= is.readShort();
		 header15= is.readShort();
		 header16= is.readShort();
		 header17= is.readShort();
		 header18= is.readShort();
		 header19= is.readShort();
		 header20 = (short)(is.readShort()-1);
		 header21= is.readShort();
		 header22= is.readShort();
		 header23 = (short)(is.readShort()-1);
		 header24= is.readShort();
		 header25= is.readShort();
		 header26 = (short)(is.readShort()-1);
		 header27= is.readShort();
		 header28= is.readShort();
		 header29 = (short)(is.readShort()-1);
		 header30= is.readShort();
		 header31= is.readShort();
		 header32 = (short)(is.readShort()-1);
		 header33= is.readShort();
		 header34= is.readShort();
		 header35 = (short)(is.readShort()-1);
		 header36= is.readShort();
		 header37= is.readShort();
		 header38 = (short)(is.readShort()-1);
		 header39= is.readShort();
		 header40= is.readShort();
		 header41 = (short)(is.readShort()-1);
		 header42= is.readShort();
		 header43= is.readShort();
		 header44 = (short)(is.readShort()-1);
		 header45= is.readShort();
		 header46= is.readShort();
		 header47 = (short)(is.readShort()-1);
		 header48= is.readShort();
		 header49= is.readShort();
		 header50 = (short)(is.readShort()-1);
		 header51= is.readShort();
		 header52= is.readShort();
		 header53 = (short)(is.readShort()-1);
		 header54= is.readShort();
		 header55= is.readShort();
		 header56 = (short)(is.readShort()-1);
		 header57= is.readShort();
		 header58= is.readShort();
		 header59= is.readShort();
		 header60= is.readShort();
		 header61= is.readShort();
		 header62= is.readShort();
	 }
	 
}
