import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Point;
import app.game.Rect;
import app.game.Sprite;
import engine.core.RawImage;
import engine.core.SpriteData;

/**
 * Base of every object in a stage: position (y is the feet), facing (1 left, 2 right), a state
 * with its frame hook, a sprite, bounds on the map, ground/air movement and a finished flag.
 */
public abstract class Entity {
    /** The stage map every entity moves and collides on; set when a stage is built. */
    public static MapView canvas;

    /** Tile mask bits (MapView.getTileMask): type 1 is solid, type 2 can be stood on from above. */
    private static final int SOLID = 2;
    /**
     * Solid plus the stand-on bit (6); only downward moves use it, so platforms stop a fall but
     * not a rise or a walk.
     */
    private static final int FLOOR = 2 | 4;

    /** Sprite transform that mirrors the art, which faces right (direction 2). */
    private static final int MIRROR = 2;

    /** Kind code: 1 player, 2 enemy, 3 and 4 bosses, 5 level object, 6 prop, 7 projectile. */
    public byte entityType;

    /** Id read first from the stage stream, looked up by scripts. */
    public short objectId;

    public Sprite sprite;

    /** Base rectangle relative to the feet; the tracker moves it with the entity. */
    protected BoundsTracker bounds = new BoundsTracker();

    /** Set when x changes, so the camera can follow; cleared by its reader. */
    public boolean movedX;

    private short x;
    private short y;
    private short previousX;
    private byte facing = 2;

    private byte state;
    private byte previousState;
    private int stateTime;

    private boolean finished;
    private boolean active = true;
    private boolean paused;
    private boolean blocked;
    private boolean result;

    /** Sprite cell drawn instead of the animation; -1 animates. */
    private int fixedCell = -1;

    private int speed;
    private int speedY;

    /** 1 on the ground, 2 in the air. */
    private byte moveMode = 1;
    private int fallSpeed;
    private int gravity;
    private int maxFall;
    private int takeoffY;
    private int jumpHeight;

    private int slideSpeed;
    private int friction;

    // ---- static helpers ----

    public static byte reverse(byte dir) {
        // Any value other than 1, including 0, gives 1.
        return dir == 1 ? (byte) 2 : (byte) 1;
    }

    /** Gives +value facing right (2) and -value facing left (1). */
    public static int directional(int value, byte dir) {
        // Any dir other than 1 counts as right; for example, directional(3, 1) is -3.
        return dir == 1 ? -value : value;
    }

    public static byte forDirection(byte dir) {
        // Anything but 1 becomes 2.
        return dir == 1 ? (byte) 1 : (byte) 2;
    }

    public static boolean isHit(Entity e, Rect rect) {
        // A null rect never hits.
        return rect != null && e.getBounds().intersects(rect);
    }

    /** Converts a stored tile column to pixels. */
    public static int tileToX(int tileX) {
        return tileX * canvas.getTileWidth();
    }

    public static int tileToY(int tileY) {
        return tileY * canvas.getTileHeight();
    }

    public static Point pointAt(int tileX, int tileY) {
        return new Point(tileToX(tileX), tileToY(tileY));
    }

    /**
     * True when no solid tile lies on the straight line between the two points; the line is
     * sampled once per tile width.
     */
    public static boolean isInLine(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The +1 keeps steps at 1 or more, so equal points never divide by zero. For example, dx
        // 40, dy 10 and tile width 16 give 40 / 16 + 1 = 3 steps, sampling 4 points.
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / canvas.getTileWidth() + 1;
        for (int i = 0; i <= steps; i++) {
            int px = x1 + dx * i / steps;
            int py = y1 + dy * i / steps;
            // Both end points are sampled as well, so a point inside a solid tile fails.
            if (canvas.getTileMask(canvas.tileX(px), canvas.tileY(py), SOLID) != 0) {
                return false;
            }
        }
        return true;
    }

    /** A step of the given length from the first point toward the second. */
    public static Point stepToward(int x1, int y1, int x2, int y2, int length) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The longer axis gets exactly length and the other scales down with truncation: dx 30, dy
        // -10 and length 6 give (6, -2).
        int distance = Math.max(Math.abs(dx), Math.abs(dy));
        if (distance == 0) {
            return new Point();
        }
        return new Point(dx * length / distance, dy * length / distance);
    }

    // ---- sprite and drawing ----

    /** The bounds start as the first cell's box. */
    public void setSprite(Image image, SpriteData data) {
        sprite = new Sprite(image, data);
        initSprite(data);
    }

    public void setSprite(RawImage atlas, SpriteData data) {
        sprite = new Sprite(atlas, data);
        initSprite(data);
    }

    private void initSprite(SpriteData data) {
        sprite.setX(x);
        sprite.setY(y);
        bounds.setBounds(data.getCellRect(data.getCell(0, 0), 0));
    }

    public void setBaseFrame(int frame) {
        sprite.setFrame(frame);
    }

    public void setFixedCell(int cell) {
        fixedCell = cell;
    }

    public void useDefaultAnimation() {
        fixedCell = -1;
    }

    /** One tick; each kind of entity does its own. */
    public void update() {
    }

    public void paint(Graphics g) {
        if (fixedCell >= 0) {
            // The fixed cell keeps the sprite's frame transform, so facing left still mirrors it.
            sprite.drawTransformed(g, fixedCell, sprite.getFrameTransform(), getDrawX(), getDrawY());
        } else {
            sprite.drawAt(g, getDrawX(), getDrawY());
        }
    }

    /** On screen: the bounds meet the camera's view. */
    public boolean isVisible() {
        return getBounds().intersects(canvas.getScreenMapper().getViewRect());
    }

    public int getDrawX() {
        return canvas.getScreenMapper().toScreenX(x);
    }

    public int getDrawY() {
        return canvas.getScreenMapper().toScreenY(y);
    }

    // ---- state ----

    public void setState(byte newState) {
        // Setting the same state again still resets stateTime and reruns handleEvent.
        previousState = state;
        state = newState;
        stateTime = 0;
        handleEvent(newState, facing);
    }

    public void setAction(byte newState, byte dir) {
        // facing is set directly, not through setDirection, so the sprite transform is left to
        // handleEvent.
        facing = dir;
        setState(newState);
    }

    /** Picks the frame for the state; the second byte is the facing to apply. */
    protected void handleEvent(byte action, byte param) {
    }

    public byte getState() {
        return state;
    }

    public byte getPreviousState() {
        return previousState;
    }

    public int getStateTime() {
        return stateTime;
    }

    /** Start of a tick: counts the time spent in the state. */
    public void tickStateTime() {
        stateTime++;
    }

    public void setBlocked(boolean value) {
        blocked = value;
    }

    /** Set when a move this tick was cut short by the map. */
    public boolean isBlocked() {
        return blocked;
    }

    public void setResult(boolean done) {
        result = done;
    }

    /**
     * Runs the chain one tick: a record is dispatched once, then stepped until done, then the
     * chain follows the record's nextIndex; an index outside the chain ends it.
     */
    public void runMachine(CommandArray machine) {
        if (machine == null) {
            return;
        }
        // phase is read once, so on the tick a record is dispatched it is not stepped; stepping
        // starts the next tick. In phase 2 neither happens.
        byte phase = machine.getPhase();
        Surface current = machine.current();
        if (phase == 0) {
            dispatch(current);
            machine.nextPhase();
        }
        boolean ended = false;
        if (phase == 1) {
            ended = step(current);
        }
        // dispatch or step may call jumpTo. The record's nextIndex is then skipped only if the
        // jump landed on a record of another kind.
        Surface next = machine.current();
        if (current.kind == next.kind && ended) {
            short index = current.nextIndex;
            // For example, nextIndex -1 parks the chain in phase 2 instead of indexing out of the
            // array.
            if (index < 0 || index >= machine.size()) {
                machine.finish();
                return;
            }
            machine.jumpTo(index);
        }
    }

    public void dispatch(Surface record) {
    }

    public boolean step(Surface record) {
        return true;
    }

    // ---- life ----

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /** Finished entities are dropped from their lists. */
    /** The drop of a removed entity: one roll on drop table tableId, falling from the centre. */
    public void dropLoot(int tableId) {
        dropFrom(tableId, getCenterX(), getCenterY(), facing);
    }

    /**
     * One roll on drop table tableId (GameController.findDropDef; no such table drops nothing):
     * the item id picked becomes a pickup falling from (x, y), started in direction dir.
     */
    protected void dropFrom(int tableId, int x, int y, byte dir) {
        WeightedTable table = GameController.getInstance().findDropDef(tableId);
        if (table != null) {
            int index = table.pickWeightedIndex();
            // A pick the table rejects drops nothing.
            if (table.isValidIndex(index)) {
                GameController.getInstance().addTrap(table.getValue(index), x, y, dir);
            }
        }
    }

    public boolean isRemoved() {
        return finished;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** While paused the per-tick animation step is skipped. */
    public boolean isPaused() {
        return paused;
    }

    // ---- position ----

    public short getX() {
        return x;
    }

    public short getY() {
        return y;
    }

    public short getPreviousX() {
        return previousX;
    }

    public void setX(int newX) {
        // previousX changes only when x really changes, so it holds the last different x, not last
        // tick's. movedX stays set until its reader clears it.
        if (newX != x) {
            previousX = x;
            movedX = true;
        }
        // Stored as short: values outside -32768..32767 wrap.
        x = (short) newX;
        syncPosition();
    }

    public void setY(int newY) {
        y = (short) newY;
        syncPosition();
    }

    public void setPosition(int newX, int newY) {
        setX(newX);
        setY(newY);
    }

    public void moveBy(int dx, int dy) {
        // Goes through setX and setY, so the short wrap, previousX and movedX apply here too.
        setPosition(x + dx, y + dy);
    }

    private void syncPosition() {
        bounds.setPosition(x, y);
        if (sprite != null) {
            sprite.setX(x);
            sprite.setY(y);
        }
    }

    public short getCenterX() {
        return (short) bounds.getCenterX();
    }

    public short getCenterY() {
        return (short) bounds.getCenterY();
    }

    public byte getFacing() {
        return facing;
    }

    /** Turns the entity; the sprite's current frame is mirrored when facing left. */
    public void setDirection(byte dir) {
        facing = dir;
        if (sprite != null) {
            sprite.setFrameTransform(dir == 1 ? MIRROR : 0);
        }
    }

    public void turnToward(Entity target) {
        // Equal x turns the entity right.
        setDirection(target.getX() < x ? (byte) 1 : (byte) 2);
    }

    // ---- speed and moves against the map ----

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeedY(int speedY) {
        this.speedY = speedY;
    }

    public int getSpeedY() {
        return speedY;
    }

    public void setVelocity(int vx, int vy) {
        speed = vx;
        speedY = vy;
    }

    /** How far of dx the bounds can move before a solid tile. */
    public int clampX(int dx) {
        return BoundsTracker.slideXStatic(getBounds(), dx, canvas, SOLID, true);
    }

    /** How far of dy the bounds can move; downward, platforms stop it too. */
    public int clampY(int dy) {
        return BoundsTracker.slideYStatic(getBounds(), dy, canvas, dy > 0 ? FLOOR : SOLID, true);
    }

    /** How far of dx the bounds can move before a tile of mask. */
    public int clampStep(int mask, int dx) {
        return BoundsTracker.slideXStatic(getBounds(), dx, canvas, mask, true);
    }

    /** How far of dy the bounds can move before a tile of mask. */
    public int clipVertical(int mask, int dy) {
        return BoundsTracker.slideYStatic(getBounds(), dy, canvas, mask, true);
    }

    /** The bounds overlap a tile of mask. */
    public boolean checkBlocked(int mask) {
        return BoundsTracker.findTileMask(getBounds(), canvas, mask) != 0;
    }

    public boolean isObstructed(int dx) {
        return clampX(dx) != dx;
    }

    /** Walks dx as far as the map allows; false when the walk was cut short. */
    public boolean walk(int dx) {
        int allowed = clampX(dx);
        setX(x + allowed);
        if (allowed != dx) {
            // walk only ever sets blocked; it stays set until setBlocked(false).
            blocked = true;
            return false;
        }
        return true;
    }

    /** Nothing pushes a plain entity sideways: 0. */
    public int getPushDirection() {
        return 0;
    }

    /** The first of the mask's tile bits in the row just under the feet, or 0. */
    public int getFlagBits(int mask) {
        Rect r = getBounds();
        // A 1-pixel row starting at the bottom edge of the bounds.
        return BoundsTracker.findTileMask(new Rect(r.x, r.y + r.height, r.width, 1), canvas, mask);
    }

    /** Starts a slide at speed in the facing direction, slowed by friction each tick. */
    public void startSlide(int speed, int friction) {
        slideSpeed = directional(speed, facing);
        this.friction = friction;
    }

    public void knockBack(byte dir, int speed, int friction) {
        slideSpeed = directional(speed, dir);
        this.friction = friction;
    }

    /** One tick of the slide. */
    public void updateSlide() {
        walk(slideSpeed);
        // Friction pulls toward 0 and stops there, so a slide never reverses. A block does not end
        // it. For example, speed 10 and friction 3 walk 10, 7, 4, 1 and then 0 every tick.
        if (slideSpeed > 0) {
            slideSpeed = Math.max(0, slideSpeed - friction);
        } else {
            slideSpeed = Math.min(0, slideSpeed + friction);
        }
    }

    // ---- ground and air ----

    public byte getMoveMode() {
        return moveMode;
    }

    /** 1 puts the entity on the ground, 2 in the air. */
    protected void setMoveMode(byte mode) {
        moveMode = mode;
        if (mode == 1) {
            // Landing clears the fall speed; leaving the ground goes through takeoff, which also
            // records takeoffY.
            fallSpeed = 0;
        }
    }

    public void applyGravity(int gravity, int maxFall) {
        this.gravity = gravity;
        this.maxFall = maxFall;
    }

    /** Stands on the map: the feet cannot move one pixel down. */
    public boolean isOnGround() {
        // dy is positive, so clampY uses FLOOR and standing on a platform counts as ground.
        return clampY(1) < 1;
    }

    /** Leaves the ground without a jump. */
    protected void startFall() {
        takeoff(0, 0);
    }

    /** Jumps up at speed, rising at most height. */
    protected void jump(int speed, int height) {
        takeoff(speed, height);
    }

    /** Bounces up at speed, rising at most height. */
    protected void bounce(int speed, int height) {
        takeoff(speed, height);
    }

    private void takeoff(int speed, int height) {
        moveMode = 2;
        // Up is negative y, so a negative fallSpeed rises.
        fallSpeed = -speed;
        takeoffY = y;
        jumpHeight = height;
    }

    /** Height risen since the takeoff. */
    public int getRiseHeight() {
        return takeoffY - y;
    }

    /** One tick in the air: gravity, the rise limit, then the move; a floor lands the entity. */
    public void updateInAir() {
        // Gravity is added before the maxFall clamp. For example, a jump at speed 8 with gravity 2
        // moves -6, -4, -2, 0 unless the rise cap stops it sooner.
        fallSpeed = Math.min(fallSpeed + gravity, maxFall);
        // With startFall (speed 0) the speed is never negative, so the zero height cap never
        // applies.
        if (fallSpeed < 0 && getRiseHeight() >= jumpHeight) {
            fallSpeed = 0;
        }
        int dy = clampY(fallSpeed);
        setY(y + dy);
        // A cut-short fall lands. A cut-short rise hit a ceiling, so it stops rising and falls
        // from the next tick.
        if (dy != fallSpeed) {
            if (fallSpeed > 0) {
                setMoveMode((byte) 1);
            } else {
                fallSpeed = 0;
            }
        }
    }

    /**
     * Rising becomes falling at the top, and either becomes the landing state on the ground;
     * other states are left to the entity.
     */
    public void setAirPhases(byte rising, byte falling, byte landing) {
        if (moveMode == 1) {
            if (state == rising || state == falling) {
                setState(landing);
            }
        } else if (state == rising && fallSpeed >= 0 && rising != falling) {
            setState(falling);
        }
    }

    // ---- bounds and hits ----

    /** The bounds on the map. */
    public Rect getBounds() {
        return bounds.getComputedRect();
    }

    /** A rectangle given relative to the feet, facing right, placed on the map. */
    public Rect toMapRect(Rect local) {
        Rect r = new Rect(local);
        if (facing == 1) {
            // Mirrored around the feet: local x 4, width 10 becomes -14, so it covers -14..-4.
            r.x = -(r.x + r.width);
        }
        r.translate(x, y);
        return r;
    }

    public Rect getMoveBounds() {
        return getBounds();
    }

    /** The bounds widened by their own width on each side. */
    public Rect getNearRect() {
        Rect r = new Rect(getBounds());
        // For example, bounds at x 100 with width 20 become x 80 with width 60.
        r.x -= r.width;
        r.width *= 3;
        return r;
    }

    /** Everything on screen. */
    public Rect getWideRect() {
        return canvas.getScreenMapper().getViewRect();
    }

    /** Sets the height of the bounds above the feet, keeping their width. */
    public void setBoundsHeight(int height) {
        Rect base = bounds.getBaseRect();
        // The top is at -height, so the rect ends exactly at the feet.
        bounds.setBounds(base.x, -height, base.width, height);
    }

    /** The first walker of the list whose bounds meet the row just under the feet, or null. */
    public Walker findWalker(Vector walkers) {
        Rect r = getBounds();
        Rect feet = new Rect(r.x, r.y + r.height, r.width, 1);
        // The first match in list order wins.
        for (int i = 0; i < walkers.size(); i++) {
            Walker walker = (Walker) walkers.elementAt(i);
            if (isHit(walker, feet)) {
                return walker;
            }
        }
        return null;
    }

    public boolean isTargetedBy(Entity other) {
        return isHit(other, getBounds());
    }

    public boolean isMovable() {
        return !finished;
    }

    /** Damage taken; an entity without a value takes none. */
    public void takeDamage(int amount) {
    }

    public void applyHit(Entity target, int amount, boolean hit) {
        target.takeDamage(amount);
    }

    public boolean canHit(Entity target, Rect area, int amount) {
        return isHit(target, area);
    }

    /** The target is within range pixels to either side of rect. */
    public boolean isInRange(Entity target, Rect rect, int range) {
        // For example, range 5 turns a rect at x 50, width 10 into x 45, width 20.
        return isHit(target, new Rect(rect.x - range, rect.y, rect.width + 2 * range, rect.height));
    }
}
