import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Trap extends Entity {
	private short posX;
	private short posY;
	private byte startFacing;
	private short effectId;
	private ActionSequence script;
	private boolean hidden;
	private boolean active;
	private byte phase;
	private byte countdown;
	public ItemDef kind; 
	public Trap() {
		entityType=6;
		
	}
	/**
	 * Field order here is the stream format: entity id, item kind id as an int, x and y, start
	 * facing read as a short then narrowed to a byte, effect id, then the action script. Reading
	 * out of order shifts every later field.
	 */
	public void readState(DataInputStream is) throws IOException {
		objectId = is.readShort();
		int k = is.readInt();
		// The kind is looked up here and not null-checked; enter(), init() and trigger() all
		// dereference it.
		kind = GameController.getInstance().findItemDef(k);
		posX = is.readShort();
		posY = is.readShort();
		startFacing = (byte)is.readShort();
		effectId = is.readShort();
		script = new ActionSequence();
		script.read(is);
	}

	/**
	 * Kind type 4 starts active and enters state 2; every other kind starts inactive in state 1.
	 * Phase is set before setState so its countdown rule sees phase 1.
	 */
	public void enter() {
		setAction((byte)1, startFacing);
		setBaseFrame(kind.spriteFrame);
		
		
		setPosition(posX, posY);
		
		hidden = false;
		
		if (kind.typeId==4) {
			active = true;
		} else {
			active = false;
		}
		
		// setPhase only acts on a change, so phase 1 here zeroes the countdown only when coming
		// from another phase.
		setPhase((byte)1);
		byte state;
		
		if (active) {
			state = 2;
		} else {
			state = 1;
		}
		
		setState(state);
	}
	
	
	
	public Trap(int index)
	{
			this();
			this.kind = GameController.getInstance().findItemDef(index);
	}
	
	/**
	 * Kind type 3 stays visible; every other kind starts hidden, which with the inactive state 1
	 * arms the 30-tick countdown in setState.
	 */
	public void init(int x, int y, byte startFacing) {
		setAction((byte)1, startFacing);
		setBaseFrame(kind.spriteFrame);
	
		
		
		setPosition(x, y);
	
		
		if (kind.typeId==3) {
			hidden = false;
		} else {
			hidden = true;
		}
		
		active = false;
		
		setPhase((byte)1);
		setState((byte)1);
	}

	// all kinds of getters and setters
	public void setScript(ActionSequence script) {
		this.script = script;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	private int adjustIndex(int i) {
		return i + kind.indexOffset;
	}

	

	
	public boolean isReady() {
		byte state = getState();
		// An active trap is ready in any state; an inactive one only in state 1.
		boolean ready = active || state == 1;
		return ready;
	}

	/**
	 * Kinds 1, 2, 3 and 9 fall back to a cost payout when their stat is already at its cap.
	 * Unknown kinds return before any spawn, script or setFinished.
	 */
	public void trigger() {
		
		BattleScene battleScene = GameController.getInstance().player;
		byte type = 0;
		byte subtype = 0;
		switch (kind.typeId) {
		case 1:
			if (battleScene.getValue() >= battleScene.getMaxValue()) {
				type = 6;
				
				battleScene.addCoins(kind.getHealAmount() * GameController.spareHpScore);
			} else {
				type = 1;
			
				
				battleScene.increaseValue(kind.getHealAmount());
			}
			break;
		case 2:
		// Kind 2 picks with subtype 1, kind 9 with subtype 2.
		case 9:
			type = 0;
			subtype = 2;
			if (kind.typeId == 2) {
				subtype = 1;
			}
			
			int k = battleScene.toStatSlot(subtype);
			
			if (battleScene.getStat(k) >= battleScene.getMaxStat(k)) {
				type = 6;
				
				battleScene.addCoins(kind.getSkillPoints() * GameController.spareSkillScore);
			} else {
				battleScene.addValue(k, kind.getSkillPoints());
				battleScene.selectStat(k, true, true);
			}
			break;
		case 3:
			if (battleScene.getMaxValue() >= battleScene.getMaxHpLimit()) {
				type = 6;
				
				battleScene.addCoins(kind.getAmount() * GameController.spareMaxHpScore);
			} else {
				battleScene.increaseMaxValue(kind.getAmount());
			}
			break;
		case 4:
			type = 6;
			
			battleScene.addCoins(kind.getCoins());
			break;
		case 6:
			
			int weaponId = kind.getWeaponId();
			
			if (battleScene.hasBinding(weaponId)) {
				type = 6;
				
				battleScene.addCoins(GameController.spareWeaponScore);
				// This break leaves the switch with type 6, so the spawn below still runs.
				break;
			}
			
			ProjectileTimer slot = battleScene.createBinding(weaponId);
			
			k = battleScene.addBinding(slot);
			battleScene.selectBinding(k, true, true);
			break;
		case 7:
			type = 16;
			battleScene.setActionMode((byte)1, kind);
			break;
		case 8:
			type = 15;
			battleScene.setActionMode((byte)2, kind);
			break;
		default:
			return;
		}
		
		
		
	
		// Type 0 here means the stat or slot was applied directly and no entity is spawned.
		if (type != 0) {
			GameController.getInstance().spawnEffect(type, (byte)1, battleScene);
		}
	
		
		
		
		if (script != null) {
			script.evaluate();
		}
		
		setFinished(true);
	}

	/**
	 * Entering phase 2 starts a 20-tick countdown that ends in setFinished; phase 1 clears it.
	 */
	private void setPhase(byte phase) {
		if (this.phase != phase) {
			switch (phase) {
			case 1 :
				countdown = 0;
				break;
			case 2 :
				countdown = 20;
				break;
			}
			this.phase = phase;
		}
	}

	public void setState(byte newState) {
		super.setState(newState);
		switch (newState) {
		case 1 :
			// The 30-tick countdown is armed only for hidden traps still in phase 1, and only when
			// the state matches the active flag.
			if (!active && hidden && phase == 1) {
				countdown = 30;
			}
			break;
		case 2 :
			if (active && hidden && phase == 1) {
				countdown = 30;
			}
			break;
		}
	}

	protected void handleEvent(byte action, byte param) {
		sprite.setFrame(adjustIndex(0));
		setDirection(param);
	}

	public void update() {
		if (isRemoved()) {
			return;
		}
		
		
		if (!active) {
			switch (getState()) {
			case 1 :
				updateMove();
				break;
			case 2 :
				fall();
				break;
			}
		}
		
		// Phase 1 counts 30 ticks then switches to phase 2; phase 2 counts 20 ticks then marks the
		// trap done. A zero countdown leaves either phase waiting.
		switch (phase) {
		case 1 :
			if (countdown > 0) {
				countdown--;
				if (countdown <= 0) {
					setPhase((byte)2);
				}
			}
			break;
		case 2 :
			if (countdown > 0) {
				countdown--;
				if (countdown <= 0) {
					setFinished(true);
				}
			}
			break;
		}
		
		sprite.nextStep();
	}

	private void fall() {
		applyGravity(GameController.defaultGravity, 20);
		updateInAir();
		setAirPhases((byte)1, (byte)1, (byte)1);
	}

	protected void updateMove() {
		if (isOnGround()) {
			return;
		}
		
		startFall();
	}

	public void paint(Graphics g) {
		if (isRemoved()) {
			return;
		}
		
		
		
		int x = getDrawX();
		int y = getDrawY();
		
		boolean draw = true;
		
		if (phase == 2) {
			// During phase 2 the sprite is drawn only on even countdown values, so it blinks every
			// other tick.
			draw = countdown % 2 == 0;
		}
		
		
		if (draw) {
			sprite.drawAt(g, x, y);
		}
	}


	public void dispatch(Surface message) {
		// Kind 401 is the move built by makeMove.
		switch (message.kind) {
		case 401 :
			applyMove(message);
			
			break;
		}
	}

	public boolean handleMessage(Surface message) {
		tickStateTime();
		setBlocked(false);
		
		boolean moveComplete = false;
		
		switch (message.kind) {
		case 401 :
			moveComplete = slideMove(message);
			break;
		}
		
		if (!isPaused()) {
			sprite.nextStep();
		}
		return moveComplete;
	}

	/**
	 * The move packs target x, velocity and acceleration into args, in that order.
	 */
	public Surface makeMove(int targetX, int vel, int acc) {
		Surface message = new Surface();
		message.kind = 401;
	
	
		
		message.args = new int[3];
		message.args[0] = targetX;
		message.args[1] = vel;
		message.args[2] = acc;
		return message;
	}

	private void applyMove(Surface message) {
		int targetX = message.args[0];
		int vel = message.args[1];
		int acc = message.args[2];
		// A target left of the trap flips both velocity and acceleration so the move heads toward
		// it.
		if (targetX < getX()) {
			vel = -vel;
			acc = -acc;
		}
		setSpeed(vel);
		setSpeedY(acc);
	}

	private boolean slideMove(Surface message) {
		boolean moveComplete = false;
		
		int x = getX();
	
		int speedx = getSpeed();
		
		
		
		int acc = getSpeedY();
		
		
		x += speedx;
		
	
		// Speed changes after the position step, so acceleration affects the next tick's move.
		speedx += acc;
		
		
		
		int targetX = message.args[0];
		
		// The target check follows the sign of the updated speed, and on reaching the target x is
		// clamped to it.
		if (speedx >= 0) {
			if (x >= targetX) {
				x = targetX;
				moveComplete = true;
			}
		} else {
			if (x <= targetX) {
				x = targetX;
				moveComplete = true;
			}
		}
		
		setX(x);
		setSpeed(speedx);
		
		return moveComplete;
	}



}
