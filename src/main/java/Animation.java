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
	private byte frameRate;
	private Sprite sprite;
	private byte state;
	private int posX;
	private int posY;
	private int frameIndex;
	private int frameCount;
	private int frameBase;
	
	public Animation(byte mode, byte frameRate) {
		this.mode = mode;
		this.frameRate = frameRate;
	}
	
	public void setSprite(Image image, SpriteData data) {
		sprite = new Sprite(image , data);
	}
	
	public void start() {
		playing = true;
		stopped = false;
		sprite.setVisible(true);
		
		// Mode 1 drops the sprite from above the screen to its centre; mode 2 places it by frame
		// values and drifts it sideways.
		switch (mode) {
			case 1 : phaseOne(); break;
			case 2 : initFrames(); break;
			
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
	
	public void update() {
		if (!playing) {
			return;
		}
		
		switch (mode) {
		case 1 : updateState(); break;
		case 2 : updateFrame(); break;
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
		case 1 : advanceFrame(); break;
		case 2 : updateSpriteState(); break;
		case 3 : updateIdle(); break;
		}
	}
	
	private void startPhaseOne() {
		setState((byte)1);
		// It starts 32 pixels above the top edge at mid screen width.
		setPosition(GameCanvas.halfScreenWidth, -32);
	}
	
	private void finishPhase() {
		setState((byte)2);
	}
	
	private void enterPhaseThree() {
		setState((byte)3);
		GameController.getInstance().setHeroState((byte)3);
	}
	
	private void spawnEffect() {
		GameController.getInstance().calmFeathers();
		
		Viewport map = GameController.getInstance().camera;
		
		int x = map.toScreenX(posX);
		// The effect is placed 80 units above the animation's position, mapped to screen
		// coordinates.
		int y = map.toScreenY(posY - 80);
		
		GameController.getInstance().addEffectAt((byte)9, (byte)2, x, y);
	}
	
	private void setState(byte newState) {
		switch (newState) {
		case 1 : sprite.setFrame(1); break;
		case 2 : sprite.setFrame(0); break;
		case 3 : sprite.setFrame(2); break;
		
		}
		state = newState;
	}
	private void advanceFrame() {
		// Moves down 8 pixels a tick and is clamped at half screen height before phase 2 starts.
		posY += 8;
		
		int targetY = GameCanvas.halfScreenHeight;
		
		if (posY >= targetY) {
			posY = targetY;
			finishPhase();
		}
	}
	
	private void updateSpriteState() {
		// The effect spawns at sprite step 10, and phase 3 follows on the sprite's last step.
		if (sprite.getStep() == 10) {
			spawnEffect();
		}
		if (sprite.isLastStep()) {
			enterPhaseThree();
		}
	}
	
	private void updateIdle() {
		
	}
	
	
	private void initFrames() {
		frameCount = GameController.getInstance().player.getY();
		
		// Both index and count are used as the starting position, so setFrameIndex must be called
		// before start.
		setPosition(frameIndex, frameCount);
		
		applyState((byte)1);
	}
	
	public void setFrameIndex(int index) {
		frameIndex = index;
	}
	
	public void setFrameBase(int base) {
		frameBase = base;
	}
	
	private void applyState(byte newState) {
		switch (newState) {
		case 1 :
			
			sprite.setFrame(0);
			
			if (frameRate == 1) {
				sprite.setFrameTransform(2);
			}
			
			break;
		}
	}
	
	private void updateFrame() {
		// Each tick adds a fixed step built from frame base and frame rate to x.
		int newY = getPosX() + Entity.directional(frameBase, frameRate);
		setX(newY);
	}
	
}
