/*
 * Drives the player character: each update tick reads controller keys, passes control to a handler
 * chosen by the current numeric phase (getState) that may switch phase, then runs ground support
 * checks or airborne physics by move mode, and finally ticks pickups, blink, the action-mode timer
 * and slide. Scripted sequences skip input: a Surface event from one of the create methods is
 * started once through handleEvent(Surface) and then advanced each tick by updateEvent until it
 * returns true. Melee hits go through resolveHit into hitEnemies, hitBoss and hitBlocks, weapons
 * sit in a list of ProjectileTimer bindings, and two skill slots feed summons. initKeys must run
 * before input is read, and loadScene must set the header and bindings before update, since nearly
 * every handler reads header values.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game.GameCanvas;
import app.game.Rect;
import app.input.Keys;

public class BattleScene extends ClampedScroller {

    /**
     * Set by updateState to the first walker found under the entity while it is not on the ground.
     * It is cleared on ground contact, on switching to move mode 2, and by loadScene. moveToTarget
     * carries the entity only while this is non-null.
     */
    private Walker hoverWalker;
    /**
     * Entity position minus hoverWalker position, captured by updateOffsets when the walker is
     * found. moveToTarget moves the entity back to walker position plus this offset, so it rides
     * along as the walker moves.
     */
    private int targetOffsetX;
    private int targetOffsetY;

    /**
     * Combo chaining flags for phases 3 to 6: comboInput records the follow-up key and comboHit
     * records that resolveHit touched something. handleEvent clears both when a combo phase
     * begins, so each step must earn its own hit and input.
     */
    private boolean comboInput;
    private boolean comboHit;
    /**
     * Cleared when phase 14 begins and latched true by handleDash once the dash direction is held.
     * At the dash's last frame it picks run (15) over a slowing stop (16).
     */
    private boolean dashContinue;

    // 键值
    public static long keyLeft;
    public static long keyRight;
    public static long keyStand;
    public static long keyCrouch;
    public static long keyAttack;
    public static long keySkill;
    public static long keyJumpLeft;
    public static long keyJumpRight;
    /**
     * Static key masks, zero until initKeys runs. keyJump and keyStand both get Keys.UP, so while
     * crouched the stand check in handleCrouch takes an up press before tryJump can see it, and
     * from a crouch only the diagonal keys jump.
     */
    public static long keyJump;

    /**
     * Rects in entity-relative coordinates, built from header values by resetMoveBounds and
     * resetAttackBounds during loadScene and null before that. getMoveBounds and getAttackRect
     * pass them through toMapRect before they are tested against other entities' bounds.
     */
    private Rect moveBounds;
    private Rect attackBounds;

    /**
     * blinking marks a flash period counted down in blinkTicks by updateBlink. While it is set,
     * isMovable reports false.
     */
    private boolean blinking;
    private short blinkTicks;

    /**
     * Level configuration read by nearly every handler. loadScene copies GameController's config
     * only when this is still null, so a header assigned earlier is kept.
     */
    public LevelHeader header;
    /**
     * Ticks left in the phase 28 wait that startWait begins. countdown lowers it and returns to
     * phase 1 on reaching 0.
     */
    private short waitTicks;

    /**
     * Level start position and facing from readState. applyStartPosition falls back to these when
     * the save data holds -1.
     */
    private short startX;
    private short startY;
    private byte startFacing;

    // 行为控制开关
    private boolean fourthComboEnabled;
    /**
     * Ability switches read by readState, each gating one input path, such as dashEnabled for
     * tryDash and jumpCancelEnabled for tryFlip. A false flag makes that try method return false,
     * so the input falls through to the remaining checks.
     */
    private boolean dashEnabled;
    private boolean dashStrikeEnabled;
    private boolean jumpCancelEnabled;
    private boolean airJumpEnabled;
    private boolean airFlipEnabled;
    private boolean airAttackEnabled;
    private boolean secondAirAttackEnabled;
    private boolean flipAttackEnabled;
    private boolean secondFlipAttackEnabled;

    private byte jumpCount;
    /**
     * True only after the flip jump launched by handleFlipStart. It makes the air code use phases
     * 20 to 22 and flipGlide instead of 11, 12 and jumpGlide. tryJump and startFall clear it.
     */
    private boolean flipJump;
    /**
     * Upper bound for setMaxValue, copied from the header in loadScene; it stays 0 until then.
     */
    private short maxHpLimit;
    /**
     * previousCoins holds the total from before the latest setCoins call and is read through
     * getPreviousCoins.
     */
    private int coins;
    private int previousCoins;

    private int killCount;
    /**
     * Short counters that the increment and set methods hold at Short.MAX_VALUE rather than
     * letting them wrap. setCounter and setDeathCount clamp only from above.
     */
    private short counter;
    private short deathCount;

    private Vector actionHistory = new Vector();
    /**
     * comboHits is the current run of landed hits, reset by takeDamage and loadScene. maxCombo is
     * the best run and is restored from save data in loadScene.
     */
    private int comboHits;
    private int maxCombo;

    /**
     * Countdown for scripted wait events (kind 109), kept apart from waitTicks, which serves the
     * input-driven phase 28 wait.
     */
    private short waitTimer;

    /**
     * The ItemDef of the current action mode, set with the mode in setActionMode and nulled by
     * clearMode. resolveHit, getMoveStep and setBinding read it only when actionMode is 1 or 2.
     */
    private ItemDef actionData;

    /**
     * actionMode 0 means no mode. Mode 1 adds damage (a binding bonus and the resolveHit
     * multiplier), and mode 2 adds weapon level budget and movement speed. actionTimer counts the
     * mode down in updateModeTimer and clears it on reaching 0.
     */
    private byte actionMode;
    private int actionTimer;

    /**
     * Weapon bindings in load order. selectedIndex and previousIndex index into this list and
     * start at -1 until the first selectBinding.
     */
    private Vector bindingList = new Vector();

    private int selectedIndex = -1;
    private int previousIndex = -1;

    private boolean ready = false;

    /**
     * Parallel arrays over the two skill slots. statIndexes maps slots 0 and 1 to skill indexes 1
     * and 2, which toStatSlot maps back by subtracting 1. maxStats caps each slot, curStats holds
     * its value and lastStats the value before the latest setValue.
     */
    private short[] statIndexes = new short[]{1, 2};
    private short[] maxStats = new short[2];
    private short[] curStats = new short[2];
    private short[] lastStats = new short[2];

    /**
     * statSlot is the selected skill slot that trySkill and getStatIndex read. selectStat moves
     * the old value into previousStatSlot.
     */
    private int previousStatSlot = 0;
    private int statSlot = 0;

    private Rect hitBox = new Rect();

    /**
     * Copies the Keys constants into the static masks; this must run before any update reads
     * input. keyAttack combines the CENTER and FIRE bits into one mask.
     */
    public static void initKeys() {
        keyLeft = Keys.LEFT;
        keyRight = Keys.RIGHT;
        keyStand = Keys.UP;
        keyCrouch = Keys.DOWN;
        keyAttack = Keys.CENTER | Keys.FIRE;
        keySkill = Keys.SKILL;
        keyJump = Keys.UP;
        keyJumpLeft = Keys.UP_LEFT;
        keyJumpRight = Keys.UP_RIGHT;
    }

    /**
     * Reads the level setup in a fixed order: three shorts for start x, y and facing, with facing
     * narrowed to a byte, then ten booleans for the ability flags. The stream must follow this
     * exact layout, since a missing or reordered field shifts every later read.
     */
    public void readState(DataInputStream stream) throws IOException {
        this.startX = stream.readShort();
        this.startY = stream.readShort();
        this.startFacing = (byte) stream.readShort();
        this.dashEnabled = stream.readBoolean();
        this.jumpCancelEnabled = stream.readBoolean();
        this.airJumpEnabled = stream.readBoolean();
        this.airFlipEnabled = stream.readBoolean();
        this.airAttackEnabled = stream.readBoolean();
        this.secondAirAttackEnabled = stream.readBoolean();
        this.flipAttackEnabled = stream.readBoolean();
        this.secondFlipAttackEnabled = stream.readBoolean();
        this.fourthComboEnabled = stream.readBoolean();
        this.dashStrikeEnabled = stream.readBoolean();
        this.dashEnabled = true;
        this.airJumpEnabled = true;
        this.airAttackEnabled = true;
        this.secondAirAttackEnabled = true;
        this.dashStrikeEnabled = true;
    }

    /**
     * entityType 1 is this entity's type value, which hitSkillArea passes to finishOtherMovers.
     */
    public BattleScene() {
        entityType = 1;
    }

    /**
     * The order matters here. The header must be present before the stat maxima and maxHpLimit are
     * read. maxHpLimit has to be set before setMaxValue clamps against it. Bindings must exist
     * before selectBinding(0). items must not hold more than 2 entries, the size of the stat
     * arrays.
     */
    public void loadScene(GameState sceneData) {
        if (this.header == null) {
            this.header = GameController.getInstance().config;
        }

        // Clearing first keeps a reload from appending to the previous level's weapons.
        this.clearBindings();

        int count = sceneData.weapons.length;

        for (int i = 0; i < count; ++i) {
            this.addBinding(this.createBinding(sceneData.weapons[i]));
        }

        // Equips the first binding without the slide notification or the selection effect. weapons
        // must be non-empty, since getBinding(0) on an empty list throws.
        this.selectBinding(0, false, false);
        int itemCount = sceneData.items.length;

        // Each slot's cap is set before its value so setValue clamps against it. With
        // maxSkillPoints 3, a saved value of 5 loads as 3.
        for (int i = 0; i < itemCount; ++i) {
            this.maxStats[i] = header.maxSkillPoints;
            this.setValue(i, sceneData.items[i]);
        }

        this.maxHpLimit = this.header.maxHpLimit;
        this.setMaxValue(sceneData.maxHp);
        this.setValue(sceneData.hp);
        this.setKillCount(sceneData.score);
        this.setMaxCombo(sceneData.maxCombo);
        // A loaded level starts a new hit run, while the best run carries over from the save data.
        this.setComboHits(0);
        this.setCounter(sceneData.health);
        this.setDeathCount(sceneData.deaths);
        this.setCoins(sceneData.coins);
        this.applyStartPosition(sceneData);
        // The rest clears per-level transient state: no walker underfoot, ground move mode (which
        // zeroes jumpCount), fresh body and attack rects, active, not blinking with the sprite
        // visible, and unpaused.
        this.hoverWalker = null;
        this.setMoveMode((byte) 1);
        this.resetMoveBounds();
        this.resetAttackBounds();
        this.setActive(true);
        this.stopBlink();
        this.setPaused(false);
    }

    /**
     * posX, posY and facing each use -1 to mean the level's start value from readState, and they
     * fall back independently. So posX -1 with posY 120 places the entity at startX, 120. Phase 1
     * is applied with the chosen facing.
     */
    public void applyStartPosition(GameState sceneData) {
        short x = sceneData.posX == -1 ? this.startX : sceneData.posX;
        short y = sceneData.posY == -1 ? this.startY : sceneData.posY;
        byte facing = sceneData.facing == -1 ? this.startFacing : sceneData.facing;
        this.setPosition(x, y);
        this.setAction((byte) 1, facing);
    }

    /**
     * A zero offset skips the call entirely. Otherwise moveAndClamp moves by the offset, with the
     * canvas width and height as its limits.
     */
    public void nudge(int offset) {
        if (offset != 0) {
            this.moveAndClamp(offset, Entity.canvas.getWidth(), Entity.canvas.getHeight());
        }
    }

    /**
     * Entry hook for a new phase. It picks the sprite animation frame for the phase and runs entry
     * side effects: combo phases 3 to 6 clear the combo flags, 14 clears dashContinue, 24 starts
     * the hurt blink, and 25 stops it so the dying sprite stays visible. Phase 8 and unlisted
     * phases keep the current frame. Body height and direction are applied after the switch for
     * every phase.
     */
    protected void handleEvent(byte phase, byte subPhase) {
        switch (phase) {
            case 1:
                sprite.setFrame(0);
                break;
            case 2:
                sprite.setFrame(2);
                break;
            case 3:
                this.resetCombo();
                sprite.setFrame(5);
                break;
            case 4:
                this.resetCombo();
                sprite.setFrame(6);
                break;
            case 5:
                this.resetCombo();
                sprite.setFrame(7);
                break;
            case 6:
                this.resetCombo();
                sprite.setFrame(5);
                break;
            case 7:
                sprite.setFrame(21);
                break;
            case 8:
            default:
                break;
            case 9:
                sprite.setFrame(3);
                break;
            case 10:
                sprite.setFrame(4);
                break;
            case 11:
                sprite.setFrame(12);
                break;
            case 12:
                sprite.setFrame(13);
                break;
            case 13:
                sprite.setFrame(24);
                break;
            case 14:
                sprite.setFrame(8);
                this.dashContinue = false;
                break;
            case 15:
                sprite.setFrame(9);
                break;
            case 16:
                sprite.setFrame(10);
                break;
            case 17:
                sprite.setFrame(10);
                break;
            case 18:
                sprite.setFrame(11);
                break;
            case 19:
                sprite.setFrame(12);
                break;
            case 20:
                sprite.setFrame(12);
                break;
            case 21:
                sprite.setFrame(13);
                break;
            case 22:
                sprite.setFrame(22);
                break;
            case 23:
                sprite.setFrame(24);
                break;
            case 24:
                sprite.setFrame(14);
                this.startBlink(this.header.hurtBlinkTicks);
                break;
            case 25:
                sprite.setFrame(16);
                this.stopBlink();
                break;
            case 26:
                sprite.setFrame(17);
                break;
            case 27:
                sprite.setFrame(23);
                break;
            case 28:
                sprite.setFrame(15);
                break;
            case 29:
                sprite.setFrame(18);
                break;
            case 30:
                sprite.setFrame(20);
                break;
            case 31:
                sprite.setFrame(19);
                break;
            case 32:
                sprite.setFrame(22);
                break;
            case 33:
                sprite.setFrame(1);
                break;
            case 34:
                sprite.setFrame(26);
                break;
            case 35:
                sprite.setFrame(25);
        }

        // Crouch phases (9, 10, 30) get crouchHeight and all others standHeight, so the bounds
        // shrink on entering a crouch and are restored on leaving it.
        this.applyBodyHeight(phase);
        this.setDirection(subPhase);
    }

    /**
     * Nothing runs while animating. The phase handler runs first. Then movement runs according to
     * getMoveMode(): 1 for grounded support checks and 2 for airborne physics. Timers and
     * pickups are updated only while active. The effect player advances unless paused.
     */
    public void update() {
        // A paused entity does nothing this tick: state time does not advance and the sprite does
        // not step.
        if (this.isPaused()) {
            return;
        }
        this.tickStateTime();
        // The blocked flag is reset at the start of each tick before any movement runs.
        this.setBlocked(false);
        this.updateEvents();

        // Input handlers per phase. Airborne phases (11, 12, 20, 21) have no entry here and are
        // driven by updateAirborne through move mode 2. Phase 27 and other unlisted phases do
        // nothing in this step.
        switch (this.getState()) {
            case 1:
            case 22:
            case 32:
            case 33:
            case 35:
                this.handleIdle();
                break;
            case 2:
                this.handleWalk();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                this.handleCombo();
                break;
            case 7:
                this.updateSpecialPhase();
                break;
            case 9:
                this.handleCrouch();
                break;
            case 10:
                this.handleCrouchAttack();
                break;
            case 13:
                this.handleAirAttack();
                break;
            case 14:
                this.handleDash();
                break;
            case 15:
                this.handleRun();
                break;
            case 16:
            case 17:
                this.handleDashStop();
                break;
            case 18:
                this.handleDashStrike();
                break;
            case 19:
                this.handleFlipStart();
                break;
            case 23:
                this.handleFlipAttack();
                break;
            case 24:
                this.handleChange((byte) 1, (byte) 25);
                break;
            case 25:
                this.handleDying();
                break;
            case 26:
                this.handleRest();
                break;
            case 28:
                this.countdown();
                break;
            case 29:
                this.handleShot();
                break;
            case 30:
                this.handleCrouchShot();
                break;
            case 31:
                this.handleAirShot();
                break;
            case 34:
                this.handleCounter();
                break;
            default:
                break;
        }

        // Paused is tested again after the handler, so a pause set during this tick skips
        // movement, timers and the sprite step.
        if (!this.isPaused()) {
            switch (this.getMoveMode()) {
                case 1:
                    this.updateState();
                    break;
                case 2:
                    this.updateAirborne();
                    break;
                default:
                    break;
            }

            // Pickups, blink, mode timer and slide tick only while active.
            if (this.isActive()) {
                this.collectPickups();
                this.updateBlink();
                this.updateModeTimer();
                this.updateSlide();
            }
        }

        if (!this.isPaused()) {
            sprite.nextStep();
        }
    }

    /**
     * Scans platforms from the last entry down and activates the first one that targets the
     * entity. Returning true lets handleIdle treat the fire press as used instead of attacking.
     */
    private boolean findWalkerInList() {
        Vector walkers = GameController.getInstance().platforms;

        for (int i = walkers.size() - 1; i >= 0; --i) {
            Walker walker = (Walker) walkers.elementAt(i);
            if (this.isTargetedBy(walker)) {
                walker.activate();
                return true;
            }
        }

        return false;
    }

    /**
     * Same backward scan over chests, starting the chain of the first chest that targets the
     * entity.
     */
    private boolean tryOpenChest() {
        Vector walkers = GameController.getInstance().chests;

        for (int i = walkers.size() - 1; i >= 0; --i) {
            Walker walker = (Walker) walkers.elementAt(i);
            if (this.isTargetedBy(walker)) {
                walker.startChain();
                return true;
            }
        }

        return false;
    }

    /**
     * Zero or negative damage is ignored completely. A survivor enters phase 24 with a hurt flash,
     * and a lethal hit enters phase 25. In both cases the hit-run history and any pending wait are
     * reset.
     * A player with no HP left takes no further hit, so a touch that goes on hitting doesn't
     * restart the fall of phase 25 on every tick.
     */
    public void takeDamage(int damage) {
        if (damage <= 0 || !this.hasValue()) {
            return;
        }
        // The override of decreaseValue also has GameController show the HP loss.
        decreaseValue(damage);
        if (getValue() > 0) {
            this.setState((byte) 24);
            this.startBlink(this.header.hurtBlinkTicks);
            GameController.getInstance().startHurtFlash();
        } else {
            this.setState((byte) 25);
        }
        // Both outcomes end the hit run, cancel any phase 28 wait count and call vibrate with 500.
        this.setComboHits(0);
        this.resetWait();
        GameController.vibrate(500);
    }

    /**
     * Starts a phase 28 wait only when canAct holds: active, not already waiting and not in phase
     * 7. A call during a running wait is ignored and does not restart the count.
     */
    public void startWait(short waitValue) {
        if (canAct()) {
            this.setWaitValue(waitValue);
            this.setState((byte) 28);
        }
    }

    private boolean canAct() {
        if (this.isActive() && !this.isWaiting() && !this.isTimeStopped()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isWaiting() {
        if (this.getState() == 28) {
            return true;
        } else {
            return false;
        }
    }

    private void setWaitValue(short ticks) {
        this.waitTicks = ticks;
    }

    private void resetWait() {
        this.waitTicks = 0;
    }

    private boolean isWaitFinished() {
        if (this.waitTicks <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs each tick in phase 28. With startWait(3) the ticks go 3, 2, 1, 0, and the third tick
     * returns to phase 1. For a wait started with 0 or less this does nothing, so the entity stays
     * in phase 28 until another call sets its state.
     */
    private void countdown() {
        if (this.waitTicks > 0) {
            --this.waitTicks;
            if (this.isWaitFinished()) {
                this.resetWait();
                this.setState((byte) 1);
            }
        }
    }

    /**
     * Input priority from idle-like phases is dash, then jump, then skill, then fire, crouch and
     * walking. The first try that succeeds returns, so the later checks don't run that tick.
     */
    private void handleIdle() {
        if (this.tryDash()) {
            return;
        }
        if (this.tryJump()) {
            return;
        }
        if (this.trySkill()) {
            return;
        }
        // Fire takes the first matching option: attack an overlapping trap, touch an opening chest,
        // attack a block, then use a platform or open a chest. If nothing matches, it
        // falls back to attacking.
        if (app.game.GameCanvas.controller.isHeld(keyAttack)) {
            if (this.reachesAny(GameController.getInstance().traps)) {
                this.startAttack();
            } else if (this.hasOpeningChest()) {
                this.setState((byte) 26);
            } else if (this.reachesAny(GameController.getInstance().switchBlocks)) {
                this.startAttack();
            } else if (!this.findWalkerInList() && !this.tryOpenChest()) {
                this.startAttack();
            }
        } else if (app.game.GameCanvas.controller.isPressed(keyCrouch)) {
            this.setState((byte) 9);
        } else if (app.game.GameCanvas.controller.isHeld(keyLeft)) {
            // Starting to walk enters phase 2 facing left and moves by driftStep this tick.
            // handleWalk uses walkStep from the next tick on.
            this.setAction((byte) 2, (byte) 1);
            this.walk(-this.header.driftStep);
        } else if (app.game.GameCanvas.controller.isHeld(keyRight)) {
            this.setAction((byte) 2, (byte) 2);
            this.walk(this.header.driftStep);
        }

        // The phase is re-read after input, so these transitions apply only when no input changed
        // it. Idle (1) lasting more than 30 ticks of state time switches to pose phase 35, and
        // phases 35, 33 and 32 return to 1 when their animation ends.
        byte phase = this.getState();
        if (phase == 1) {
            if (this.getStateTime() > 30) {
                this.setState((byte) 35);
            }
        } else if ((phase == 35 || phase == 33 || phase == 32)
                && sprite.isLastStep()) {
            this.setState((byte) 1);
        }
    }

    /**
     * Phase 34 resolves its hit on each tick and bumps the counter once, on the last animation
     * step, before returning to idle.
     */
    private void handleCounter() {
        this.resolveHit();
        if (sprite.isLastStep()) {
            this.incrementCounter();
            this.setState((byte) 1);
        }
    }

    /**
     * Without a real weapon the melee chain starts at phase 3. With one, the shot phase 29 begins.
     */
    private void startAttack() {
        if (!this.hasWeapon()) {
            this.setState((byte) 3);
        } else {
            this.setState((byte) 29);
        }
    }

    /**
     * Returns true as soon as the attack rect overlaps any element's bounds, and false for an
     * empty vector. Elements must be Entity instances for the cast.
     */
    private boolean reachesAny(Vector targets) {
        Rect actionBounds = this.getAttackRect();

        for (int i = 0; i < targets.size(); ++i) {
            if (actionBounds.intersects(((Entity) targets.elementAt(i)).getBounds())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true for a chest that targets the entity and reports isSecondState. handleIdle then
     * enters rest phase 26 instead of attacking.
     */
    private boolean hasOpeningChest() {
        Vector chests = GameController.getInstance().chests;

        for (int i = 0; i < chests.size(); ++i) {
            Walker walker = (Walker) chests.elementAt(i);
            if (this.isTargetedBy(walker) && walker.isSecondState()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same dash, jump and skill priority as handleIdle, but fire attacks directly without the
     * trap, chest or platform checks. Releasing all direction keys returns to idle.
     */
    private void handleWalk() {
        if (this.tryDash()) {
            return;
        }
        if (this.tryJump()) {
            return;
        }
        if (this.trySkill()) {
            return;
        }
        if (app.game.GameCanvas.controller.isHeld(keyAttack)) {
            this.startAttack();
        } else if (app.game.GameCanvas.controller.isPressed(keyCrouch)) {
            this.setState((byte) 9);
        } else if (app.game.GameCanvas.controller.isHeld(keyLeft)) {
            // setAction runs only when the facing differs, so holding one direction does not call
            // it on every tick.
            if (this.getFacing() != 1) {
                this.setAction((byte) 2, (byte) 1);
            }

            // getMoveStep adds the mode 2 speed bonus to walkStep.
            this.walk(-this.getMoveStep(this.header.walkStep));
        } else if (app.game.GameCanvas.controller.isHeld(keyRight)) {
            if (this.getFacing() != 2) {
                this.setAction((byte) 2, (byte) 2);
            }

            this.walk(this.getMoveStep(this.header.walkStep));
        } else {
            this.setState((byte) 1);
        }
    }

    /**
     * Movement happens before the cancels, so the tick that starts a flip or a dash strike still
     * moves by dashSpeed. A flip is checked before a dash strike.
     */
    private void handleDash() {
        byte facing = this.getFacing();
        this.walk(Entity.directional(this.getMoveStep(this.header.dashSpeed), facing));
        if (this.tryFlip()) {
            return;
        }
        if (this.tryDashStrike()) {
            return;
        }
        // Holding the facing direction at any point during the dash latches dashContinue.
        // Releasing the key later does not clear the latch.
        if (app.game.GameCanvas.controller.isHeld(keyLeft) && facing == 1
                || app.game.GameCanvas.controller.isHeld(keyRight) && facing == 2) {
            this.dashContinue = true;
        }

        // At the dash's last step a latched hold leads into run phase 15. Otherwise phase 16
        // starts a slide from dashSpeed that slideFriction slows.
        if (sprite.isLastStep()) {
            if (this.dashContinue) {
                this.setState((byte) 15);
            } else {
                this.setState((byte) 16);
                this.startSlide(this.header.dashSpeed, GameController.slideFriction);
            }
        }

    }

    /**
     * The run continues only while the key matching the facing is held. Releasing it or pressing
     * the other way enters phase 17 with a slide from runSpeed. Each trail is placed at the
     * position before this tick's step.
     */
    private void handleRun() {
        byte facing = this.getFacing();
        if (this.tryFlip()) {
            return;
        }
        if (this.tryDashStrike()) {
            return;
        }
        if (app.game.GameCanvas.controller.isHeld(keyLeft) && facing == 1) {
            this.addRunTrail(this.getX(), this.getY(), this.getFacing());
            this.walk(-this.getMoveStep(this.header.runSpeed));
        } else if (app.game.GameCanvas.controller.isHeld(keyRight) && facing == 2) {
            this.addRunTrail(this.getX(), this.getY(), this.getFacing());
            this.walk(this.getMoveStep(this.header.runSpeed));
        } else {
            this.setState((byte) 17);
            this.startSlide(this.header.runSpeed, GameController.slideFriction);
        }

    }

    /**
     * Each tick leaves a stop trail at the current position and advances the slide. On the
     * second-to-last animation step an extra trail goes 6 ahead in the facing direction. On the
     * last step the entity returns to idle and a trail goes 4 ahead. Facing left negates the
     * offset, so at x 50 the last-step trail lands at 46.
     */
    private void handleDashStop() {
        this.addStopTrail(this.getX(), this.getY(), this.getFacing());
        this.updateSlide();
        if (this.tryFlip()) {
            return;
        }
        if (this.tryDashStrike()) {
            return;
        }

        int needAdd = 0;
        int offset = 4;
        if (sprite.getStep() == sprite.getStepCount() - 2) {
            needAdd = 1;
            offset = 6;
        } else if (sprite.isLastStep()) {
            this.setState((byte) 1);
            needAdd = 1;
            offset = 4;
        }

        if (needAdd != 0) {
            byte facing = this.getFacing();
            int actionOffset = facing == 2 ? offset : -offset;
            this.addStopTrail(this.getX() + actionOffset, this.getY(), facing);
        }

    }

    /**
     * Slides and tests the hit on each tick, then recovers through phase 33 when the animation
     * ends.
     */
    private void handleDashStrike() {
        this.updateSlide();
        this.resolveHit();
        if (sprite.isLastStep()) {
            this.setState((byte) 33);
        }
    }

    /**
     * Spawns effect 21 and sets its state to the current sprite step. A negative step is shifted
     * by 6, so -1 becomes 5.
     */
    private void addRunTrail(int x, int y, byte facing) {
        int frame = sprite.getStep();
        if (frame < 0) {
            frame += 6;
        }

        GameController.getInstance().addEffectAt((byte) 21, facing, x, y).setState((byte) frame);
    }

    /**
     * Same as addRunTrail with effect 29 and a shift of 5 for negative steps, so -1 becomes 4.
     */
    private void addStopTrail(int x, int y, byte facing) {
        int frame = sprite.getStep();
        if (frame < 0) {
            frame += 5;
        }

        GameController.getInstance().addEffectAt((byte) 29, facing, x, y).setState((byte) frame);
    }

    /**
     * A successful use calls useSkill with the selected slot's index, which enters phase 7 and
     * spends one point from that slot.
     */
    private boolean trySkill() {
        boolean used = true;
        // Fires on a skill key press or when a hold passes 400 ms. If the selected stat is empty,
        // it returns false so the input falls through to the normal actions.
        if (!app.game.GameCanvas.controller.isPressed(keySkill)
                && !MenuManager.getInstance().isHeldLongerThan(400L)) {
            used = false;
        } else {
            if (!this.isStatPositive(this.statSlot)) {
                return false;
            }

            this.useSkill(this.getStatIndex());
        }

        return used;
    }

    /**
     * Phase 7 is the skill phase that useSkill enters. While in it, canAct and isMovable are
     * false, updateState returns early and updateModeTimer does not count.
     */
    public boolean isTimeStopped() {
        if (this.getState() == 7) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks jump-left, then jump-right, then the straight jump. The diagonal keys set the facing
     * along with phase 11, while the straight key keeps the facing. Each path clears flipJump
     * because these are plain jumps, and jump increments jumpCount.
     */
    private boolean tryJump() {
        boolean used = true;
        if (app.game.GameCanvas.controller.isPressed(keyJumpLeft)) {
            this.setAction((byte) 11, (byte) 1);
            this.jump(this.header.jumpSpeed, this.header.jumpHeight);
            this.flipJump = false;
        } else if (app.game.GameCanvas.controller.isPressed(keyJumpRight)) {
            this.setAction((byte) 11, (byte) 2);
            this.jump(this.header.jumpSpeed, this.header.jumpHeight);
            this.flipJump = false;
        } else if (app.game.GameCanvas.controller.isPressed(keyJump)) {
            this.setState((byte) 11);
            this.jump(this.header.jumpSpeed, this.header.jumpHeight);
            this.flipJump = false;
        } else {
            used = false;
        }

        return used;
    }

    /**
     * Allowed only with airJumpEnabled and jumpCount 1. The nested tryJump raises the count to 2,
     * so a second air jump in the same flight fails. Effect 8 spawns at the position read after
     * the jump call, with timer 1.
     */
    private boolean tryAirJump() {
        boolean used = false;
        if (this.airJumpEnabled && this.jumpCount == 1 && this.tryJump()) {
            byte facing = this.getFacing();
            short x = this.getX();
            short y = this.getY();
            GameController.getInstance().addEffectAt((byte) 8, facing, x, y).setTimer(1);
            used = true;
        }

        return used;
    }

    /**
     * Phase 13 needs a fire press and a jump count that matches an enabled flag. A landed air
     * attack bounces, and bounce also increments jumpCount. A flight therefore goes: jump (1),
     * attack and hit (bounce, 2), a second attack if secondAirAttackEnabled, hit (bounce, 3),
     * after which neither branch matches.
     */
    private boolean tryAirAttack() {
        if (this.airAttackEnabled && this.jumpCount == 1
                && app.game.GameCanvas.controller.isPressed(keyAttack)) {
            this.setState((byte) 13);
            return true;
        } else if (this.secondAirAttackEnabled && this.jumpCount == 2
                && app.game.GameCanvas.controller.isPressed(keyAttack)) {
            this.setState((byte) 13);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A double tap of left or right starts phase 14 facing that way. With dashEnabled false, no
     * input is read.
     */
    private boolean tryDash() {
        if (!this.dashEnabled) {
            return false;
        } else {
            boolean used = true;
            if (app.game.GameCanvas.controller.isDoubleTapped(keyLeft)) {
                this.setAction((byte) 14, (byte) 1);
            } else if (app.game.GameCanvas.controller.isDoubleTapped(keyRight)) {
                this.setAction((byte) 14, (byte) 2);
            } else {
                used = false;
            }

            return used;
        }
    }

    /**
     * Called from the dash, run and dash-stop phases. A fire press enters phase 18 and starts a
     * slide at dashStrikeSpeed.
     */
    private boolean tryDashStrike() {
        if (!this.dashStrikeEnabled) {
            return false;
        } else {
            boolean used = true;
            if (app.game.GameCanvas.controller.isPressed(keyAttack)) {
                this.setState((byte) 18);
                this.startSlide(this.header.dashStrikeSpeed, GameController.slideFriction);
            } else {
                used = false;
            }

            return used;
        }
    }

    /**
     * Accepts the straight jump key or the diagonal jump key that matches the current facing; the
     * diagonal toward the back does not count. A match enters phase 19, whose windup
     * handleFlipStart turns into the actual jump.
     */
    private boolean tryFlip() {
        if (!this.jumpCancelEnabled) {
            return false;
        } else {
            boolean used = false;
            byte facing = this.getFacing();
            boolean pressed = false;
            pressed |= app.game.GameCanvas.controller.isPressed(keyJump);
            pressed |= app.game.GameCanvas.controller.isPressed(keyJumpLeft) && facing == 1;
            pressed |= app.game.GameCanvas.controller.isPressed(keyJumpRight) && facing == 2;
            if (pressed) {
                this.setState((byte) 19);
                used = true;
            }

            return used;
        }
    }

    /**
     * Works only while jumpCount is 1 and airFlipEnabled is set. On success tryFlip has set phase
     * 19, and the flip jump follows at the end of the windup.
     */
    private boolean tryAirFlip() {
        boolean used = false;
        if (this.airFlipEnabled && this.jumpCount == 1 && this.tryFlip()) {
            used = true;
        }

        return used;
    }

    /**
     * Mirrors tryAirAttack for flip jumps, entering phase 23 at counts 1 or 2 under the two flip
     * attack flags.
     */
    private boolean tryFlipAttack() {
        if (this.flipAttackEnabled && this.jumpCount == 1
                && app.game.GameCanvas.controller.isPressed(keyAttack)) {
            this.setState((byte) 23);
            return true;
        } else if (this.secondFlipAttackEnabled && this.jumpCount == 2
                && app.game.GameCanvas.controller.isPressed(keyAttack)) {
            this.setState((byte) 23);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The launch waits for the last step of the windup animation, then enters phase 20 and jumps
     * with the flip speed and height. flipJump is set after jump, so the air code then uses the
     * flip phases.
     */
    private void handleFlipStart() {
        if (sprite.isLastStep()) {
            this.setState((byte) 20);
            this.jump(this.header.flipJumpSpeed, this.header.flipJumpHeight);
            this.flipJump = true;
        }
    }

    /**
     * A hit during phase 13 switches to falling phase 12 and bounces by airAttackBounce.
     */
    private void handleAirAttack() {
        this.bounceOnHit((byte) 12, this.header.airAttackBounce);
    }

    /**
     * A hit during phase 23 switches to flip phase 21 and bounces by flipAttackBounce.
     */
    private void handleFlipAttack() {
        this.bounceOnHit((byte) 21, this.header.flipAttackBounce);
    }

    /**
     * From a crouch, dash is checked before standing, an up press stands (phase 1), and then jump,
     * skill and fire follow. Fire picks crouch shot 30 with a weapon and crouch melee 10 without
     * one. Pressing the facing direction leaves the crouch into phase 2 with a driftStep move,
     * while the other direction only turns in place.
     */
    private void handleCrouch() {
        if (this.tryDash()) {
            return;
        }
        if (app.game.GameCanvas.controller.isPressed(keyStand)) {
            this.setState((byte) 1);
        } else {
            if (this.tryJump()) {
                return;
            }
            if (this.trySkill()) {
                return;
            }
            if (app.game.GameCanvas.controller.isHeld(keyAttack)) {
                if (this.hasWeapon()) {
                    this.setState((byte) 30);
                } else {
                    this.setState((byte) 10);
                }
            } else if (app.game.GameCanvas.controller.isHeld(keyLeft)) {
                if (this.getFacing() == 1) {
                    this.setState((byte) 2);
                    this.walk(-this.header.driftStep);
                } else {
                    this.setDirection((byte) 1);
                }
            } else if (app.game.GameCanvas.controller.isHeld(keyRight)) {
                if (this.getFacing() == 2) {
                    this.setState((byte) 2);
                    this.walk(this.header.driftStep);
                } else {
                    this.setDirection((byte) 2);
                }
            }

        }
    }

    /**
     * The facing can still be turned during the swing. The hit is resolved each tick, and the
     * entity returns to crouch (9) when the animation ends.
     */
    private void handleCrouchAttack() {
        if (app.game.GameCanvas.controller.isHeld(keyLeft)) {
            this.setDirection((byte) 1);
        } else if (app.game.GameCanvas.controller.isHeld(keyRight)) {
            this.setDirection((byte) 2);
        }

        this.resolveHit();
        if (sprite.isLastStep()) {
            this.setState((byte) 9);
        }
    }

    private void resetCombo() {
        this.comboInput = false;
        this.comboHit = false;
    }

    /**
     * Phases 3 and 4 arm the chain on a held fire key, and phase 5 arms it on a held up key.
     * Both a landed hit and the armed input are needed when the animation ends. Phase 6 is reached
     * only when fourthComboEnabled is set. Otherwise the combo ends in phase 33.
     */
    private void handleCombo() {
        // comboHit stays set once any tick of the phase lands a hit. In phase 3, a hit on
        // combo1HitFrame together with fire held at any point before the last step leads to phase
        // 4 at that step.
        if (this.resolveHit()) {
            this.comboHit = true;
        }

        byte phase = this.getState();
        // Phases 3 and 4 read the fire key and phase 5 reads the up key. Once armed, the flag
        // stays set for the rest of the phase.
        if (phase != 3 && phase != 4) {
            if (phase == 5
                    && app.game.GameCanvas.controller.isHeld(keyStand)) {
                this.comboInput = true;
            }
        } else if (app.game.GameCanvas.controller.isHeld(keyAttack)) {
            this.comboInput = true;
        }

        if (sprite.isLastStep()) {
            // a landed hit plus a new press chains into the next combo step
            if (this.comboHit && this.comboInput) {
                if (phase == 3) {
                    this.setState((byte) 4);
                    return;
                }

                if (phase == 4) {
                    this.setState((byte) 5);
                    return;
                }

                if (phase == 5 && this.fourthComboEnabled) {
                    this.setState((byte) 6);
                    return;
                }
            }

            // Without a chain, the last step of any combo phase, including 6, falls to recovery
            // phase 33.
            this.setState((byte) 33);
        }

    }

    /**
     * After step 1, a new fire press fires at once and restarts the shot at step 1 through phases
     * 1 and 29, so quick presses chain shots. Otherwise a shot fires on ticks whose cell equals
     * shotFrame, and the last step returns to idle.
     */
    private void handleShot() {
        if (sprite.getStep() > 1
                && app.game.GameCanvas.controller.isPressed(keyAttack)) {
            this.fireProjectile(
                    this.header.shotOffsetX, this.header.shotOffsetY, (byte) 2);
            this.setState((byte) 1);
            this.setState((byte) 29);
            sprite.setStep(1);
        } else {
            if (sprite.getCurrentCell() == this.header.shotFrame) {
                this.fireProjectile(
                        this.header.shotOffsetX, this.header.shotOffsetY, (byte) 2);
            }

            if (sprite.isLastStep()) {
                this.setState((byte) 1);
            }
        }

    }

    /**
     * Same flow as handleShot with the crouch offsets and frame. The restart goes through phases 9
     * and 30, and the end returns to crouch.
     */
    private void handleCrouchShot() {
        if (sprite.getStep() > 1
                && app.game.GameCanvas.controller.isPressed(keyAttack)) {
            this.fireProjectile(
                    this.header.crouchShotOffsetX, this.header.crouchShotOffsetY, (byte) 2);
            this.setState((byte) 9);
            this.setState((byte) 30);
            sprite.setStep(1);
        } else {
            if (sprite.getCurrentCell() == this.header.crouchShotFrame) {
                this.fireProjectile(
                        this.header.crouchShotOffsetX, this.header.crouchShotOffsetY, (byte) 2);
            }

            if (sprite.isLastStep()) {
                this.setState((byte) 9);
            }
        }

    }

    /**
     * Index 1 calls summonHero and index 2 summonArmy. Any index enters phase 7 and spends one
     * point from slot index minus 1, so index 2 spends from slot 1.
     */
    private void useSkill(int statIndex) {
        if (statIndex == 1) {
            GameController.getInstance().summonHero();
        } else if (statIndex == 2) {
            GameController.getInstance().summonArmy();
        }

        this.setState((byte) 7);
        this.subValue(this.toStatSlot(statIndex), 1);
    }

    /**
     * Maps index 1 to the near rect and 2 to the wide rect; other values give null.
     */
    private Rect getSkillArea(int statIndex) {
        Rect bounds = null;
        if (statIndex == 1) {
            bounds = this.getNearRect();
        } else if (statIndex == 2) {
            bounds = this.getWideRect();
        }

        return bounds;
    }

    /**
     * The area comes from the selected stat index: the near rect for 1 and the wide rect for 2.
     * For any other index it would be null. Every hittable entity inside takes special damage and
     * knockback away from its own facing. The kill count rises for each one this leaves inactive.
     */
    public void hitSkillArea() {
        Rect bounds = this.getSkillArea(this.getStatIndex());
        Vector targets = GameController.getInstance().findTargets(bounds);
        int count = targets.size();

        for (int i = 0; i < count; ++i) {
            ClampedScroller target = (ClampedScroller) targets.elementAt(i);
            if (target.isMovable()) {
                GameController.getInstance().spawnEffect((byte) 4, (byte) 1, target);
                target.takeDamage(this.header.skillDamage);
                target.setAttacker(this);
                target.knockBack(Entity.reverse(target.getFacing()), this.header.skillKnockback,
                        GameController.slideFriction);
                target.takeDamage(this.header.skillDamage);
                if (!target.isActive()) {
                    this.incrementKillCount();
                }

                this.addComboHit();
            }
        }

        GameController.getInstance().finishOtherMovers(entityType);
        GameController.getInstance().refreshTargets();
    }

    private void updateSpecialPhase() {
    }

    private void updateEvents() {
    }

    /**
     * Resolves the hit for the current attack phase. Damage is applied only on the frame equal to
     * that phase's hitFrame, so each swing hits once. Phases that are not listed return false
     * straight away. The result is true if any enemy, boss or breakable block was touched, and
     * handleCombo uses it to unlock combo chaining.
     */
    private boolean resolveHit() {
        boolean hasActivity = false;
        int shakeOnHit = 0;
        byte phase = this.getState();
        byte facing = this.getFacing();
        short hitFrame;
        int damage;
        short hitDamage;

        // Each attack phase selects its own hit frame, damage and hit damage from the header.
        // Combo step 3 (phase 5) and the counter (phase 34) also enable the screen shake.
        switch (phase) {
            case 3:
                hitFrame = this.header.combo1HitFrame;
                damage = this.header.combo1Damage;
                hitDamage = this.header.combo1HitDamage;
                break;
            case 4:
                hitFrame = this.header.combo2HitFrame;
                damage = this.header.combo2Damage;
                hitDamage = this.header.combo2HitDamage;
                break;
            case 5:
                hitFrame = this.header.combo3HitFrame;
                damage = this.header.combo3Damage;
                hitDamage = this.header.combo3HitDamage;
                shakeOnHit = 1;
                break;
            case 6:
                hitFrame = this.header.combo4HitFrame;
                damage = this.header.combo4Damage;
                hitDamage = this.header.combo4HitDamage;
                break;
            case 10:
                hitFrame = this.header.crouchAttackHitFrame;
                damage = this.header.crouchAttackDamage;
                hitDamage = this.header.crouchAttackHitDamage;
                break;
            case 13:
                hitFrame = this.header.airAttackHitFrame;
                damage = this.header.airAttackDamage;
                hitDamage = this.header.airAttackHitDamage;
                break;
            case 18:
                hitFrame = this.header.dashStrikeHitFrame;
                damage = this.header.dashStrikeDamage;
                hitDamage = this.header.dashStrikeHitDamage;
                break;
            case 23:
                hitFrame = this.header.flipAttackHitFrame;
                damage = this.header.flipAttackDamage;
                hitDamage = this.header.flipAttackHitDamage;
                break;
            case 34:
                hitFrame = this.header.counterHitFrame;
                damage = this.header.counterDamage;
                hitDamage = this.header.counterHitDamage;
                shakeOnHit = 1;
                break;
            default:
                return false;
        }

        if (sprite.getCurrentCell() == hitFrame) {
            // In action mode 1 the damage gains damage times the mode multiplier: base 10 with
            // multiplier 1 gives 20, and with 2 gives 30.
            if (this.getActionMode() == 1) {
                damage += damage * this.actionData.getMultiplier();
            }

            // The hit area comes from createCurrentCell(0) on the current sprite cell, so the
            // reach follows the animation frame.
            Rect area = sprite.createCurrentCell(0);

            // All three hit passes run in order, enemies, boss and then blocks, whatever the
            // earlier results. Any non-empty list marks activity.
            Vector enemyList = this.hitEnemies(this, area, damage, hitDamage, facing, false);
            Vector bossList = this.hitBoss(this, area, damage, hitDamage, facing, false);
            Vector blockList = this.hitBlocks(this, area, false);

            int enemyCount = enemyList.size();
            int bossCount = bossList.size();
            int blockCount = blockList.size();

            if (enemyCount > 0 || bossCount > 0 || blockCount > 0) {
                hasActivity = true;
            }

            // Only the combo 3 and counter phases shake the screen, and only when an enemy or the
            // boss was hit; blocks alone do not trigger it.
            if ((enemyCount > 0 || bossCount > 0) && shakeOnHit != 0) {
                GameController.getInstance().shakeScreenWith(1, false);
            }
        }

        return hasActivity;
    }

    /**
     * Collects switch blocks that overlap the area and calls tryAdvanceOnHit on each one. With
     * single set it stops after the first. The vector size of 1 or 5 is only the starting
     * capacity.
     */
    public Vector hitBlocks(Entity attacker, Rect area, boolean single) {
        Vector blocks = GameController.getInstance().switchBlocks;

        Vector result;
        if (single) {
            result = new Vector(1);
        } else {
            result = new Vector(5);
        }

        int count = blocks.size();

        for (int i = 0; i < count; ++i) {
            Walker walker = (Walker) blocks.elementAt(i);
            if (area.intersects(walker.getBounds())) {
                result.addElement(walker);
                walker.tryAdvanceOnHit();
                if (single) {
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Only GameController's active boss is tested, and it must be movable and pass canHit.
     * isActive is read before takeDamage, so the kill count reflects the boss state after applyHit
     * and before this damage. A boss of entityType 4 must be a Mission for the cast.
     */
    public Vector hitBoss(Entity attacker, Rect area, int damage,
                          int hitDamage, byte facing, boolean single) {
        ClampedScroller boss = GameController.getInstance().activeBoss;
        Vector result = new Vector(1);
        if (boss != null && boss.isMovable() && this.canHit(boss, area, damage)) {
            result.addElement(boss);
            // A type-4 boss is struck with the hit damage only after its armor has reached zero.
            // Damage is applied regardless of armor.
            if (boss.entityType == 4 && ((Mission) boss).getTimer() <= 0) {
                attacker.applyHit(boss, hitDamage, true);
            }

            if (!boss.isActive()) {
                this.incrementKillCount();
            }

            this.addComboHit();
            boss.takeDamage(damage);
        }

        return result;
    }

    /**
     * The hit damage is dealt and the combo hit counted before damage is applied. isActive is
     * checked after both, so an enemy finished by either the strike or the damage counts a kill.
     */
    public Vector hitEnemies(Entity attacker, Rect area, int damage,
                           int hitDamage, byte facing, boolean single) {
        // Enemies must be CombatUnit instances. With single set, this returns after the first hit.
        // Otherwise each movable enemy that canHit accepts is struck, and each one adds one combo
        // hit.
        Vector enemies = GameController.getInstance().enemies;

        Vector result;
        if (single) {
            result = new Vector(1);
        } else {
            result = new Vector(5);
        }

        int count = enemies.size();

        for (int i = 0; i < count; ++i) {
            CombatUnit enemy = (CombatUnit) enemies.elementAt(i);
            if (enemy.isMovable() && this.canHit(enemy, area, damage)) {
                result.addElement(enemy);
                attacker.applyHit(enemy, hitDamage, true);
                this.addComboHit();
                enemy.takeDamage(damage);
                if (!enemy.isActive()) {
                    this.incrementKillCount();
                }

                if (single) {
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Returns false when inactive, blinking or in skill phase 7. A blink started by takeDamage or
     * resetAllStats keeps it false until the blink ends.
     */
    public boolean isMovable() {
        if (this.isActive() && !this.blinking
                && this.getState() != 7) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rest phase 26, entered by pressing fire near an opening chest, plays out and returns to
     * idle.
     */
    private void handleRest() {
        if (sprite.isLastStep()) {
            this.setState((byte) 1);
        }
    }

    /**
     * When the fall animation ends, the death count and the death statistic are each bumped
     * once, and the entity moves on to phase 27.
     */
    private void handleDying() {
        if (sprite.isLastStep()) {
            this.incrementDeathCount();
            this.setState((byte) 27);
            ToolState.getInstance().add(ToolState.DEATHS, 1);
        }
    }

    /**
     * Support check for move mode 1; phase 7 skips it entirely, and a grounded entity drops its
     * walker. Otherwise platforms are searched first, then entitiesType6To8, then switchBlocks.
     * The first walker found becomes hoverWalker and its offsets are captured, but only a platform
     * is activated and asked to checkRepeat. With nothing found the entity starts falling and,
     * outside phases 24, 25 and 27, shows plain fall phase 12.
     */
    protected void updateState() {
        byte phase = this.getState();
        if (phase == 7) {
            return;
        }
        if (this.isOnGround()) {
            this.hoverWalker = null;
            return;
        }
        this.hoverWalker = this.findWalker(GameController.getInstance().platforms);
        if (this.hoverWalker != null) {
            this.hoverWalker.activate();
            this.hoverWalker.checkRepeat();
            this.updateOffsets();
            return;
        }
        this.hoverWalker = this.findWalker(GameController.getInstance().entitiesType6To8);
        if (this.hoverWalker != null) {
            this.updateOffsets();
            return;
        }
        this.hoverWalker = this.findWalker(GameController.getInstance().switchBlocks);
        if (this.hoverWalker != null) {
            this.updateOffsets();
            return;
        }
        this.startFall();
        if (!this.isSpecialPhase(phase)) {
            this.setState((byte) 12);
        }
    }

    /**
     * Mode 1 (ground) clears the jump count, as on landing. Mode 2 (air) drops the walker the
     * entity stands on.
     */
    protected void setMoveMode(byte mode) {
        super.setMoveMode(mode);
        switch (mode) {
            case 1:
                this.jumpCount = 0;
                break;
            case 2:
                this.hoverWalker = null;
                break;
            default:
                return;
        }
    }

    private void applyBodyHeight(byte phase) {
        short height = this.header.standHeight;
        if (this.isCrouchPhase(phase)) {
            height = this.header.crouchHeight;
        }

        this.setBoundsHeight(height);
    }

    public boolean isCrouching() {
        return this.isCrouchPhase(this.getState());
    }

    private boolean isCrouchPhase(byte phase) {
        return phase == 9
                || (phase == 10
                || phase == 30);
    }

    /**
     * The rect is centered on x and extends upward from y. bodyWidth 20 and bodyHeight 40 give x
     * -10, y -40, width 20, height 40, so the position is the bottom-center of the body. An odd
     * width such as 21 gives -10 because the shift rounds down.
     */
    private void resetMoveBounds() {
        moveBounds = new Rect(-(this.header.bodyWidth >> 1), -this.header.bodyHeight,
                this.header.bodyWidth, this.header.bodyHeight);
    }

    public Rect getMoveBounds() {
        return this.toMapRect(this.moveBounds);
    }

    /**
     * Same bottom-centered layout from attackWidth and attackHeight. reachesAny tests against this
     * rect.
     */
    private void resetAttackBounds() {
        this.attackBounds = new Rect(-(this.header.attackWidth >> 1),
                -this.header.attackHeight, this.header.attackWidth, this.header.attackHeight);
    }

    public Rect getAttackRect() {
        return this.toMapRect(this.attackBounds);
    }

    /**
     * hoverWalker must be non-null; updateState calls this only right after finding one.
     */
    protected void updateOffsets() {
        this.targetOffsetX = getX() - this.hoverWalker.getX();
        this.targetOffsetY = getY() - this.hoverWalker.getY();
    }

    /**
     * Push direction 1 forces dx 10 and 2 forces -10. Otherwise dx is the gap to the
     * walker-relative spot: with the walker at x 100, targetOffsetX 5 and the entity at 103, dx is
     * 2. Each axis then moves by the smaller of its delta and its clamp result. Nothing happens
     * without a walker.
     */
    public void moveToTarget() {
        if (this.hoverWalker != null) {
            int direction = this.getPushDirection();
            int dx;
            if (direction == 1) {
                dx = 10;
            } else if (direction == 2) {
                dx = -10;
            } else {
                dx = this.hoverWalker.getX() + this.targetOffsetX - this.getX();
            }

            int clampedX = Math.min(dx, this.clampX(dx));
            int dy = this.hoverWalker.getY() + this.targetOffsetY - this.getY();
            this.moveBy(clampedX, Math.min(dy, this.clampY(dy)));
        }
    }

    /**
     * jumpCount counts takeoffs since the last landing, and setMoveMode(1) sets it back to 0. A
     * value of 1 means the first jump, and only then can tryAirJump add the air jump. Releasing
     * the jump keys stops the same press from firing tryJump again on the next frame.
     */
    protected void jump(int speed, int height) {
        super.jump(speed, height);
        ++this.jumpCount;
        GameCanvas.controller.release(keyJumpLeft | keyJumpRight | keyJump);
    }

    /**
     * Counts toward jumpCount like a jump, so bouncing off a hit uses up the air-jump allowance.
     */
    protected void bounce(int speed, int height) {
        super.bounce(speed, height);
        ++this.jumpCount;
    }

    /**
     * Leaving a walker without jumping also counts as a takeoff. A fall off an edge therefore
     * leaves jumpCount at 1, so the air jump is still allowed. Such a fall is a plain one (phase
     * 12), even after a flip jump, and lands through the normal jump's phases (11, 12, 1).
     */
    protected void startFall() {
        super.startFall();
        ++this.jumpCount;
        this.flipJump = false;
    }

    /**
     * Air step for move mode 2: gravity, then drift, then updateInAir, then phase selection and
     * in-air actions.
     */
    private void updateAirborne() {
        byte phase = this.getState();
        int gravity = GameController.defaultGravity;
        // While the facing or straight jump key is held, gravity is reduced by the glide value,
        // which lengthens the airtime. This is skipped in the hurt and death phases (24, 25, 27).
        if (!this.isSpecialPhase(phase) && this.isHoldingJump()) {
            // With defaultGravity 4 and jumpGlide 1, a held jump applies 3 per tick, and a flip
            // jump subtracts flipGlide instead.
            gravity += this.flipJump ? -this.header.flipGlide
                    : -this.header.jumpGlide;
        }

        this.applyGravity(gravity, 20);
        // A held direction, or the held jump key of the facing direction, carries the player
        // sideways by the drift step (driftStep); a wall stops it.
        if (!this.isSpecialPhase(phase)) {
            byte facing = this.getFacing();
            if (app.game.GameCanvas.controller.isHeld(keyLeft)
                    || facing == 1 && app.game.GameCanvas.controller.isHeld(keyJumpLeft)) {
                this.walk(-this.header.driftStep);
            } else if (app.game.GameCanvas.controller.isHeld(keyRight)
                    || facing == 2 && app.game.GameCanvas.controller.isHeld(keyJumpRight)) {
                this.walk(this.header.driftStep);
            }
        }
        this.updateInAir();
        if (this.flipJump) {
            // A flip jump uses phases 20, 21 and 22. In 20 or 21 an air flip is tried before a
            // flip attack, and the flip attack has no weapon check.
            this.setAirPhases((byte) 20, (byte) 21, (byte) 22);
            if (phase == 20 || phase == 21) {
                if (this.tryAirFlip()) {
                    return;
                }

                if (this.tryFlipAttack()) {
                    return;
                }
            }
        } else {
            // After a double jump the landing phase is 32, not 1. handleIdle returns 32 to 1 once
            // its effect finishes.
            if (this.jumpCount == 2) {
                this.setAirPhases((byte) 11, (byte) 12, (byte) 32);
            } else {
                this.setAirPhases((byte) 11, (byte) 12, (byte) 1);
            }

            // In 11 or 12 the air jump takes priority. A fire press then enters air shot phase 31
            // with a weapon, or tries a melee air attack without one; a failed try leaves the
            // phase unchanged.
            if (phase == 11 || phase == 12) {
                if (this.tryAirJump()) {
                    return;
                }

                if (app.game.GameCanvas.controller.isPressed(keyAttack)) {
                    if (this.hasWeapon()) {
                        this.setState((byte) 31);
                    } else {
                        this.tryAirAttack();
                    }
                }
                return;
            }
        }

    }

    /**
     * Counts the straight jump key or the diagonal jump key toward the facing, passing a combined
     * mask to isHeld. A facing other than 1 or 2 gives false.
     */
    private boolean isHoldingJump() {
        boolean holding = false;
        byte facing = this.getFacing();
        if (facing == 1) {
            if (app.game.GameCanvas.controller.isHeld(keyJump | keyJumpLeft)) {
                holding = true;
            }
        } else if (facing == 2 && app.game.GameCanvas.controller.isHeld(keyJump | keyJumpRight)) {
            holding = true;
        }

        return holding;
    }

    /**
     * Hurt (24), dying (25) and 27, entered after the dying animation. These phases block air
     * glide and drift, pickups, and the plain-fall phase change in updateState.
     */
    protected boolean isSpecialPhase(byte phase) {
        return phase == 24 || phase == 25 || phase == 27;
    }

    /**
     * On a landed air hit, the entity switches to the follow-up phase and bounces up by `speed`,
     * using the height risen so far (getRiseHeight). With no hit, a grounded entity ends in phase
     * 33, and an airborne one holds its last frame until it lands.
     */
    private void bounceOnHit(byte phase, int speed) {
        if (this.resolveHit()) {
            this.setState(phase);
            this.applyGravity(GameController.defaultGravity, 20);
            this.bounce(speed, Math.abs(this.getRiseHeight()));
        } else if (sprite.isLastStep()) {
            switch (this.getMoveMode()) {
                case 1:
                    this.setState((byte) 33);
                    break;
                case 2:
                    sprite.setStepBeforeLast();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Fires when the current cell equals airShotFrame. At the last step it restores the phase from
     * before the shot, such as 11 or 12.
     */
    private void handleAirShot() {
        if (sprite.getCurrentCell() == this.header.airShotFrame) {
            this.fireProjectile(this.header.airShotOffsetX,
                    this.header.airShotOffsetY, (byte) 2);
        }

        if (sprite.isLastStep()) {
            this.setState(this.getPreviousState());
            // A shot that ended on the ground (landed during it) lands the jump it came from.
            this.setAirPhases((byte) 11, (byte) 12, (byte) 1);
        }

    }

    private void startBlink(int ticks) {
        this.blinking = true;
        this.blinkTicks = (short) (byte) ticks;
    }

    /**
     * Ends a blink and forces the sprite visible. loadScene and the entry to phase 25 both call
     * it.
     */
    private void stopBlink() {
        this.blinking = false;
        this.blinkTicks = 0;
        sprite.setVisible(true);
    }

    /**
     * Blink countdown. blinkTicks falls by one each active tick, and the sprite is visible only on
     * even counts. A start of 30 runs 31 ticks (30 down to 0) before the count goes negative.
     * stopBlink then clears the flag and forces the sprite visible, so it never ends the blink
     * hidden.
     */
    private void updateBlink() {
        if (this.blinking) {
            // blink: visible on even ticks
            boolean visible = (this.blinkTicks & 1) == 0;
            sprite.setVisible(visible);
            --this.blinkTicks;
            if (this.blinkTicks < 0) {
                this.stopBlink();
            }
        }

    }

    /**
     * Any positive value has GameController show the HP flash; zero or a negative value is only
     * stored.
     */
    public void setTimerValue(int value) {
        super.setTimerValue(value);
        if (value > 0) {
            GameController.getInstance().showHpFlash();
        }

    }

    public void decreaseValue(int amount) {
        super.decreaseValue(amount);
        GameController.getInstance().showHpLoss();
    }

    /**
     * After healing, the timer value becomes the missing HP, so max 5 and value 3 give 2.
     * super.setTimerValue is called directly, so the HP flash in this class's override is not
     * shown.
     */
    public void increaseValue(int amount) {
        super.increaseValue(amount);
        super.setTimerValue(getMaxValue() - this.getValue());
        GameController.getInstance().showHpGain();
    }

    public void setMaxValue(int value) {
        if (value < 1) {
            value = 1;
        } else if (value > this.maxHpLimit) {
            value = this.maxHpLimit;
        }

        // The stored cap is always between 1 and maxHpLimit. With maxHpLimit 5, an input of 0 becomes
        // 1 and 9 becomes 5. maxHpLimit must already be set, which is why loadScene assigns it
        // before calling this.
        this.maxValue = (short) value;
    }

    public int getMaxHpLimit() {
        return this.maxHpLimit;
    }

    /**
     * Refills HP to the stored maximum.
     */
    public void resetStats() {
        this.setValue(this.maxValue);
    }

    /**
     * Refills one skill slot to its cap.
     */
    public void setValueTo(int slot) {
        this.setValue(slot, this.maxStats[slot]);
    }

    /**
     * Refills HP and both skill slots, then blinks for 30 ticks, during which isMovable is false.
     */
    public void resetAllStats() {
        this.resetStats();

        for (int i = 0; i < this.statIndexes.length; ++i) {
            this.setValueTo(i);
        }

        this.startBlink(30);
    }

    /**
     * Shows a floating icon with the amount at the entity's x and the top of its bounds. A
     * negative amount still goes through setCoins, which floors the total at 0.
     */
    public void addCoins(int amount) {
        this.setCoins(this.coins + amount);
        GameController.getInstance().scoreIncreased();
        short x = this.getX();
        int top = this.getBounds().y;
        GameController.getInstance().addFloatingIcon(x, top, amount);
    }

    /**
     * Spending more than is held leaves 0 through setCoins.
     */
    public void spendCoins(int amount) {
        this.setCoins(this.coins - amount);
        GameController.getInstance().scoreDecreased();
    }

    /**
     * previousCoins takes the value from before this change. The new value is floored at 0, so
     * spending 50 from 30 leaves 0.
     */
    public void setCoins(int value) {
        this.previousCoins = this.coins;
        this.coins = value;
        if (this.coins < 0) {
            this.coins = 0;
        }

    }

    public int getCoins() {
        return this.coins;
    }

    public int getPreviousCoins() {
        return this.previousCoins;
    }

    public void incrementKillCount() {
        ++this.killCount;
    }

    public int getKillCount() {
        return this.killCount;
    }

    public void setKillCount(int value) {
        this.killCount = value;
    }

    /**
     * Stops at Short.MAX_VALUE so the short does not wrap negative.
     */
    public void incrementCounter() {
        if (this.counter < Short.MAX_VALUE) {
            ++this.counter;
        }

    }

    public short getCounter() {
        return this.counter;
    }

    /**
     * A value above Short.MAX_VALUE becomes 32767, and negative values are stored unchanged.
     * setDeathCount below follows the same rule.
     */
    public void setCounter(int value) {
        if (value > Short.MAX_VALUE) {
            value = Short.MAX_VALUE;
        }

        this.counter = (short) value;
    }

    public void incrementDeathCount() {
        if (this.deathCount < Short.MAX_VALUE) {
            ++this.deathCount;
        }

    }

    public short getDeathCount() {
        return this.deathCount;
    }

    public void setDeathCount(int value) {
        if (value > Short.MAX_VALUE) {
            value = Short.MAX_VALUE;
        }

        this.deathCount = (short) value;
    }

    /**
     * The combo hits climb by one per hit, and maxCombo tracks its peak. setComboHits(0),
     * which takeDamage calls, starts a new run.
     */
    public void addComboHit() {
        ++this.comboHits;
        if (this.comboHits > this.maxCombo) {
            this.maxCombo = this.comboHits;
        }

        this.actionHistory.addElement(new Integer(this.comboHits));
    }

    public void setComboHits(int value) {
        this.comboHits = value;
    }

    public void setMaxCombo(int value) {
        this.maxCombo = value;
    }

    public int getMaxCombo() {
        return this.maxCombo;
    }

    /**
     * Skipped in phases 24, 25 and 27. Scans traps from the end and triggers each one that is
     * ready and targets the entity, so several can trigger on one tick.
     */
    private void collectPickups() {
        if (this.isSpecialPhase(this.getState())) {
            return;
        }
        Vector pickups = GameController.getInstance().traps;

        for (int i = pickups.size() - 1; i >= 0; --i) {
            Trap pickup = (Trap) pickups.elementAt(i);
            if (pickup.isReady() && this.isTargetedBy(pickup)) {
                pickup.trigger();
            }
        }

    }

    /**
     * Starts a scripted event by kind, from 101 to 112; other kinds do nothing. Afterwards,
     * updateEvent must be called each tick with the same event until it returns true.
     */
    public void handleEvent(Surface event) {
        switch (event.kind) {
            case 101:
                this.startIdleEvent(event);
                break;
            case 102:
                this.startMoveEvent(event);
                break;
            case 103:
                this.startJumpEvent(event);
                break;
            case 104:
                this.startDashEvent(event);
                break;
            case 105:
                this.startPhaseEvent(event);
                break;
            case 106:
                this.startAirAttackEvent(event);
                break;
            case 107:
                this.startStrikeEvent(event);
                break;
            case 108:
                this.startSpecialEvent(event);
                break;
            case 109:
                this.startWaitEvent(event);
                break;
            case 110:
                this.startCounterEvent(event);
                break;
            case 111:
                this.startPoseEvent(event);
                break;
            case 112:
                this.startRecoverEvent(event);
                break;
            default:
                break;
        }

    }

    /**
     * Advances a scripted event by one tick in place of update. It reads no keys, runs no
     * updateModeTimer and does not step the sprite. The result is stored with setResult as well as
     * returned, and unknown kinds report false.
     */
    public boolean updateEvent(Surface event) {
        this.tickStateTime();
        this.setBlocked(false);
        boolean done = false;
        switch (event.kind) {
            case 101:
                done = this.updateIdleEvent(event);
                break;
            case 102:
                done = this.updateMoveEvent(event);
                break;
            case 103:
                done = this.updateJumpEvent(event);
                break;
            case 104:
                done = this.updateDashEvent(event);
                break;
            case 105:
                done = this.updatePhaseEvent(event);
                break;
            case 106:
                done = this.updateAirAttackEvent(event);
                break;
            case 107:
                done = this.updateStrikeEvent(event);
                break;
            case 108:
                done = this.updateSpecialEvent(event);
                break;
            case 109:
                done = this.updateWaitEvent(event);
                break;
            case 110:
                done = this.updateCounterEvent(event);
                break;
            case 111:
                done = this.updatePoseEvent(event);
                break;
            case 112:
                done = this.updateRecoverEvent(event);
                break;
            default:
                break;
        }

        this.setResult(done);
        return done;
    }

    /**
     * args layout: 0 target x, 1 target y, 2 speed per tick.
     */
    public Surface createMoveEvent(int targetX, int targetY, int speed) {
        Surface event = new Surface();
        event.kind = 102;
        event.args = new int[3];
        event.args[0] = targetX;
        event.args[1] = targetY;
        event.args[2] = speed;
        return event;
    }

    /**
     * Only a grounded entity starts walking here. An airborne one is restarted by updateMoveEvent
     * once it lands.
     */
    private void startMoveEvent(Surface event) {
        if (this.getMoveMode() == 1) {
            short x = this.getX();
            short y = this.getY();
            // The entity faces right (2) when the target is at or beyond x, and left otherwise.
            // This only happens when getMoveMode() is 1.
            this.setAction((byte) 2,
                    x <= event.args[0] ? (byte) 2 : (byte) 1);
            this.setPosition(x, y);
        }

    }

    /**
     * On the ground the entity walks by speed and is done once x reaches or passes the target,
     * when it snaps to the target and idles. Facing 2, x 95, speed 4, target 100: 99 is not done,
     * and the next tick reaches 103 and snaps to 100.
     */
    private boolean updateMoveEvent(Surface event) {
        boolean done = false;
        switch (this.getMoveMode()) {
            case 1:
                int targetX = event.args[0];
                int targetY = event.args[1];
                done = this.checkRange(targetX, targetY, event.args[2]);
                if (done) {
                    this.setState((byte) 1);
                    this.setPosition(targetX, targetY);
                }

                this.updateState();
                break;
            case 2:
                this.updateScriptedAir();
                if (this.getMoveMode() == 1) {
                    this.startMoveEvent(event);
                }
                break;
            default:
                break;
        }

        this.updateEnd();
        return done;
    }

    /**
     * Tail of each scripted update, matching the active tail of update except that the action-mode
     * timer does not count.
     */
    private void updateEnd() {
        if (this.isActive()) {
            this.collectPickups();
            this.updateBlink();
            this.updateSlide();
        }

    }

    /**
     * Applies gravity without glide or drift, then the plain or flip air phases according to
     * flipJump, with phase 1 as the third phase for plain jumps.
     */
    private void updateScriptedAir() {
        this.applyGravity(GameController.defaultGravity, 20);
        this.updateInAir();
        if (this.flipJump) {
            this.setAirPhases((byte) 20, (byte) 21, (byte) 22);
        } else {
            this.setAirPhases((byte) 11, (byte) 12, (byte) 1);
        }

    }

    /**
     * Walks one step of speed in the facing direction and compares only x against targetX. A
     * facing other than 1 or 2 never reports reached.
     */
    private boolean checkRange(int targetX, int targetY, int speed) {
        boolean reached = false;
        byte facing = this.getFacing();
        this.walk(Entity.directional(speed, facing));
        short x = this.getX();
        if (facing == 2) {
            if (x >= targetX) {
                reached = true;
            }
        } else if (facing == 1 && x <= targetX) {
            reached = true;
        }

        return reached;
    }

    /**
     * Uses the header's jump speed and height with landY 0, so landing follows the normal support
     * checks.
     */
    public Surface createJumpEvent(byte facing, int height) {
        return this.createJumpEvent(facing, height, this.header.jumpSpeed, this.header.jumpHeight, 0);
    }

    /**
     * args layout: 0 facing, 1 rise height that ends the event, 2 speed, 3 jump height, 4 landY,
     * where a positive landY acts as a floor.
     */
    public Surface createJumpEvent(byte facing, int height, int speed, int jumpHeight, int landY) {
        Surface event = new Surface();
        event.kind = 103;
        event.args = new int[5];
        event.args[0] = facing;
        event.args[1] = height;
        event.args[2] = speed;
        event.args[3] = jumpHeight;
        event.args[4] = landY;
        return event;
    }

    private void startJumpEvent(Surface event) {
        byte facing = (byte) event.args[0];
        int speed = event.args[2];
        int height = event.args[3];
        this.setAction((byte) 11, facing);
        this.jump(speed, height);
    }

    /**
     * On the ground the event is done at once, running the support check only when landY is 0 or
     * less. In the air, a positive landY snaps the entity to that y and grounds it once reached.
     * The event also ends when getRiseHeight reaches args[1].
     */
    private boolean updateJumpEvent(Surface event) {
        boolean done = false;
        int landY = event.args[4];
        switch (this.getMoveMode()) {
            case 1:
                done = true;
                if (landY <= 0) {
                    this.updateState();
                }
                break;
            case 2:
                this.updateScriptedAir();
                if (landY > 0 && this.getY() >= landY) {
                    this.setY(landY);
                    this.setMoveMode((byte) 1);
                }

                if (this.getRiseHeight() >= event.args[1]) {
                    done = true;
                }

                if (this.getMoveMode() == 1) {
                    done = true;
                }
                break;
            default:
                break;
        }

        this.updateEnd();
        return done;
    }

    public Surface createDashEvent(int targetX, int targetY) {
        Surface event = new Surface();
        event.kind = 104;
        event.args = new int[2];
        event.args[0] = targetX;
        event.args[1] = targetY;
        return event;
    }

    /**
     * On the ground only, faces the target (right when it is at or beyond x) and enters dash phase
     * 14.
     */
    private void startDashEvent(Surface event) {
        if (this.getMoveMode() == 1) {
            short x = this.getX();
            short y = this.getY();
            this.setAction((byte) 14,
                    x <= event.args[0] ? (byte) 2 : (byte) 1);
            this.setPosition(x, y);
        }

    }

    /**
     * Phase 14 moves at dashSpeed and becomes run phase 15 at its last step, and 15 moves at
     * runSpeed. Reaching the target snaps the entity to it and idles. A ground tick in any other
     * phase makes no progress, and an airborne entity restarts the dash on landing.
     */
    private boolean updateDashEvent(Surface event) {
        boolean done = false;
        switch (this.getMoveMode()) {
            case 1:
                int targetX = event.args[0];
                int targetY = event.args[1];
                byte phase = this.getState();
                if (phase == 14) {
                    done = this.checkRange(targetX, targetY, this.header.dashSpeed);
                    if (sprite.isLastStep()) {
                        this.setState((byte) 15);
                    }
                } else if (phase == 15) {
                    done = this.checkRange(targetX, targetY,
                            this.header.runSpeed);
                }

                if (done) {
                    this.setState((byte) 1);
                    this.setPosition(targetX, targetY);
                }

                this.updateState();
                break;
            case 2:
                this.updateScriptedAir();
                if (this.getMoveMode() == 1) {
                    this.startDashEvent(event);
                }
                break;
            default:
                break;
        }

        this.updateEnd();
        return done;
    }

    public Surface createStrikeEvent() {
        Surface event = new Surface();
        event.kind = 107;
        return event;
    }

    /**
     * Starts the dash strike as tryDashStrike does, without needing a fire press.
     */
    private void startStrikeEvent(Surface event) {
        this.setState((byte) 18);
        this.startSlide(this.header.dashStrikeSpeed, GameController.slideFriction);
    }

    /**
     * Same per-tick work as handleDashStrike, but the end goes to idle and reports done instead of
     * entering phase 33. Airborne ticks only fall.
     */
    private boolean updateStrikeEvent(Surface event) {
        boolean done = false;
        switch (this.getMoveMode()) {
            case 1:
                this.updateSlide();
                this.resolveHit();
                if (sprite.isLastStep()) {
                    this.setState((byte) 1);
                    done = true;
                }

                this.updateState();
                break;
            case 2:
                this.updateScriptedAir();
                break;
            default:
                break;
        }

        this.updateEnd();
        return done;
    }

    /**
     * args[0] is the phase to enter, and args[1] is 1 when the support check should run on each
     * ground tick.
     */
    public Surface createPhaseEvent(byte phase, boolean settle) {
        Surface event = new Surface();
        event.kind = 105;
        event.args = new int[2];
        event.args[0] = phase;
        event.args[1] = settle ? 1 : 0;
        return event;
    }

    private void startPhaseEvent(Surface event) {
        this.setState((byte) event.args[0]);
    }

    /**
     * On the ground resolveHit runs every tick and hits only in the attack phases it lists. The
     * event ends at the last animation step, back in idle.
     */
    private boolean updatePhaseEvent(Surface event) {
        boolean done = false;
        switch (this.getMoveMode()) {
            case 1:
                this.resolveHit();
                if (sprite.isLastStep()) {
                    this.setState((byte) 1);
                    done = true;
                }

                boolean settle = event.args[1] == 1;
                if (settle) {
                    this.updateState();
                }
                break;
            case 2:
                this.updateScriptedAir();
                break;
            default:
                break;
        }

        this.updateEnd();
        return done;
    }

    /**
     * args[0] is landY, used as in jump events.
     */
    public Surface createAirAttackEvent(int landY) {
        Surface event = new Surface();
        event.kind = 106;
        event.args = new int[1];
        event.args[0] = landY;
        return event;
    }

    private void startAirAttackEvent(Surface event) {
        this.setState((byte) 13);
    }

    /**
     * The attack step runs only while the phase is still 13. A ground tick ends the event at once.
     * In the air the event ends on landing, and a positive landY forces the landing at that y.
     */
    private boolean updateAirAttackEvent(Surface event) {
        boolean done = false;
        int landY = event.args[0];
        if (this.getState() == 13) {
            this.bounceOnHit((byte) 12, this.header.airAttackBounce);
        }

        switch (this.getMoveMode()) {
            case 1:
                if (landY <= 0) {
                    this.updateState();
                }

                done = true;
                break;
            case 2:
                this.updateScriptedAir();
                if (landY > 0 && this.getY() >= landY) {
                    this.setY(landY);
                    this.setMoveMode((byte) 1);
                }

                if (this.getMoveMode() == 1) {
                    done = true;
                }
                break;
            default:
                break;
        }

        this.updateEnd();
        return done;
    }

    public Surface createSpecialEvent() {
        Surface event = new Surface();
        event.kind = 108;
        return event;
    }

    private void startSpecialEvent(Surface event) {
    }

    /**
     * hitSkillArea runs on every tick of this event, not once, until the animation's last step
     * returns to idle.
     */
    private boolean updateSpecialEvent(Surface event) {
        boolean done = false;
        this.hitSkillArea();
        if (sprite.isLastStep()) {
            this.setState((byte) 1);
            done = true;
        }

        return done;
    }

    public Surface createWaitEvent(int ticks) {
        Surface event = new Surface();
        event.kind = 109;
        event.args = new int[1];
        event.args[0] = ticks;
        return event;
    }

    /**
     * The value is narrowed to a short when stored.
     */
    private void startWaitEvent(Surface event) {
        this.waitTimer = (short) event.args[0];
    }

    /**
     * Done on the tick the timer reaches 0, so a start of 3 is done on the third call. A start of
     * 0 or less never finishes.
     */
    private boolean updateWaitEvent(Surface event) {
        boolean done = false;
        if (this.waitTimer > 0) {
            --this.waitTimer;
            if (this.waitTimer == 0) {
                done = true;
            }
        }

        return done;
    }

    public Surface createPoseEvent() {
        Surface event = new Surface();
        event.kind = 111;
        return event;
    }

    /**
     * Pose, counter, recover and idle events each set one phase at start and finish at that
     * animation's last step. The per-phase handling from update does not run for them.
     */
    private void startPoseEvent(Surface event) {
        this.setState((byte) 35);
    }

    private boolean updatePoseEvent(Surface event) {
        boolean done = false;
        if (sprite.isLastStep()) {
            done = true;
        }

        return done;
    }

    public Surface createCounterEvent() {
        Surface event = new Surface();
        event.kind = 110;
        return event;
    }

    private void startCounterEvent(Surface event) {
        this.setState((byte) 34);
    }

    private boolean updateCounterEvent(Surface event) {
        boolean done = false;
        if (sprite.isLastStep()) {
            done = true;
        }

        return done;
    }

    public Surface createRecoverEvent() {
        Surface event = new Surface();
        event.kind = 112;
        return event;
    }

    private void startRecoverEvent(Surface event) {
        this.setState((byte) 33);
    }

    private boolean updateRecoverEvent(Surface event) {
        boolean done = false;
        if (sprite.isLastStep()) {
            done = true;
        }

        return done;
    }

    public Surface createIdleEvent() {
        Surface event = new Surface();
        event.kind = 101;
        return event;
    }

    private void startIdleEvent(Surface event) {
        this.setState((byte) 1);
    }

    private boolean updateIdleEvent(Surface event) {
        boolean done = false;
        if (sprite.isLastStep()) {
            done = true;
        }

        return done;
    }

    /**
     * Paused during phase 7. A positive timer counts down one per active tick and clears the mode
     * at 0. A mode started with a duration of 0 or less stays until clearMode or a different mode
     * replaces it.
     */
    private void updateModeTimer() {
        if (this.isTimeStopped()) {
            return;
        }
        if (actionMode != 0 && actionTimer > 0) {
            --actionTimer;
            if (actionTimer == 0) {
                clearMode();
            }
        }
    }

    /**
     * Picking up the active mode again does not restart it; it only awards that mode's bonus to
     * coins and keeps the current timer. A different mode first clears the old one, which undoes
     * its weapon change and removes its effects. The weapon change is applied only when a real
     * weapon is equipped, and info must not be null.
     */
    public void setActionMode(byte mode, ItemDef info) {
        if (this.actionMode != 0) {
            if (this.actionMode == mode) {
                // The repeat-pickup bonus is speedBonus for mode 1, attackBonus for mode 2 and 0
                // for any other mode.
                short bonus = 0;
                switch (mode) {
                    case 1:
                        bonus = GameController.speedBonus;
                        break;
                    case 2:
                        bonus = GameController.attackBonus;
                        break;
                    default:
                        break;
                }

                this.addCoins(bonus);
                return;
            }

            this.clearMode();
        }

        switch (mode) {
            case 1:
                if (this.hasWeapon()) {
                    this.applyDamageBonus(info);
                }

                this.startModeEffect((byte) 3);
                this.startModeEffect((byte) 28);
                break;
            case 2:
                if (this.hasWeapon()) {
                    this.applyLevelBonus(info);
                }

                this.startModeEffect((byte) 2);
                this.startModeEffect((byte) 27);
                break;
            default:
                break;
        }

        this.actionMode = mode;
        this.actionData = info;
        // The duration seeds the countdown in updateModeTimer.
        this.actionTimer = info.getDuration();
    }

    /**
     * Spawns the effect on this entity with timer -1. endModeEffect removes effects of the same id
     * through finishEffects.
     */
    private void startModeEffect(byte effect) {
        GameController.getInstance().spawnEffect(effect, getFacing(), this).setTimer(-1);
    }

    private void endModeEffect(byte effect) {
        GameController.getInstance().finishEffects(effect);
    }

    /**
     * Adds the binding's current damage times the multiplier: damage 8 with multiplier 2 adds 16,
     * giving 24. It runs on mode start and from setBinding for a newly equipped weapon.
     */
    private void applyDamageBonus(ItemDef info) {
        int bonus = this.binding.getDamage() * info.getMultiplier();
        this.binding.addDamage(bonus);
    }

    /**
     * Adds the level budget that the ItemDef gives for the equipped weapon's id.
     */
    private void applyLevelBonus(ItemDef info) {
        this.binding.addBudget(info.getLevelFor(this.binding.weapon.id));
    }

    /**
     * Undoes the mode by resetting the binding's damage or budget rather than subtracting the
     * bonus, then ends both effects and zeroes mode, data and timer. With no mode active, only the
     * fields are zeroed.
     */
    public void clearMode() {
        switch (this.actionMode) {
            case 1:
                if (this.hasWeapon()) {
                    this.binding.resetDamage();
                }

                this.endModeEffect((byte) 3);
                this.endModeEffect((byte) 28);
                break;
            case 2:
                if (this.hasWeapon()) {
                    this.binding.resetBudget();
                }

                this.endModeEffect((byte) 2);
                this.endModeEffect((byte) 27);
                break;
            default:
                break;
        }

        this.actionMode = 0;
        this.actionData = null;
        this.actionTimer = 0;
    }

    public byte getActionMode() {
        return this.actionMode;
    }

    /**
     * Weapon.NONE gets a fresh Weapon with that id, which hasWeapon treats as unarmed. Any other
     * id is looked up, and a failed lookup returns null.
     */
    public ProjectileTimer createBinding(int kindId) {
        Weapon kind;
        if (kindId == Weapon.NONE) {
            kind = new Weapon();
            kind.id = kindId;
        } else {
            kind = GameController.getInstance().findWeapon(kindId);
        }

        ProjectileTimer binding = null;
        if (kind != null) {
            binding = new ProjectileTimer(this, kind);
        }

        return binding;
    }

    /**
     * Reapplies the active mode to a newly equipped weapon, so switching weapons keeps the mode's
     * damage or level bonus.
     */
    public void setBinding(ProjectileTimer binding) {
        super.setBinding(binding);
        switch (this.actionMode) {
            case 1:
                this.applyDamageBonus(this.actionData);
                break;
            case 2:
                this.applyLevelBonus(this.actionData);
                break;
            default:
                break;
        }

    }

    public void clearBindings() {
        this.bindingList.removeAllElements();
    }

    /**
     * Linear scan by weapon id.
     */
    public boolean hasBinding(int kindId) {
        for (int i = 0; i < this.bindingList.size(); ++i) {
            if (((ProjectileTimer) this.bindingList.elementAt(i)).weapon.id == kindId) {
                return true;
            }
        }

        return false;
    }

    /**
     * False with no binding or with the NONE placeholder, which sends attacks to the melee phases
     * instead of shots.
     */
    public boolean hasWeapon() {
        if (this.binding != null && this.binding.weapon.id != Weapon.NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the new binding's index, the last position.
     */
    public int addBinding(ProjectileTimer binding) {
        this.bindingList.addElement(binding);
        return this.bindingList.size() - 1;
    }

    /**
     * Cycles with wraparound, notification and effect; with one binding or none, nothing changes.
     * With three bindings, index 2 goes to 0.
     */
    public void nextBinding() {
        if (this.hasMultipleBindings()) {
            this.selectBinding(this.nextIndex(this.selectedIndex), true, true);
        }

    }

    public boolean hasMultipleBindings() {
        if (this.bindingList.size() > 1) {
            return true;
        } else {
            return false;
        }
    }

    public int getBindingCount() {
        return this.bindingList.size();
    }

    public ProjectileTimer getBinding(int index) {
        return (ProjectileTimer) this.bindingList.elementAt(index);
    }

    /**
     * Needs a prior selectBinding, since selectedIndex starts at -1.
     */
    public int getSelectedKind() {
        return this.getBinding(this.selectedIndex).weapon.id;
    }

    /**
     * previousIndex is -1 after the first selectBinding on a fresh entity, and elementAt(-1)
     * throws, so this needs a second selection first.
     */
    public int getPreviousKind() {
        return this.getBinding(this.previousIndex).weapon.id;
    }

    private int nextIndex(int index) {
        int next = index + 1;
        if (next >= this.getBindingCount()) {
            next = 0;
        }

        return next;
    }

    /**
     * The weapon is equipped before the indices change, so previousIndex holds the old selection
     * when the hooks run. The index must be valid for bindingList.
     */
    public void selectBinding(int index, boolean notify, boolean showEffect) {
        this.setBinding(this.getBinding(index));
        this.previousIndex = this.selectedIndex;
        this.selectedIndex = index;
        if (notify) {
            GameController.getInstance().slideWeapon();
        }

        if (showEffect) {
            byte effect = (byte) Actor.mapTypeToFrame(this.getSelectedKind());
            GameController.getInstance().spawnEffect(effect, this.getFacing(), this);
        }

    }

    /**
     * Mode 2 adds the ItemDef speed bonus: walkStep 3 with bonus 2 gives 5. Walk, run and dash
     * steps use it, but drift steps do not.
     */
    private int getMoveStep(int speed) {
        int step = speed;
        if (this.actionMode == 2) {
            step += this.actionData.getSpeedBonus();
        }

        return step;
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * Moves to the other slot with notification and effect; with two slots, 0 and 1 alternate.
     */
    public void nextStat() {
        this.selectStat(this.nextStatSlot(this.statSlot), true, true);
    }

    /**
     * Selecting the current slot suppresses the slide notification but still spawns the effect
     * when asked, and previousStatSlot then equals the slot.
     */
    public void selectStat(int slot, boolean notify, boolean showEffect) {
        if (this.statSlot == slot) {
            notify = false;
        }

        this.previousStatSlot = this.statSlot;
        this.statSlot = slot;
        if (notify) {
            GameController.getInstance().slideSkill();
        }

        if (showEffect) {
            byte effect = (byte) Actor.mapIndexToFrame(this.getStatIndex());
            GameController.getInstance().spawnEffect(effect, this.getFacing(), this);
        }

    }

    /**
     * Matches the length of the stat arrays.
     */
    public static int getStatCount() {
        return 2;
    }

    public int getStatSlot() {
        return this.statSlot;
    }

    public int getPreviousStatSlot() {
        return this.previousStatSlot;
    }

    /**
     * statSlot must stay within 0..1, which nextStatSlot keeps by wrapping. The result is 1 or 2,
     * the form that useSkill and getSkillArea expect.
     */
    public int getStatIndex() {
        return this.statIndexes[this.statSlot];
    }

    /**
     * Inverse of statIndexes: index 1 maps to slot 0 and 2 to slot 1.
     */
    public int toStatSlot(int statIndex) {
        return statIndex - 1;
    }

    /**
     * Clamps to 0..maxStats[slot] before storing and saves the old value in lastStats. With cap 3,
     * 5 stores 3 and -1 stores 0. slot must be 0 or 1.
     */
    public void setValue(int slot, int value) {
        if (value >= this.maxStats[slot]) {
            value = this.maxStats[slot];
        } else if (value < 0) {
            value = 0;
        }

        this.lastStats[slot] = this.curStats[slot];
        this.curStats[slot] = (short) value;
    }

    /**
     * Relative change through setValue, so the result clamps the same way; subValue below does the
     * same.
     */
    public void addValue(int slot, int amount) {
        this.setValue(slot, this.curStats[slot] + amount);
    }

    public void subValue(int slot, int amount) {
        this.setValue(slot, this.curStats[slot] - amount);
    }

    public short getStat(int slot) {
        return this.curStats[slot];
    }

    public short getMaxStat(int slot) {
        return this.maxStats[slot];
    }

    public boolean isStatPositive(int slot) {
        if (this.getStat(slot) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isCurrentStatPositive() {
        return this.isStatPositive(this.statSlot);
    }

    /**
     * Wraps at the array length, so slot 1 goes to 0.
     */
    private int nextStatSlot(int slot) {
        int next = slot + 1;
        if (next >= this.curStats.length) {
            next = 0;
        }

        return next;
    }

}
