/*
 * Shows a two-sprite animation over a filled background. In mode 1 spriteA plays in place,
 * switches to frame 2 at its last step, and spriteB is then drawn over it until spriteB's own last
 * step, which isFinished reports. In mode 2 both sprites slide up from the bottom edge at a
 * key-adjusted rate and, once in place, a key or tap dismisses them and notifies the game
 * controller. setMode chooses the path, and update and paint then run each frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.game.GraphicsUtil;
import app.game.Atlas;
import engine.core.SpriteData;
import app.game.ResourceLoader;
import app.game.GameCanvas;
import app.game.Sprite;
import app.input.Keys;

public class Meter {
    private byte mode;
    private int scrollY;
    private Sprite spriteA;
    private Sprite spriteB;
    private short x;
    private short y;
    /**
     * Paint state: 1 draws spriteA only, 2 draws both.
     */
    private byte state;

    public Meter() {
        this.init();
    }

    public void setMode(byte newMode) {
        this.mode = newMode;
        this.setPosition(GameCanvas.halfScreenWidth, 120);
        switch(this.mode) {
        case 1:
            this.state = 1;
            break;
        case 2:
            // In mode 2 scrollY is the current draw y, starting at the bottom edge.
            this.scrollY = GameCanvas.screenHeight;
            this.state = 2;
        }

    }

    public void setPosition(int p_xpos, int p_ypos) {
        this.x = (short)p_xpos;
        this.y = (short)p_ypos;
    }

    public void init() {
        // Both sprites share one image and one frame table and differ only in their starting
        // frame.
        ResourceLoader loader = new ResourceLoader("/r0", false);
        Atlas[] files = loader.loadAll(new String[]{"gf.png", "gf.sprite"});
        Image image = files[0].toImage();
        SpriteData frames = new SpriteData(files[1]);
        this.spriteA = new Sprite(image, frames);
        this.spriteA.setFrame(0);
        this.spriteB = new Sprite(image, frames);
        this.spriteB.setFrame(1);
    }

    /**
     * init has to run again before update, paint or isFinished use the sprites.
     */
    public void reset() {
        this.spriteA = null;
        this.spriteB = null;
    }

    public void update() {
        switch(this.mode) {
        case 1:
            this.updateModeOne();
            break;
        case 2:
            this.updateModeTwo();
        }

    }

    private void updateModeOne() {
        // The switch to state 2 makes paint start drawing spriteB, and nextStep still runs on this
        // same tick.
        if (this.spriteA.isLastStep()) {
            this.spriteA.setFrame(2);
            this.state = 2;
        }

        this.spriteA.nextStep();
    }

    private void updateModeTwo() {
        // Example: with screenHeight 320 and y 120, no key takes 25 ticks at 8 per tick; LEFT
        // doubles the rate and RIGHT makes the delta +8, moving the sprites back down.
        if (this.scrollY > this.y) {
            int delta = -8;
            if (GameCanvas.controller.isHeld(Keys.LEFT_KEY)) {
                delta -= 8;
            } else if (GameCanvas.controller.isHeld(Keys.RIGHT_KEY)) {
                delta += 16;
            }

            this.scrollY += delta;
            if (this.scrollY <= this.y) {
                this.scrollY = this.y;
            }
        } else if (GameCanvas.controller.anyKeyPressed() || MenuManager.getInstance().isTapped(100L)) {
            this.reset();
            GameController.getInstance().onDismissed();
        }

    }

    public void paint(Graphics g) {
        // States other than 1 and 2 show only this background.
        GraphicsUtil.fillBackground(g, 16777215);
        switch(this.state) {
        case 1:
            this.paintSpriteA(g);
            break;
        case 2:
            this.paintSpriteA(g);
            this.paintSpriteB(g);
        }

    }

    private void paintSpriteA(Graphics g) {
        switch(this.mode) {
        case 1:
            int curCell = this.spriteA.getCurrentCell();
            int nextCell = curCell + 1;
            // Only cells 9 to 14 get the cell rectangle in this colour, drawn under the sprite
            // that follows.
            if (nextCell >= 10 && nextCell <= 15) {
                g.setColor(8702761);
                this.spriteA.data.getCellRect(curCell, 0).drawAt(g, this.x, this.y);
            }

            this.spriteA.drawAt(g, this.x, this.y);
            break;
        case 2:
            this.spriteA.drawTransformed(g, 15, 0, this.x, this.scrollY);
        }

    }

    private void paintSpriteB(Graphics g) {
        switch(this.mode) {
        case 1:
            this.spriteB.drawAt(g, this.x, this.y);
            // spriteB advances only while it is painted in state 2, so isFinished depends on paint
            // being called.
            this.spriteB.nextStep();
            break;
        case 2:
            this.spriteB.drawTransformed(g, 31, 0, this.x, this.scrollY);
        }

    }

    public boolean isFinished() {
        // Mode 2 never finishes here; it ends through the dismissal in updateModeTwo.
        if (this.mode == 1) {
            if (this.spriteB.isLastStep()) {
                this.reset();
                return true;
            }

            return false;
        } else {
            return false;
        }
    }
}
