import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import app.game.GameCanvas;
import app.input.Keys;

/**
 * The game's canvas and top-level screen owner. It runs the current screen each frame and turns
 * a tap on the screen into the soft key or touch zone under it.
 */
public class MenuManager extends GameCanvas {
    /** Width and height of the touch areas of the two soft keys in the bottom corners. */
    private static final int SOFT_KEY_WIDTH = 60;
    private static final int SOFT_KEY_HEIGHT = 40;

    private static MenuManager instance;

    private final MIDlet midlet;
    private boolean setUp;
    private TitleScreen titleScreen;

    public MenuManager(MIDlet midlet) {
        this.midlet = midlet;
        instance = this;
    }

    public static MenuManager getInstance() {
        return instance;
    }

    public void onSetup() {
        GameCanvas.setFont(GameCanvas.defaultFont);
        this.titleScreen = new TitleScreen();
    }

    /** Set-up runs on the loop thread before the first tick. */
    protected void update() {
        if (!this.setUp) {
            this.setUp = true;
            this.onSetup();
        }
        this.onTick();
    }

    public void onTick() {
        if (this.titleScreen != null) {
            this.titleScreen.checkTransition();
            if (this.titleScreen.isFinished()) {
                this.titleScreen = null;
            }
        }
    }

    protected void render(Graphics g) {
        if (this.titleScreen != null) {
            this.titleScreen.paint(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * True on the frame of a tap in the zone: 100 is anywhere, other ids are key masks whose soft
     * key area was tapped.
     */
    public boolean isKeyHeld(long zone) {
        if (!GameCanvas.pointerHandler.isTapped()) {
            return false;
        }
        if (zone == 100L) {
            return true;
        }
        int x = GameCanvas.pointerHandler.getX();
        int y = GameCanvas.pointerHandler.getY();
        if (y < GameCanvas.screenHeight - SOFT_KEY_HEIGHT) {
            return false;
        }
        if (x < SOFT_KEY_WIDTH) {
            return (zone & Keys.OK) != 0;
        }
        if (x >= GameCanvas.screenWidth - SOFT_KEY_WIDTH) {
            return (zone & Keys.BACK) != 0;
        }
        return false;
    }
}
