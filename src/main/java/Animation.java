/*
 * Runs a one-sprite animation in one of two modes, picked at construction. Mode 1 drops the sprite
 * to mid-screen, plays its frames, spawns an effect on step 10 and sets the hero to state 3 at the
 * last step, then idles. Mode 2 starts at the x given by setStartX and the player's y, then moves
 * x by the speed every tick. setSprite must come before start, and update and paint do nothing
 * until start has run. setX and setY keep posX and posY in step with the sprite.
 */
import app.game.GameCanvas;
import engine.core.SpriteData;
import app.game.Sprite;
import engine.map.Viewport;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {
	private boolean playing;
	private boolean stopped;
	private byte mode;
	private byte facing;
	private Sprite sprite;
	/**
	 * Mode 1 phase: 1 is falling, 2 is playing frames and 3 is idle.
	 */
	private byte state;
	private int posX;
	private int posY;
	private int startX;
	private int startY;
	private int speed;
	
	public Animation(byte mode, byte facing) {
		this.mode = mode;
		this.facing = facing;
	}
	
	/**
	 * start, stop and the position setters all use the sprite, so this must be called first.
	 */
	public void setSprite(Image image, SpriteData data) {
		sprite = new Sprite(image , data);
	}
	
	public void start() {
		playing = true;
		stopped = false;
		sprite.setVisible(true);
		
		// Mode 1 drops the sprite from above the screen to its centre; mode 2 places it at its start
		// point and drifts it sideways.
		switch (mode) {
			case 1 : phaseOne(); break;
			case 2 : startDrift(); break;
			
		}
	}
	
	public void stop() {
		playing = false;
		stopped = true;
		sprite.setVisible(false);
	}
	
	public boolean isPlaying() {
		return playing;
	}
	
	/**
	 * The sprite steps every tick, even for a mode other than 1 or 2.
	 */
	public void update() {
		if (!playing) {
			return;
		}
		
		switch (mode) {
		case 1 : updateState(); break;
		case 2 : updateDrift(); break;
		}
		
		sprite.nextStep();
	}
	
	public void setPosition(int x, int y) {
		setX(x);
		setY(y);
	}
	
	public void setX(int x) {
		posX = x;
		sprite.setX(x);
	}
	
	public void setY(int y) {
		posY = y;
		sprite.setY(y);
	}
	
	
	public int getPosX() {
		return posX;
	}

	/**
	 * Draws at the stored posX and posY.
	 */
	public void paint(Graphics g) {
		if (!playing) {
			return;
		}
		sprite.drawAt(g, posX, posY);
	}
	
	private void phaseOne() {
		startPhaseOne();
	}
	
	// advances the current phase of the mode 1 animation
	private void updateState() {
		switch (state) {
		case 1 : updateDrop(); break;
		case 2 : updateSpriteState(); break;
		case 3 : updateIdle(); break;
		}
	}
	
	private void startPhaseOne() {
		setState((byte)1);
		// y -32 puts the sprite above the top of the screen.
		setPosition(GameCanvas.halfScreenWidth, -32);
	}
	
	private void finishPhase() {
		setState((byte)2);
	}
	
	private void enterPhaseThree() {
		setState((byte)3);
		GameController.getInstance().setHeroState((byte)3);
	}
	
	/**
	 * The effect goes 80 above the animation's y, with both coordinates converted to screen space
	 * by the camera.
	 */
	private void spawnEffect() {
		GameController.getInstance().calmFeathers();
		
		Viewport map = GameController.getInstance().camera;
		
		int x = map.toScreenX(posX);
		int y = map.toScreenY(posY - 80);
		
		GameController.getInstance().addEffectAt((byte)9, (byte)2, x, y);
	}
	
	/**
	 * Each state sets its own frame: state 1 uses frame 1, state 2 frame 0 and state 3 frame 2.
	 */
	private void setState(byte newState) {
		switch (newState) {
		case 1 : sprite.setFrame(1); break;
		case 2 : sprite.setFrame(0); break;
		case 3 : sprite.setFrame(2); break;
		
		}
		state = newState;
	}
	/**
	 * With halfScreenHeight 120, posY goes -32, -24 and so on, and reaches 120 on tick 19. A value
	 * past the target is clamped, so 104 against a target of 100 becomes 100.
	 */
	private void updateDrop() {
		posY += 8;
		
		int targetY = GameCanvas.halfScreenHeight;
		
		if (posY >= targetY) {
			posY = targetY;
			finishPhase();
		}
	}
	
	private void updateSpriteState() {
		if (sprite.getStep() == 10) {
			spawnEffect();
		}
		if (sprite.isLastStep()) {
			// State 3 does nothing on update, so the hero state is set only once.
			enterPhaseThree();
		}
	}
	
	private void updateIdle() {
		
	}
	
	
	private void startDrift() {
		startY = GameController.getInstance().player.getY();
		
		// The start x comes from setStartX, so it must be called before start; the start y is the
		// player's.
		setPosition(startX, startY);
		
		applyState((byte)1);
	}
	
	public void setStartX(int x) {
		startX = x;
	}
	
	public void setSpeed(int newSpeed) {
		speed = newSpeed;
	}
	
	/**
	 * Only state 1 is handled; facing 1 applies frame transform 2.
	 */
	private void applyState(byte newState) {
		switch (newState) {
		case 1 :
			
			sprite.setFrame(0);
			
			if (facing == 1) {
				sprite.setFrameTransform(2);
			}
			
			break;
		}
	}
	
	private void updateDrift() {
		// Each tick adds the speed, signed by the facing, to x.
		int newX = getPosX() + Entity.directional(speed, facing);
		setX(newX);
	}
	
}
