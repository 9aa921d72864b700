/*
 * Sets up scripted one- or two-leg motions on a Cursor from a stored base position and reports a
 * coordinate and a direction code. Each move method calls allocate, enqueueRect and begin in that
 * order, seeds targetX and targetY, and sets a direction code from 2 to 7. commitAnchor or
 * commitAlternateAnchor then advances the cursor and copies its current value into targetX or
 * targetY. Once the cursor is inactive, the direction changes to 1 or 0.
 */
import app.game.GameCanvas;

public class UnitMover {
    /**
     * Holds 0 or 1 from the facing setters, or 2-7 from the move methods, with a different code
     * for each move.
     */
    private byte direction;
    /**
     * One cursor is reused, and each move re-allocates it with its own leg count before
     * enqueueing.
     */
    private Cursor cursor = new Cursor();

    /**
     * baseX and baseY are the anchor that every move computes from, so set them before calling a
     * move method.
     */
    private int baseX;
    private int baseY;
    private int targetX;
    private int targetY;

    public void setPosition(final int x, final int y) {
        this.setBaseX(x);
        this.setBaseY(y);
    }

    public void setBaseX(final int x) {
        this.baseX = x;
    }

    public void setBaseY(final int y) {
        this.baseY = y;
    }

    public int getTargetX() {
        return this.targetX;
    }

    public int getTargetY() {
        return this.targetY;
    }

    public byte getDirection() {
        return this.direction;
    }

    /**
     * One leg runs from 0 to baseY with speed and accel both 48. targetY starts at 0 and targetX
     * stays at baseX.
     */
    public void moveLeft() {
        final int from = 0;
        final int to = this.baseY;
        final int initial = 0;
        final int speed = 48;
        final int accel = 48;
        this.cursor.allocate(1);
        this.cursor.enqueueRect(from, to, speed, accel);
        this.cursor.begin();
        this.targetX = this.baseX;
        this.targetY = initial;
        this.direction = 2;
    }

    /**
     * One leg starts at baseY with speed 64 and accel 16, and targetY starts at baseY.
     */
    public void moveUp() {
        final int from = this.baseY;
        // Ends one screen height beyond baseY.
        final int to = this.baseY + GameCanvas.screenHeight;
        final int initial = this.baseY;
        final int speed = 64;
        final int accel = 16;
        this.cursor.allocate(1);
        this.cursor.enqueueRect(from, to, speed, accel);
        this.cursor.begin();
        this.targetX = this.baseX;
        this.targetY = initial;
        this.direction = 3;
    }

    /**
     * Two legs: one from screenWidth + baseX down to baseX - 16, then 16 back up to baseX. With
     * baseX 100 and a screenWidth of 240, that is 340 to 84, then 84 to 100.
     */
    public void moveDown() {
        final int from = GameCanvas.screenWidth + this.baseX;
        final int to = this.baseX - 16;
        final int from2 = this.baseX - 16;
        final int to2 = this.baseX;
        final int speed = -32;
        final int accel = -48;
        final int speed2 = 8;
        final int accel2 = -2;
        this.cursor.allocate(2);
        this.cursor.enqueueRect(from, to, speed, accel);
        this.cursor.enqueueRect(from2, to2, speed2, accel2);
        this.cursor.begin();
        this.targetX = from;
        this.targetY = this.baseY;
        this.direction = 4;
    }

    /**
     * Overshoots 16 past baseX and then runs to -baseX. With baseX 100, that is 100 to 116, then
     * 116 to -100.
     */
    public void moveRight() {
        final int from = this.baseX;
        final int to = this.baseX + 16;
        final int from2 = this.baseX + 16;
        final int to2 = -this.baseX;
        final int speed = 8;
        final int accel = -2;
        final int speed2 = -32;
        final int accel2 = -48;
        this.cursor.allocate(2);
        this.cursor.enqueueRect(from, to, speed, accel);
        this.cursor.enqueueRect(from2, to2, speed2, accel2);
        this.cursor.begin();
        this.targetX = from;
        this.targetY = this.baseY;
        this.direction = 5;
    }

    /**
     * Runs from -baseX to baseX + 16 and then 16 back to baseX. With baseX 100, that is -100 to
     * 116 to 100.
     */
    public void turnAround() {
        final int from = -this.baseX;
        final int to = this.baseX + 16;
        final int from2 = this.baseX + 16;
        final int to2 = this.baseX;
        final int speed = 32;
        final int accel = 48;
        final int speed2 = -8;
        final int accel2 = 2;
        this.cursor.allocate(2);
        this.cursor.enqueueRect(from, to, speed, accel);
        this.cursor.enqueueRect(from2, to2, speed2, accel2);
        this.cursor.begin();
        this.targetX = from;
        this.targetY = this.baseY;
        this.direction = 6;
    }

    /**
     * Backs off 16 from baseX and then runs out to screenWidth + baseX, which is where moveDown
     * starts.
     */
    public void stepForward() {
        final int from = this.baseX;
        final int to = this.baseX - 16;
        final int from2 = this.baseX - 16;
        final int to2 = GameCanvas.screenWidth + this.baseX;
        final int speed = -8;
        final int accel = 2;
        final int speed2 = 32;
        final int accel2 = 48;
        this.cursor.allocate(2);
        this.cursor.enqueueRect(from, to, speed, accel);
        this.cursor.enqueueRect(from2, to2, speed2, accel2);
        this.cursor.begin();
        this.targetX = from;
        this.targetY = this.baseY;
        this.direction = 7;
    }

    public void setFacingRight() {
        this.direction = 1;
    }

    public void setFacingLeft() {
        this.direction = 0;
    }

    /**
     * Advances the cursor's queue once and writes the sequencer value to targetX when isX is true,
     * or to targetY otherwise. When the cursor is no longer active, the direction becomes 1 and
     * replaces the move's code.
     */
    public void commitAnchor(final boolean isX) {
        this.cursor.processQueue();
        final int val = this.cursor.getSequencer().getValue();
        if (isX) {
            this.targetX = val;
        } else {
            this.targetY = val;
        }
        if (!this.cursor.isActive()) {
            this.setFacingRight();
        }
    }

    /**
     * Works like commitAnchor, but sets direction 0 when the cursor is no longer active.
     */
    public void commitAlternateAnchor(final boolean isX) {
        this.cursor.processQueue();
        final int val = this.cursor.getSequencer().getValue();
        if (isX) {
            this.targetX = val;
        } else {
            this.targetY = val;
        }
        if (!this.cursor.isActive()) {
            this.setFacingLeft();
        }
    }
}
