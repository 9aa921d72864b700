import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.RawImage;
import app.game.FixedMath;
import engine.core.SpriteData;
import app.game.Rect;
import app.motion.Route;

/**
 * Sprite actor whose image, animation and behaviour are chosen by its kind.
 */
public class Actor extends Entity {
    // Resource tables
    /** Shared image/atlas pools, indexed by a slot chosen per kind. */
    private static Image[] images;
    /**
     * Atlas pool used only by kinds 21 and 29; every other kind draws a plain image.
     */
    private static RawImage[] sprites;
    /**
     * Shared by both setters, so whichever of setImages or setSprites runs last decides the level
     * table.
     */
    private static SpriteData[] infos;
    
    private byte type;
    private byte frame;
    /**
     * Starts at 1 so an actor whose timer is never set is removed after its animation reaches the
     * last step once.
     */
    private short timer = 1;
    private Entity target;
    private short damage;
    private short knockSpeed;
    private Route route;

    /**
     * Must run before any actor is built; the constructor indexes these arrays without a null
     * check.
     */
    public static void setImages(Image[] imgs, SpriteData[] lvls) {
        images = imgs;
        infos = lvls;
    }
    
    public static void setSprites(RawImage[] atlases, SpriteData[] lvls) {
        sprites = atlases;
        infos = lvls;
    }
    
    /**
     * After this, constructing any actor fails until the pools are set again.
     */
    public static void clearResources() {
        images = null;
        sprites = null;
        infos = null;
    }
    
    /**
     * Initializes the actor with a specific visual/behavior type.
     * @param type Actor kind
     */
    private Actor(byte type) {
        // Kind 25 has no case and is rejected with IllegalArgumentException, as is any value
        // outside 1..29.
        this.type = type;
        
        Image img = null;
        RawImage atlas = null;
        SpriteData info = null;
        int initialFrame = 0;
        
        // Initial visual setup and resource loading
        switch (this.type) {
            case 1:
                img = images[0]; info = infos[0];
                break;
            case 2:
                img = images[10]; info = infos[10];
                break;
            case 3:
                img = images[11]; info = infos[11];
                break;
            case 4:
                img = images[20]; info = infos[20];
                break;
            case 5:
                img = images[26]; info = infos[26];
                break;
            case 6:
                img = images[3]; info = infos[3];
                break;
            case 7:
                img = images[19]; info = infos[19];
                break;
            case 8:
                img = images[21]; info = infos[21];
                break;
            case 9:
                img = images[23]; info = infos[23];
                break;
            case 10:
                img = images[22]; info = infos[22];
                break;
            case 11:
                img = images[4]; info = infos[4];
                break;
            case 12:
                img = images[5]; info = infos[5];
                break;
            case 13:
                img = images[6]; info = infos[6];
                break;
            case 14:
                img = images[7]; info = infos[7];
                break;
            case 15:
                img = images[1]; info = infos[1];
                break;
            case 16:
                img = images[2]; info = infos[2];
                break;
            case 17:
                img = images[16]; info = infos[16];
                break;
            case 18:
                img = images[17]; info = infos[17];
                break;
            case 19:
            // Kinds 19 and 20 share one image slot and differ only by their starting state.
            case 20:
                img = images[18]; info = infos[18];
                break;
            case 21:
                atlas = sprites[24]; info = infos[24];
                break;
            case 22:
                img = images[8]; info = infos[8];
                break;
            case 23:
                img = images[9]; info = infos[9];
                break;
            case 24:
                img = images[14]; info = infos[14];
                break;
            case 26:
                img = images[15]; info = infos[15];
                break;
            case 27:
                img = images[12]; info = infos[12];
                break;
            case 28:
                img = images[13]; info = infos[13];
                break;
            case 29:
                atlas = sprites[25]; info = infos[25];
                break;
            default:
                throw new IllegalArgumentException();
        }
        
        // Kinds 21 and 29 are the only ones that loaded an atlas; every other kind has img set and
        // atlas null.
        if (this.type == 21 || this.type == 29) {
            setSprite(atlas, info);
        } else {
            setSprite(img, info);
        }
        
        // Initial State Setup
        switch (this.type) {
            // Kind 18 defers setState and tickStateTime to initPath, which createPath calls right
            // after construction.
            case 18:
                break;
            case 19:
            case 20:
                initState();
                break;
            case 21:
            case 29:
                resetTimer();
                break;
            default:
                // initialFrame is always 0 here, so the default kinds start on frame 0.
                frame = (byte) initialFrame;
                setState((byte) 1); 
                tickStateTime();
                break;
        }
    }
    
    /**
     * Returns the actor's behavior type (determines sprite and logic branch).
     */
    public byte getType() {
        return type;
    }
    
    // Factory helpers
    /**
     * Creates an actor at a specific screen position.
     * @param type Actor type
     * @param dir Facing passed to setDirection
     * @param x X
     * @param y Y
     * @return The created actor instance
     */
    public static Actor createAt(byte type, byte dir, int x, int y) {
        Actor a = new Actor(type);
        a.setDirection(dir);
        a.setPosition(x, y);
        return a;
    }
    
    /**
     * Creates an actor that sticks to a target object.
     * @param type Actor type
     * @param dir Facing passed to setDirection
     * @param target Target entity
     * @return The created actor instance
     */
    public static Actor createTargeted(byte type, byte dir, Entity target) {
        Actor a = new Actor(type);
        a.setDirection(dir);
        a.target = target;
        // Needs the target set first; alignToTarget returns early when target is null.
        a.alignToTarget();
        return a;
    }
    
    /**
     * Creates a kind-18 actor that moves along a route toward the source.
     */
    public static Actor createPath(Entity source, int speed, int turnRate, int startHeading) {
        // The route is built in initPath before alignToTarget, since kind 18 alignment steps the
        // route and would fail on a null route.
        Actor a = new Actor((byte) 18);
        a.initPath(speed, turnRate, startHeading);
        a.target = source;
        a.alignToTarget();
        return a;
    }
    
    /**
     * Creates an actor placed relative to the mission and given a repeat count (setTimer).
     * @param type Actor type
     * @param target Target entity
     * @param repeats Value passed to setTimer
     */
    public static Actor createChasing(byte type, Entity target, int repeats) {
        Actor a = new Actor(type);
        a.target = target;
        // Initialize position from the mission
        a.followMission();
        a.setTimer(repeats);
        return a;
    }
    
    /**
     * Positions the actor relative to its target.
     */
    private void alignToTarget() {
        if (target == null) return;
        
        if (type == 18) {
            moveToTarget();
            return;
        }

        if (type == 3 || type == 2) {
            // Target Center
            setPosition(target.getCenterX(), target.getCenterY());
            return;
        }
        
        if (type == 28 || type == 27) {
            // Target center shifted up by the bounds
            Rect bounds = target.getBounds();
            setPosition(
                target.getCenterX(),
                target.getCenterY() - bounds.height
            );
            return;
        }
        
        // Default: target position
        setPosition(target.getX(), target.getY());
    }
    
    public void setTimer(int val) {
        // Zero is rejected because the update loop treats 0 as expired.
        if (val == 0) throw new IllegalArgumentException();
        this.timer = (short) val;
    }

    /**
     * Configure frame and mirror based on state.
     */
    protected void handleEvent(byte index, byte dir) {
        switch (type) {
            case 7:
            case 8:
                sprite.setFrame(frame);
                setDirection(dir);
                break;
            case 15:
            case 24:
                sprite.setFrame(frame);
                setDirection(dir);
                break;
            case 18:
                setDirectionFrame(index, dir);
                break;
            case 19:
            case 20:
                setAnimFrame(index, dir);
                break;
            case 21:
            case 29:
                // Second set of atlas frames starts at 6
                int f = index;
                // Facing 1 selects the second set, e.g. index 2 gives frame 8.
                if (dir == 1) f += 6;
                sprite.setFrame(f);
                break;
            default:
                sprite.setFrame(frame);
                break;
        }
    }
    
    // State Machine (Update)
    public void update() {
        if (isRemoved()) return;
        
        // Cleared on every live tick before any branch can mark the actor again.
        setBlocked(false);
        
        // 1. Logic Dispatch
        switch (type) {
            case 18:
                updateRouting();
                break;
            case 19:
            case 20:
                updateChase();
                break;
            case 21:
            case 29:
                decayTimer();
                break;
            default:
                // Default Logic follows target
                alignToTarget();
                // Count down repeats each time the animation reaches its last step
                if (sprite.isLastStep()) {
                    if (timer > 0) {
                        timer--;
                    }
                    
                    if (timer == 0) {
                        // Animation Ended and Timer Expired
                        setFinished(true);
                        // Returning here keeps the removed actor from stepping its animation once
                        // more.
                        return; // Skip animation advance
                    }
                }
                break;
        }
        
        // 2. Animation Trigger
        if (!isPaused()) {
            // Kinds 18, 19, 20, 21 and 29 also reach this step, so their animation advances every
            // tick.
            sprite.nextStep();
        }
    }
    
    public void paint(Graphics g) {
        switch (type) {
            case 21:
            case 29:
                paintIfVisible(g);
                break;
            default:
                super.paint(g);
                break;
        }
    }

    // Path Behavior (kind 18)
    
    /**
     * Initializes the actor as a route-following object.
     */
    public void initPath(int speed, int turnRate, int startHeading) {
        setState((byte) 1);
        tickStateTime();
        
        route = new Route();
        // Speed, turn rate and start heading are converted to fixed point before build consumes
        // them.
        route.setSpeed(FixedMath.fromLong(speed));
        route.setTurnRate(FixedMath.fromLong(turnRate));
        route.setStartHeading(FixedMath.fromLong(startHeading));
        route.build();
    }
    
    private void updateRouting() {
        switch (getState()) {
            case 1:
                alignToTarget();
                break;
            case 2:
                if (sprite.isLastStep()) {
                    // Phase 2, set by stop, lets the animation reach its last step and then
                    // removes the actor.
                    setFinished(true);
                }
                break;
        }
    }
    
    private void moveToTarget() {
        // Get Target Pos (World)
        int tx = target.getX();
        int ty = target.getY();
        
        route.setTarget(FixedMath.fromLong(tx), FixedMath.fromLong(ty));
        // One route step per call, so the actor approaches the target's top-left corner gradually
        // instead of snapping to it.
        route.step();
        
        long x = route.getX();
        long y = route.getY();
        
        // Update Position
        setPosition((int)FixedMath.toLong(x), (int)FixedMath.toLong(y));
    }
    
    /**
     * Only indices 1 and 2 change the frame; any other index leaves the current frame as it is.
     */
    private void setDirectionFrame(byte index, byte dir) {
        switch (index) {
            case 1:  sprite.setFrame(0); break;
            case 2: sprite.setFrame(1); break;
        }
    }
    
    public void stop() {
        setState((byte) 2);
    }
    
    /**
     * Checks if the actor is in its exit phase.
     */
    public boolean isFinished() {
        return getState() == 2;
    }

    // Chasing Behavior (kinds 19 and 20)
    
    private void initState() {
        switch (type) {
            case 19:
                setState((byte) 1);
                break;
            case 20:
                setState((byte) 3);
                break;
        }
        tickStateTime();
    }
    
    private void setAnimFrame(byte index, byte dir) {
        switch (index) {
            case 1: sprite.setFrame(0); break;
            case 2: sprite.setFrame(1); break;
            case 3: sprite.setFrame(2); break;
            case 4: sprite.setFrame(3); break;
        }
    }
    
    private void updateChase() {
        // Animation Logic
        switch (getState()) {
            case 1:
            case 3:
                if (sprite.isLastStep()) {
                    // Holds phases 1 and 3 on their second-to-last step, so the loop never reaches
                    // the end on its own.
                    sprite.setStepBeforeLast();
                }
                break;
        }
        
        if (target != null) {
            followMission();
        }
        
        tickStateTime();
        
        // Collision Logic (every frame)
        if (tryGrab(sprite.createCurrentCell(0))) {
            ((Mission) GameController.getInstance().secondBoss).onEvent(type);
        }
    }

    /**
     * Places the actor at the mission's position, offset by the bonus for this kind
     * and mirrored when the mission faces direction 2.
     */
    private void followMission() {
        Mission mission = GameController.getInstance().secondBoss;
        
        short mx = mission.getCenterX();
        
        int offset = mission.getBonus(type);
        // Mirrors the offset when the mission faces direction 2, e.g. centre 120 with bonus 16
        // gives x 104.
        if (mission.getFacing() == 2) offset = -offset;
        
        setX(mx + offset);
    }
    
    public void endState() {
        switch (type) {
            case 19:
                setState((byte) 2);
                break;
            case 20:
                setState((byte) 4);
                break;
        }
    }
    
    private boolean tryGrab(Rect bounds) {
        BattleScene battleScene = GameController.getInstance().player;
        
        // The cell must lie wholly inside the scene's bounds; touching the edge alone is not
        // enough.
        if (battleScene.isActive() && battleScene.getBounds().containsRect(bounds)) {

            byte backDir = Entity.reverse(battleScene.getFacing());
            
            // damage and knockSpeed are read here, so setDamage and setKnockSpeed must be called
            // before a grab can happen.
            battleScene.takeDamage(damage);
            battleScene.knockBack(backDir, knockSpeed, GameController.slideFriction);
            return true;
        }
        return false;
    }
    
    // --- Timed Behavior (kinds 21 and 29) ---
    
    private void resetTimer() {
        timer = 255;
    }
    
    private void decayTimer() {
        // Drops 35 per tick from 255 and stays at a floor of 20: 255, 220, 185, ..., 45, 20, 20.
        timer -= 35;
        if (timer <= 20) timer = 20;
        
        if (sprite.isLastStep()) {
            setFinished(true);
        }
    }

    private void paintIfVisible(Graphics g) {
        if (isRemoved()) {
            return;
        }
        // The timer value sets the atlas alpha, so the sprite fades as the timer
        // decays.
        sprite.setAtlasAlpha(timer);
        super.paint(g);
    }
    
    public void setDamage(short damage) { this.damage = damage; }
    public void setKnockSpeed(short knockSpeed) { this.knockSpeed = knockSpeed; }
    
    // Mapping Helpers
    
    public static int mapTypeToFrame(int type) {
        // Any kind not matched returns frame 0.
        int frame = 0;
        if (type == Weapon.DEFAULT_ID) frame = 11;
        else if (type == Weapon.AXE_ID) frame = 12;
        else if (type == Weapon.DAGGER_ID) frame = 14;
        else if (type == Weapon.SPEAR_ID) frame = 13;
        return frame;
    }
    
    public static int mapIndexToFrame(int index) {
        int frame = 0;
        // Indices other than 1 and 2 map to frame 0.
        if (index == 1) frame = 22;
        else if (index == 2) frame = 23;
        return frame;
    }
}
