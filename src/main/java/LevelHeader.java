/*
 * Holds a set of two-byte values that readHeader fills from a binary stream, in declaration order.
 * Until readHeader runs, the no-argument constructor leaves every field at 0. readHeader reads 62
 * shorts, which is 124 bytes, and assigns each one as it goes. If the stream ends early, readShort
 * throws, and the fields read before that point keep their new values.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class LevelHeader {

	 public short autoWalkStep;
	 public short maxSkillPoints;
	 public short driftStep;
	 public short walkStep;
	 public short dashSpeed;
	 public short runSpeed;
	 public short dashStrikeSpeed;
	 public short jumpSpeed;
	 public short jumpHeight;
	 public short jumpGlide;
	 public short flipJumpSpeed;
	 public short flipJumpHeight;
	 public short flipGlide;
	 public short skillKnockback;
	 public short standHeight;
	 public short crouchHeight;
	 public short bodyWidth;
	 public short bodyHeight;
	 public short hurtBlinkTicks;
	 public short shotFrame;
	 public short shotOffsetX;
	 public short shotOffsetY;
	 public short airShotFrame;
	 public short airShotOffsetX;
	 public short airShotOffsetY;
	 public short crouchShotFrame;
	 public short crouchShotOffsetX;
	 public short crouchShotOffsetY;
	 public short combo1HitFrame;
	 public short combo1Damage;
	 public short combo1HitDamage;
	 public short combo2HitFrame;
	 public short combo2Damage;
	 public short combo2HitDamage;
	 public short combo3HitFrame;
	 public short combo3Damage;
	 public short combo3HitDamage;
	 public short combo4HitFrame;
	 public short combo4Damage;
	 public short combo4HitDamage;
	 public short counterHitFrame;
	 public short counterDamage;
	 public short counterHitDamage;
	 public short airAttackHitFrame;
	 public short airAttackDamage;
	 public short airAttackHitDamage;
	 public short crouchAttackHitFrame;
	 public short crouchAttackDamage;
	 public short crouchAttackHitDamage;
	 public short dashStrikeHitFrame;
	 public short dashStrikeDamage;
	 public short dashStrikeHitDamage;
	 public short flipAttackHitFrame;
	 public short flipAttackDamage;
	 public short flipAttackHitDamage;
	 public short maxHpLimit;
	 public short attackWidth;
	 public short attackHeight;
	 public short skillDamage;
	 public short airAttackBounce;
	 public short flipAttackBounce;
	 public short defaultHp;
	
	 public LevelHeader()
	 {
		 
	 }
	 
	 /**
	  * Every field is a two-byte read in this fixed order. autoWalkStep, maxSkillPoints and every
	  * third entry from shotFrame to maxHpLimit are stored one-based and shifted to zero-based; the
	  * rest are kept as read.
	  */
	 public void readHeader(DataInputStream is) throws IOException{
		 // Subtracting 1 means a stored 1 becomes 0 and a stored 0 becomes -1. A stored -32768
		 // gives -32769, which the short cast wraps to 32767.
		 autoWalkStep = (short)(is.readShort()-1);
		 maxSkillPoints = (short)(is.readShort()-1);
		 driftStep = is.readShort();
		 walkStep= is.readShort();
		 dashSpeed= is.readShort();
		 runSpeed= is.readShort();
		 dashStrikeSpeed= is.readShort();
		 jumpSpeed= is.readShort();
		 jumpHeight= is.readShort();
		 jumpGlide= is.readShort();
		 flipJumpSpeed= is.readShort();
		 flipJumpHeight= is.readShort();
		 flipGlide= is.readShort();
		 skillKnockback= is.readShort();
		 standHeight= is.readShort();
		 crouchHeight= is.readShort();
		 bodyWidth= is.readShort();
		 bodyHeight= is.readShort();
		 hurtBlinkTicks= is.readShort();
		 // The three shot groups are triples of a frame, an x offset and a y offset. Only the
		 // frame is shifted.
		 shotFrame = (short)(is.readShort()-1);
		 shotOffsetX= is.readShort();
		 shotOffsetY= is.readShort();
		 airShotFrame = (short)(is.readShort()-1);
		 airShotOffsetX= is.readShort();
		 airShotOffsetY= is.readShort();
		 crouchShotFrame = (short)(is.readShort()-1);
		 crouchShotOffsetX= is.readShort();
		 crouchShotOffsetY= is.readShort();
		 // The attack groups are triples of a hit frame and two damage values. Only the hit frame
		 // is shifted.
		 combo1HitFrame = (short)(is.readShort()-1);
		 combo1Damage= is.readShort();
		 combo1HitDamage= is.readShort();
		 combo2HitFrame = (short)(is.readShort()-1);
		 combo2Damage= is.readShort();
		 combo2HitDamage= is.readShort();
		 combo3HitFrame = (short)(is.readShort()-1);
		 combo3Damage= is.readShort();
		 combo3HitDamage= is.readShort();
		 combo4HitFrame = (short)(is.readShort()-1);
		 combo4Damage= is.readShort();
		 combo4HitDamage= is.readShort();
		 counterHitFrame = (short)(is.readShort()-1);
		 counterDamage= is.readShort();
		 counterHitDamage= is.readShort();
		 airAttackHitFrame = (short)(is.readShort()-1);
		 airAttackDamage= is.readShort();
		 airAttackHitDamage= is.readShort();
		 crouchAttackHitFrame = (short)(is.readShort()-1);
		 crouchAttackDamage= is.readShort();
		 crouchAttackHitDamage= is.readShort();
		 dashStrikeHitFrame = (short)(is.readShort()-1);
		 dashStrikeDamage= is.readShort();
		 dashStrikeHitDamage= is.readShort();
		 flipAttackHitFrame = (short)(is.readShort()-1);
		 flipAttackDamage= is.readShort();
		 flipAttackHitDamage= is.readShort();
		 maxHpLimit = (short)(is.readShort()-1);
		 // The values from here to the end are stored as read.
		 attackWidth= is.readShort();
		 attackHeight= is.readShort();
		 skillDamage= is.readShort();
		 airAttackBounce= is.readShort();
		 flipAttackBounce= is.readShort();
		 defaultHp= is.readShort();
	 }
	 
}
