import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game.GameCanvas;
import app.game.Rect;
import app.input.Keys;

public class BattleScene extends ClampedScroller {

    private Walker hoverWalker;
    private int targetOffsetX;
    private int targetOffsetY;

    private boolean cancelAllowed;
    private boolean comboHit;
    private boolean dashContinue;

    // 键值
    public static long keyLeft;
    public static long keyRight;
    public static long keyConfirm;
    public static long keyCancel;
    public static long keyAny;
    public static long keyMenu;
    public static long keyUp;
    public static long keyDown;
    public static long keyFire;

    private Rect moveBounds;
    private Rect attackBounds;

    private boolean statActive;
    private short statFlags;

    public LevelHeader header;
    private short waitTicks;

    private short startX;
    private short startY;
    private byte startFacing;

    // 行为控制开关
    private boolean fourthComboEnabled;
    private boolean dashEnabled;
    private boolean dashStrikeEnabled;
    private boolean jumpCancelEnabled;
    private boolean airJumpEnabled;
    private boolean airFlipEnabled;
    private boolean airAttackEnabled;
    private boolean secondAirAttackEnabled;
    private boolean flipAttackEnabled;
    private boolean secondFlipAttackEnabled;

    private byte actionPhase;
    private boolean specialJump;
    private short maxLevel;
    private int cursorX;
    private int previousCursorX;

    private int moveCount;
    private short counter;
    private short effectCounter;

    private Vector actionHistory = new Vector();
    private int historyIndex;
    private int maxHistory;

    private short waitTimer;

    private ItemDef actionData;

    private byte actionMode;
    private int actionTimer;

    private Vector actionList = new Vector();

    private int selectedIndex = -1;
    private int previousIndex = -1;

    private boolean ready = false;

    private short[] statIndexes = new short[]{1, 2};
    private short[] maxStats = new short[2];
    private short[] curStats = new short[2];
    private short[] lastStats = new short[2];

    private int previousStatSlot = 0;
    private int statSlot = 0;

    private Rect hitBox = new Rect();

    /**
     * This must run before any input is read, because the key masks stay 0 until it does.
     */
    public static void initKeys() {
        keyLeft = Keys.LEFT;
        keyRight = Keys.RIGHT;
        keyConfirm = Keys.UP;
        keyCancel = Keys.DOWN;
        keyAny = Keys.CENTER | Keys.FIRE;
        keyMenu = Keys.SKILL;
        keyFire = Keys.UP;
        keyUp = Keys.UP_LEFT;
        keyDown = Keys.UP_RIGHT;
    }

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

    public BattleScene() {
        entityType = 1;
    }

    /**
     * The order matters here. The header must be present before the stat maxima and maxLevel are
     * read. maxLevel has to be set before setMaxValue clamps against it. Bindings must exist
     * before selectBinding(0). items must not hold more than 2 entries, the size of the stat
     * arrays.
     */
    public void loadScene(GameState sceneData) {
        if (this.header == null) {
            this.header = GameController.getInstance().config;
        }

        this.clearActions();

        int count = sceneData.counters.length;

        for (int i = 0; i < count; ++i) {
            this.addBinding(this.createBinding(sceneData.counters[i]));
        }

        this.selectBinding(0, false, false);
        int itemCount = sceneData.items.length;

        for (int i = 0; i < itemCount; ++i) {
            this.maxStats[i] = header.mapHeight;
            this.setValue(i, sceneData.items[i]);
        }

        this.maxLevel = this.header.header56;
        this.setMaxValue(sceneData.unlockedLevel);
        this.setValue(sceneData.currentLevel);
        this.setMoveCount(sceneData.score);
        this.setMaxHistory(sceneData.lives);
        this.setHistoryIndex(0);
        this.setWaitTimer(sceneData.health);
        this.setTimer(sceneData.energy);
        this.setCursorPosition(sceneData.coins);
        this.applyOffsets(sceneData);
        this.hoverWalker = null;
        this.resetBattle((byte) 1);
        this.resetMoveBounds();
        this.resetAttackBounds();
        this.setActive(true);
        this.resetCounters();
        this.resetPending(false);
    }

    public void applyOffsets(GameState sceneData) {
        // A value of -1 in saved data means none was stored, so the level's start position or
        // facing is used.
        short x = sceneData.stage == -1 ? this.startX : sceneData.stage;
        short y = sceneData.world == -1 ? this.startY : sceneData.world;
        byte facing = sceneData.difficulty == -1 ? this.startFacing : sceneData.difficulty;
        this.setPosition(x, y);
        this.setAction((byte) 1, facing);
    }

    public void nudge(int offset) {
        if (offset != 0) {
            this.moveAndClamp(offset, Entity.canvas.getWidth(), Entity.canvas.getHeight());
        }
    }

    /**
     * Plays the effect for each phase. Entering a combo phase clears the chain state, hurt starts
     * the blink, and death clears it. The hitbox height and sub-phase are then updated for every
     * phase.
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
                this.resetAll();
                sprite.setFrame(5);
                break;
            case 4:
                this.resetAll();
                sprite.setFrame(6);
                break;
            case 5:
                this.resetAll();
                sprite.setFrame(7);
                break;
            case 6:
                this.resetAll();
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
                this.setFlagTimer(this.header.header19);
                break;
            case 25:
                sprite.setFrame(16);
                this.resetCounters();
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

        this.applyActionType(phase);
        this.setDirection(subPhase);
    }

    /**
     * Nothing runs while animating. The phase handler runs first. Then movement runs according to
     * getActionCount(): 1 for grounded support checks and 2 for airborne physics. Timers and
     * pickups are updated only while active. The effect player advances unless paused.
     */
    public void update() {
        if (this.isPaused()) {
            return;
        }
        this.resetState();
        this.updateStatus(false);
        this.updateEvents();

        switch (this.getElapsedCount()) {
            case 1:
            case 22:
            case 32:
            case 33:
            case 35:
                this.handleWait();
                break;
            case 2:
                this.handleDefend();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                this.attackMenu();
                break;
            case 7:
                this.updateSpecialPhase();
                break;
            case 9:
                this.handleMove();
                break;
            case 10:
                this.handleItem();
                break;
            case 13:
                this.handleSpecial();
                break;
            case 14:
                this.handleAction();
                break;
            case 15:
                this.handleTargetA();
                break;
            case 16:
            case 17:
                this.handleAttack();
                break;
            case 18:
                this.handleEquip();
                break;
            case 19:
                this.handleSkill();
                break;
            case 23:
                this.handleSkillFinish();
                break;
            case 24:
                this.handleChange((byte) 1, (byte) 25);
                break;
            case 25:
                this.handleSkipTurn();
                break;
            case 26:
                this.handleRest();
                break;
            case 28:
                this.countdown();
                break;
            case 29:
                this.handleInfo();
                break;
            case 30:
                this.handleCancel();
                break;
            case 31:
                this.handleTarget2();
                break;
            case 34:
                this.handleEndAll();
                break;
            default:
                break;
        }

        if (!this.isPaused()) {
            switch (this.getActionCount()) {
                case 1:
                    this.updateState();
                    break;
                case 2:
                    this.handleCursorRight();
                    break;
                default:
                    break;
            }

            if (this.isActive()) {
                this.updateStates();
                this.updateTimers();
                this.handleDeathCheck();
                this.handleAttackMove();
            }
        }

        if (!this.isPaused()) {
            sprite.nextStep();
        }
    }

    private boolean findWalkerInList() {
        Vector walkers = GameController.getInstance().entitiesType1To3;

        // The scan runs from the end, so later entries take priority, and only the first walker
        // hit reacts.
        for (int i = walkers.size() - 1; i >= 0; --i) {
            Walker walker = (Walker) walkers.elementAt(i);
            if (this.isTargetedBy(walker)) {
                walker.activate();
                return true;
            }
        }

        return false;
    }

    private boolean findWalkerInLayer() {
        Vector walkers = GameController.getInstance().entitiesType9;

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
    public void applySize(int damage) {
        if (damage <= 0 || !this.hasValue()) {
            return;
        }
        decreaseValue(damage);
        if (getValue() > 0) {
            this.setState((byte) 24);
            this.setFlagTimer(this.header.header19);
            GameController.getInstance().startHurtFlash();
        } else {
            this.setState((byte) 25);
        }
        this.setHistoryIndex(0);
        this.resetWait();
        GameController.getInstance();
        GameController.vibrate(500);
    }

    /**
     * Ignored while inactive, already waiting or in phase 7, so a running wait is never restarted.
     */
    public void endTurn(short waitValue) {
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
        if (this.getElapsedCount() == 28) {
            return true;
        } else {
            return false;
        }
    }

    private void setWaitValue(short bs) {
        this.waitTicks = bs;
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
     * Returns to idle on the tick the count reaches 0. A wait that starts at 0 or below never
     * leaves phase 28 by itself.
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

    private void handleWait() {
        if (this.tryCancel()) {
            return;
        }
        if (this.trySelect()) {
            return;
        }
        if (this.tryPrimary()) {
            return;
        }
        // Fire takes the first matching option: attack an overlapping trap, enter an open door,
        // attack a block, then use a walker from the list or the layer. If nothing matches, it
        // falls back to attacking.
        if (app.game.GameCanvas.controller.isHeld(keyAny)) {
            if (this.hasMoveTarget(GameController.getInstance().traps)) {
                this.chooseCommand();
            } else if (this.hasActiveWalker()) {
                this.setState((byte) 26);
            } else if (this.hasMoveTarget(GameController.getInstance().entitiesType13)) {
                this.chooseCommand();
            } else if (!this.findWalkerInList() && !this.findWalkerInLayer()) {
                this.chooseCommand();
            }
        } else if (app.game.GameCanvas.controller.isPressed(keyCancel)) {
            this.setState((byte) 9);
        } else if (app.game.GameCanvas.controller.isHeld(keyLeft)) {
            this.setAction((byte) 2, (byte) 1);
            this.setCursor(-this.header.header03);
        } else if (app.game.GameCanvas.controller.isHeld(keyRight)) {
            this.setAction((byte) 2, (byte) 2);
            this.setCursor(this.header.header03);
        }

        byte phase = this.getElapsedCount();
        if (phase == 1) {
            // After more than 30 idle ticks the entity switches to the idle pose (35). It returns
            // to 1 when that animation finishes.
            if (this.getStateTime() > 30) {
                this.setState((byte) 35);
            }
        } else if ((phase == 35 || phase == 33 || phase == 32)
                && sprite.isLastStep()) {
            this.setState((byte) 1);
        }
    }

    private void handleEndAll() {
        this.handleEndAllAction();
        if (sprite.isLastStep()) {
            this.incrementCounter();
            this.setState((byte) 1);
        }
    }

    private void chooseCommand() {
        if (!this.hasAction()) {
            this.setState((byte) 3);
        } else {
            this.setState((byte) 29);
        }
    }

    private boolean hasMoveTarget(Vector targets) {
        Rect actionBounds = this.getAttackRect();

        for (int i = 0; i < targets.size(); ++i) {
            if (actionBounds.intersects(((Entity) targets.elementAt(i)).getBounds())) {
                return true;
            }
        }

        return false;
    }

    private boolean hasActiveWalker() {
        Vector doors = GameController.getInstance().entitiesType9;

        for (int i = 0; i < doors.size(); ++i) {
            Walker walker = (Walker) doors.elementAt(i);
            if (this.isTargetedBy(walker) && walker.isSecondState()) {
                return true;
            }
        }

        return false;
    }

    private void handleDefend() {
        if (this.tryCancel()) {
            return;
        }
        if (this.trySelect()) {
            return;
        }
        if (this.tryPrimary()) {
            return;
        }
        if (app.game.GameCanvas.controller.isHeld(keyAny)) {
            this.chooseCommand();
        } else if (app.game.GameCanvas.controller.isPressed(keyCancel)) {
            this.setState((byte) 9);
        } else if (app.game.GameCanvas.controller.isHeld(keyLeft)) {
            if (this.getFacing() != 1) {
                this.setAction((byte) 2, (byte) 1);
            }

            this.setCursor(-this.getMoveStep(this.header.tileCount));
        } else if (app.game.GameCanvas.controller.isHeld(keyRight)) {
            if (this.getFacing() != 2) {
                this.setAction((byte) 2, (byte) 2);
            }

            this.setCursor(this.getMoveStep(this.header.tileCount));
        } else {
            this.setState((byte) 1);
        }
    }

    private void handleAction() {
        byte facing = this.getFacing();
        this.setCursor(Entity.directional(this.getMoveStep(this.header.header05), facing));
        if (this.tryCancelAction()) {
            return;
        }
        if (this.tryConfirm()) {
            return;
        }
        if (app.game.GameCanvas.controller.isHeld(keyLeft) && facing == 1
                || app.game.GameCanvas.controller.isHeld(keyRight) && facing == 2) {
            this.dashContinue = true;
        }

        if (sprite.isLastStep()) {
            if (this.dashContinue) {
                this.setState((byte) 15);
            } else {
                this.setState((byte) 16);
                this.setTarget(this.header.header05, GameController.difficulty);
            }
        }

    }

    private void handleTargetA() {
        byte facing = this.getFacing();
        if (this.tryCancelAction()) {
            return;
        }
        if (this.tryConfirm()) {
            return;
        }
        if (app.game.GameCanvas.controller.isHeld(keyLeft) && facing == 1) {
            this.addEffectInfo(this.getX(), this.getY(), this.getFacing());
            this.setCursor(-this.getMoveStep(this.header.header06));
        } else if (app.game.GameCanvas.controller.isHeld(keyRight) && facing == 2) {
            this.addEffectInfo(this.getX(), this.getY(), this.getFacing());
            this.setCursor(this.getMoveStep(this.header.header06));
        } else {
            this.setState((byte) 17);
            this.setTarget(this.header.header06, GameController.difficulty);
        }

    }

    private void handleAttack() {
        this.addPending(this.getX(), this.getY(), this.getFacing());
        this.handleAttackMove();
        if (this.tryCancelAction()) {
            return;
        }
        if (this.tryConfirm()) {
            return;
        }

        int needAdd = 0;
        int offset = 4;
        // On the second-to-last animation frame a trail effect is spawned 6 px ahead. On the last
        // frame it is spawned 4 px ahead and the dash ends in idle. Ahead means +x when facing 2
        // and -x otherwise.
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
            this.addPending(this.getX() + actionOffset, this.getY(), facing);
        }

    }

    private void handleEquip() {
        this.handleAttackMove();
        this.handleEndAllAction();
        if (sprite.isLastStep()) {
            this.setState((byte) 33);
        }
    }

    private void addEffectInfo(int x, int y, byte facing) {
        int frame = sprite.getStep();
        // A negative animation index is shifted by 6 so the spawned trail frame stays
        // non-negative; -1 becomes 5.
        if (frame < 0) {
            frame += 6;
        }

        GameController.getInstance().addEffectAt((byte) 21, facing, x, y).setState((byte) frame);
    }

    private void addPending(int x, int y, byte facing) {
        int frame = sprite.getStep();
        // This works the same way with a cycle of 5, so -1 becomes 4.
        if (frame < 0) {
            frame += 5;
        }

        GameController.getInstance().addEffectAt((byte) 29, facing, x, y).setState((byte) frame);
    }

    private boolean tryPrimary() {
        boolean used = true;
        // Fires on a menu key press or when a hold passes 400 ms. If the selected stat is empty,
        // it returns false so the input falls through to the normal actions.
        if (!app.game.GameCanvas.controller.isPressed(keyMenu)
                && !MenuManager.getInstance().isHeldLongerThan(400L)) {
            used = false;
        } else {
            if (!this.isStatPositive(this.statSlot)) {
                return false;
            }

            this.setPhaseByIndex(this.getStatIndex());
        }

        return used;
    }

    public boolean isTimeStopped() {
        if (this.getElapsedCount() == 7) {
            return true;
        } else {
            return false;
        }
    }

    private boolean trySelect() {
        boolean used = true;
        if (app.game.GameCanvas.controller.isPressed(keyUp)) {
            this.setAction((byte) 11, (byte) 1);
            this.setBounds(this.header.header08, this.header.header09);
            this.specialJump = false;
        } else if (app.game.GameCanvas.controller.isPressed(keyDown)) {
            this.setAction((byte) 11, (byte) 2);
            this.setBounds(this.header.header08, this.header.header09);
            this.specialJump = false;
        } else if (app.game.GameCanvas.controller.isPressed(keyFire)) {
            this.setState((byte) 11);
            this.setBounds(this.header.header08, this.header.header09);
            this.specialJump = false;
        } else {
            used = false;
        }

        return used;
    }

    private boolean tryMoveInfo() {
        boolean used = false;
        if (this.airJumpEnabled && this.actionPhase == 1 && this.trySelect()) {
            byte facing = this.getFacing();
            short x = this.getX();
            short y = this.getY();
            GameController.getInstance().addEffectAt((byte) 8, facing, x, y).setTimer(1);
            used = true;
        }

        return used;
    }

    private boolean trySkillUse() {
        if (this.airAttackEnabled && this.actionPhase == 1
                && app.game.GameCanvas.controller.isPressed(keyAny)) {
            this.setState((byte) 13);
            return true;
        } else if (this.secondAirAttackEnabled && this.actionPhase == 2
                && app.game.GameCanvas.controller.isPressed(keyAny)) {
            this.setState((byte) 13);
            return true;
        } else {
            return false;
        }
    }

    private boolean tryCancel() {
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

    private boolean tryConfirm() {
        if (!this.dashStrikeEnabled) {
            return false;
        } else {
            boolean used = true;
            if (app.game.GameCanvas.controller.isPressed(keyAny)) {
                this.setState((byte) 18);
                this.setTarget(this.header.header07, GameController.difficulty);
            } else {
                used = false;
            }

            return used;
        }
    }

    private boolean tryCancelAction() {
        if (!this.jumpCancelEnabled) {
            return false;
        } else {
            boolean used = false;
            byte facing = this.getFacing();
            boolean pressed = false;
            pressed |= app.game.GameCanvas.controller.isPressed(keyFire);
            pressed |= app.game.GameCanvas.controller.isPressed(keyUp) && facing == 1;
            pressed |= app.game.GameCanvas.controller.isPressed(keyDown) && facing == 2;
            if (pressed) {
                this.setState((byte) 19);
                used = true;
            }

            return used;
        }
    }

    private boolean tryItemUse() {
        boolean used = false;
        if (this.airFlipEnabled && this.actionPhase == 1 && this.tryCancelAction()) {
            used = true;
        }

        return used;
    }

    private boolean trySpecialUse() {
        if (this.flipAttackEnabled && this.actionPhase == 1
                && app.game.GameCanvas.controller.isPressed(keyAny)) {
            this.setState((byte) 23);
            return true;
        } else if (this.secondFlipAttackEnabled && this.actionPhase == 2
                && app.game.GameCanvas.controller.isPressed(keyAny)) {
            this.setState((byte) 23);
            return true;
        } else {
            return false;
        }
    }

    private void handleSkill() {
        if (sprite.isLastStep()) {
            this.setState((byte) 20);
            this.setBounds(this.header.header11, this.header.header12);
            this.specialJump = true;
        }
    }

    private void handleSpecial() {
        this.setActionSlot((byte) 12, this.header.header60);
    }

    private void handleSkillFinish() {
        this.setActionSlot((byte) 21, this.header.header61);
    }

    private void handleMove() {
        if (this.tryCancel()) {
            return;
        }
        if (app.game.GameCanvas.controller.isPressed(keyConfirm)) {
            this.setState((byte) 1);
        } else {
            if (this.trySelect()) {
                return;
            }
            if (this.tryPrimary()) {
                return;
            }
            if (app.game.GameCanvas.controller.isHeld(keyAny)) {
                if (this.hasAction()) {
                    this.setState((byte) 30);
                } else {
                    this.setState((byte) 10);
                }
            } else if (app.game.GameCanvas.controller.isHeld(keyLeft)) {
                if (this.getFacing() == 1) {
                    this.setState((byte) 2);
                    this.setCursor(-this.header.header03);
                } else {
                    this.setDirection((byte) 1);
                }
            } else if (app.game.GameCanvas.controller.isHeld(keyRight)) {
                if (this.getFacing() == 2) {
                    this.setState((byte) 2);
                    this.setCursor(this.header.header03);
                } else {
                    this.setDirection((byte) 2);
                }
            }

        }
    }

    private void handleItem() {
        if (app.game.GameCanvas.controller.isHeld(keyLeft)) {
            this.setDirection((byte) 1);
        } else if (app.game.GameCanvas.controller.isHeld(keyRight)) {
            this.setDirection((byte) 2);
        }

        this.handleEndAllAction();
        if (sprite.isLastStep()) {
            this.setState((byte) 9);
        }
    }

    /**
     * Clears the combo state at the start of each combo phase, so every step needs a fresh hit and
     * a fresh input to chain.
     */
    private void resetAll() {
        this.cancelAllowed = false;
        this.comboHit = false;
    }

    /**
     * Phases 3 and 4 arm the chain on a held fire key, and phase 5 arms it on a held confirm key.
     * Both a landed hit and the armed input are needed when the animation ends. Phase 6 is reached
     * only when fourthComboEnabled is set. Otherwise the combo ends in phase 33.
     */
    private void attackMenu() {
        if (this.handleEndAllAction()) {
            this.comboHit = true;
        }

        byte phase = this.getElapsedCount();
        if (phase != 3 && phase != 4) {
            if (phase == 5
                    && app.game.GameCanvas.controller.isHeld(keyConfirm)) {
                this.cancelAllowed = true;
            }
        } else if (app.game.GameCanvas.controller.isHeld(keyAny)) {
            this.cancelAllowed = true;
        }

        if (sprite.isLastStep()) {
            // a landed hit plus a new press chains into the next combo step
            if (this.comboHit && this.cancelAllowed) {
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

            this.setState((byte) 33);
        }

    }

    /**
     * A fire press after frame 1 fires at once and restarts the shot animation from frame 1, so
     * rapid taps keep shooting. Otherwise the shot fires on the configured frame.
     */
    private void handleInfo() {
        if (sprite.getStep() > 1
                && app.game.GameCanvas.controller.isPressed(keyAny)) {
            this.fireProjectile(
                    this.header.header21, this.header.header22, (byte) 2);
            this.setState((byte) 1);
            this.setState((byte) 29);
            sprite.setStep(1);
        } else {
            if (sprite.getCurrentCell() == this.header.header20) {
                this.fireProjectile(
                        this.header.header21, this.header.header22, (byte) 2);
            }

            if (sprite.isLastStep()) {
                this.setState((byte) 1);
            }
        }

    }

    private void handleCancel() {
        if (sprite.getStep() > 1
                && app.game.GameCanvas.controller.isPressed(keyAny)) {
            this.fireProjectile(
                    this.header.header27, this.header.header28, (byte) 2);
            this.setState((byte) 9);
            this.setState((byte) 30);
            sprite.setStep(1);
        } else {
            if (sprite.getCurrentCell() == this.header.header26) {
                this.fireProjectile(
                        this.header.header27, this.header.header28, (byte) 2);
            }

            if (sprite.isLastStep()) {
                this.setState((byte) 9);
            }
        }

    }

    /**
     * Index 1 calls the first skill hook and index 2 the second. Both enter phase 7 and spend one
     * charge from the matching slot.
     */
    private void setPhaseByIndex(int statIndex) {
        if (statIndex == 1) {
            GameController.getInstance().summonHero();
        } else if (statIndex == 2) {
            GameController.getInstance().summonArmy();
        }

        this.setState((byte) 7);
        this.subValue(this.toStatSlot(statIndex), 1);
    }

    private Rect getBoundsFor(int statIndex) {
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
     * knockback away from its own facing. The move count rises for each one this leaves inactive.
     */
    public void readyAll() {
        Rect bounds = this.getBoundsFor(this.getStatIndex());
        Vector targets = GameController.getInstance().findTargets(bounds);
        int count = targets.size();

        for (int i = 0; i < count; ++i) {
            ClampedScroller target = (ClampedScroller) targets.elementAt(i);
            if (target.isMovable()) {
                GameController.getInstance().spawnEffect((byte) 4, (byte) 1, target);
                target.applySize(this.header.header59);
                target.setAttacker(this);
                target.knockBack(Entity.reverse(target.getFacing()), (int) this.header.header14,
                        (int) GameController.difficulty);
                target.applySize(this.header.header59);
                if (!target.isActive()) {
                    this.incrementMoveCount();
                }

                this.addHistory();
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
     * straight away. The result is true if any trap, boss or breakable block was touched, and
     * attackMenu uses it to unlock combo chaining.
     */
    private boolean handleEndAllAction() {
        boolean hasActivity = false;
        int shakeOnHit = 0;
        byte phase = this.getElapsedCount();
        byte facing = this.getFacing();
        short hitFrame;
        int damage;
        short effect;

        switch (phase) {
            case 3:
                hitFrame = this.header.header29;
                damage = this.header.header30;
                effect = this.header.header31;
                break;
            case 4:
                hitFrame = this.header.header32;
                damage = this.header.header33;
                effect = this.header.header34;
                break;
            case 5:
                hitFrame = this.header.header35;
                damage = this.header.header36;
                effect = this.header.header37;
                shakeOnHit = 1;
                break;
            case 6:
                hitFrame = this.header.header38;
                damage = this.header.header39;
                effect = this.header.header40;
                break;
            case 10:
                hitFrame = this.header.header47;
                damage = this.header.header48;
                effect = this.header.header49;
                break;
            case 13:
                hitFrame = this.header.header44;
                damage = this.header.header45;
                effect = this.header.header46;
                break;
            case 18:
                hitFrame = this.header.header50;
                damage = this.header.header51;
                effect = this.header.header52;
                break;
            case 23:
                hitFrame = this.header.header53;
                damage = this.header.header54;
                effect = this.header.header55;
                break;
            case 34:
                hitFrame = this.header.header41;
                damage = this.header.header42;
                effect = this.header.header43;
                shakeOnHit = 1;
                break;
            default:
                return false;
        }

        if (sprite.getCurrentCell() == hitFrame) {
            if (this.getActionMode() == 1) {
                // In action mode 1 the damage is multiplied by (1 + multiplier). For example, 10
                // damage with a multiplier of 2 gives 30.
                damage += damage * this.actionData.getMultiplier();
            }

            Rect area = sprite.createCurrentCell(0);

            Vector trapList = this.hitTraps(this, area, damage, effect, facing, false);
            Vector bossList = this.hitBoss(this, area, damage, effect, facing, false);
            Vector walkerList = this.hitWalkers(this, area, false);

            int trapCount = trapList.size();
            int bossCount = bossList.size();
            int walkerCount = walkerList.size();

            if (trapCount > 0 || bossCount > 0 || walkerCount > 0) {
                hasActivity = true;
            }

            // Only the combo 3 and finisher phases shake the screen, and only when a trap or the
            // boss was hit; blocks alone do not trigger it.
            if ((trapCount > 0 || bossCount > 0) && shakeOnHit != 0) {
                GameController.getInstance().shakeScreenWith(1, false);
            }
        }

        return hasActivity;
    }

    /**
     * Each intersecting block is broken open. With single set, the search stops at the first one.
     * The attacker argument is not used here.
     */
    public Vector hitWalkers(Entity attacker, Rect area, boolean single) {
        Object unusedFirst = null;
        Vector blocks = GameController.getInstance().entitiesType13;
        Object unusedSecond = null;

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

    public Vector hitBoss(Entity attacker, Rect area, int damage,
                          int effect, byte facing, boolean single) {
        int unusedCount = 0;
        ClampedScroller boss = GameController.getInstance().activeBoss;
        Vector result = new Vector(1);
        if (boss != null && boss.isMovable() && this.canHit(boss, area, damage)) {
            result.addElement(boss);
            // A type-4 boss is struck with the effect only after its armor has reached zero.
            // Damage is applied regardless of armor.
            if (boss.entityType == 4 && ((Mission) boss).getTimer() <= 0) {
                attacker.applyHit(boss, effect, true);
            }

            if (!boss.isActive()) {
                this.incrementMoveCount();
            }

            this.addHistory();
            boss.applySize(damage);
        }

        return result;
    }

    /**
     * The strike effect and history are recorded before damage is applied. Because of that,
     * isActive is checked before this hit lands, not after it.
     */
    public Vector hitTraps(Entity attacker, Rect area, int damage,
                           int effect, byte facing, boolean single) {
        int unusedCount = 0;
        Vector traps = GameController.getInstance().enemies;
        Object unusedValue = null;

        Vector result;
        if (single) {
            result = new Vector(1);
        } else {
            result = new Vector(5);
        }

        int count = traps.size();

        for (int i = 0; i < count; ++i) {
            CombatUnit trap = (CombatUnit) traps.elementAt(i);
            if (trap.isMovable() && this.canHit(trap, area, damage)) {
                result.addElement(trap);
                attacker.applyHit(trap, effect, true);
                if (!trap.isActive()) {
                    this.incrementMoveCount();
                }

                this.addHistory();
                trap.applySize(damage);
                if (single) {
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * A target is not hittable while the blink timer runs, which gives a window of immunity after
     * a hit. It is also not hittable in phase 7, the stat skill, or when inactive.
     */
    public boolean isMovable() {
        if (this.isActive() && !this.statActive
                && this.getElapsedCount() != 7) {
            return true;
        } else {
            return false;
        }
    }

    private void handleRest() {
        if (sprite.isLastStep()) {
            this.setState((byte) 1);
        }
    }

    /**
     * When the fall animation ends, the effect counter and the death statistic are each bumped
     * once, and the entity moves on to phase 27.
     */
    private void handleSkipTurn() {
        if (sprite.isLastStep()) {
            this.incrementEffect();
            this.setState((byte) 27);
            ToolState.getInstance().add(ToolState.DEATHS, 1);
        }
    }

    /**
     * Standing surfaces are checked in order: moving platforms, then lifts, then blocks. Only
     * platforms are attached and notified that they are ridden. With no support and no held state,
     * the entity leaves the ground and falls (phase 12), except in phase 7 and the special phases.
     */
    protected void updateState() {
        byte phase = this.getElapsedCount();
        if (phase == 7) {
            return;
        }
        if (this.checkHold()) {
            this.hoverWalker = null;
            return;
        }
        this.hoverWalker = this.findWalker(GameController.getInstance().entitiesType1To3);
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
        this.hoverWalker = this.findWalker(GameController.getInstance().entitiesType13);
        if (this.hoverWalker != null) {
            this.updateOffsets();
            return;
        }
        this.updateSprites();
        if (!this.isSpecialPhase(phase)) {
            this.setState((byte) 12);
        }
    }

    /**
     * Reset type 1 clears the jump count, as on landing. Type 2 drops the walker the entity stands
     * on.
     */
    protected void resetBattle(byte b) {
        super.resetBattle(b);
        switch (b) {
            case 1:
                this.actionPhase = 0;
                break;
            case 2:
                this.hoverWalker = null;
                break;
            default:
                return;
        }
    }

    private void applyActionType(byte phase) {
        short height = this.header.header15;
        // Phases 9, 10 and 30 use the crouch height. Every other phase uses the standing height.
        if (this.isBattleType(phase)) {
            height = this.header.header16;
        }

        this.setFlag(height);
    }

    public boolean isBattlePhase() {
        return this.isBattleType(this.getElapsedCount());
    }

    private boolean isBattleType(byte phase) {
        return phase == 9
                || (phase == 10
                || phase == 30);
    }

    /**
     * The box is centred on x and extends upward from the feet. A width of 20 with a height of 30
     * gives x -10..10 and y -30..0.
     */
    private void resetMoveBounds() {
        moveBounds = new Rect(-(this.header.header17 >> 1), -this.header.header18,
                this.header.header17, this.header.header18);
    }

    public Rect getMoveBounds() {
        return this.hitIndexOf(this.moveBounds);
    }

    private void resetAttackBounds() {
        this.attackBounds = new Rect(-(this.header.header57 >> 1),
                -this.header.header58, this.header.header57, this.header.header58);
    }

    public Rect getAttackRect() {
        return this.hitIndexOf(this.attackBounds);
    }

    /**
     * Stores this entity's position relative to the walker it stands on, so moveToTarget can carry
     * it along as the walker moves.
     */
    protected void updateOffsets() {
        this.targetOffsetX = getX() - this.hoverWalker.getX();
        this.targetOffsetY = getY() - this.hoverWalker.getY();
    }

    /**
     * Keeps the entity on its hoverWalker. A push direction of 1 or 2 overrides the horizontal
     * follow with a fixed 10 or -10 px step. Otherwise dx is the distance needed to restore the
     * stored offset. Both axes are limited by clampX/clampY, and this does nothing once
     * hoverWalker has been cleared.
     */
    public void moveToTarget() {
        if (this.hoverWalker != null) {
            int direction = this.getPushDirection();
            int step = 10;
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
     * actionPhase counts takeoffs since the last landing, and resetBattle(1) sets it back to 0. A
     * value of 1 means the first jump, and only then can tryMoveInfo add the air jump. Releasing
     * the jump keys stops the same press from firing trySelect again on the next frame.
     */
    protected void setBounds(int speed, int height) {
        super.setBounds(speed, height);
        ++this.actionPhase;
        GameCanvas.controller.release(keyUp | keyDown | keyFire);
    }

    /**
     * Counts toward actionPhase like a jump, so bouncing off a hit uses up the air-jump allowance.
     */
    protected void updateEnter(int speed, int delay) {
        super.updateEnter(speed, delay);
        ++this.actionPhase;
    }

    /**
     * Leaving a walker without jumping also counts as a takeoff. A fall off an edge therefore
     * leaves actionPhase at 1, so the air jump is still allowed.
     */
    protected void updateSprites() {
        super.updateSprites();
        ++this.actionPhase;
    }

    private void handleCursorRight() {
        byte phase = this.getElapsedCount();
        int gravity = GameController.defaultLevel;
        // While the jump direction or fire key is held, gravity is reduced by the glide value,
        // which lengthens the airtime. This is skipped in the hurt and death phases (24, 25, 27).
        if (!this.isSpecialPhase(phase) && this.isHoldingFire()) {
            gravity += this.specialJump ? -this.header.header13
                    : -this.header.header10;
        }

        this.applyGravity(gravity, 20);
        // A held direction, or the held jump key of the facing direction, carries the player
        // sideways at the walk speed; a wall stops it.
        if (!this.isSpecialPhase(phase)) {
            byte facing = this.getFacing();
            if (app.game.GameCanvas.controller.isHeld(keyLeft)
                    || facing == 1 && app.game.GameCanvas.controller.isHeld(keyUp)) {
                this.setCursor(-this.header.header03);
            } else if (app.game.GameCanvas.controller.isHeld(keyRight)
                    || facing == 2 && app.game.GameCanvas.controller.isHeld(keyDown)) {
                this.setCursor(this.header.header03);
            }
        }
        this.updateLong();
        if (this.specialJump) {
            this.setAirPhases((byte) 20, (byte) 21, (byte) 22);
            if (phase == 20 || phase == 21) {
                if (this.tryItemUse()) {
                    return;
                }

                if (this.trySpecialUse()) {
                    return;
                }
            }
        } else {
            // After a double jump the landing phase is 32, not 1. handleWait returns 32 to 1 once
            // its effect finishes.
            if (this.actionPhase == 2) {
                this.setAirPhases((byte) 11, (byte) 12, (byte) 32);
            } else {
                this.setAirPhases((byte) 11, (byte) 12, (byte) 1);
            }

            // While rising or falling in a normal jump, the air jump is tried first. A fire press
            // then gives an air shot (31) with a weapon, or an air attack without one. The return
            // skips nothing further but marks the frame as handled.
            if (phase == 11 || phase == 12) {
                if (this.tryMoveInfo()) {
                    return;
                }

                if (app.game.GameCanvas.controller.isPressed(keyAny)) {
                    if (this.hasAction()) {
                        this.setState((byte) 31);
                    } else {
                        this.trySkillUse();
                    }
                }
                return;
            }
        }

    }

    private boolean isHoldingFire() {
        boolean holding = false;
        byte facing = this.getFacing();
        if (facing == 1) {
            if (app.game.GameCanvas.controller.isHeld(keyFire | keyUp)) {
                holding = true;
            }
        } else if (facing == 2 && app.game.GameCanvas.controller.isHeld(keyFire | keyDown)) {
            holding = true;
        }

        return holding;
    }

    /**
     * These are the hurt and death phases. In them, pickups are skipped and landing does not force
     * phase 12.
     */
    protected boolean isSpecialPhase(byte phase) {
        return phase == 24 || phase == 25 || phase == 27;
    }

    /**
     * On a landed air hit, the entity switches to the follow-up phase and bounces up by `speed`,
     * using the current enter delay as its magnitude. With no hit, a grounded entity ends in phase
     * 33, and an airborne one holds its last frame until it lands.
     */
    private void setActionSlot(byte phase, int speed) {
        if (this.handleEndAllAction()) {
            this.setState(phase);
            this.applyGravity(GameController.defaultLevel, 20);
            this.updateEnter(speed, Math.abs(this.getEnterDelay()));
        } else if (sprite.isLastStep()) {
            switch (this.getActionCount()) {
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

    private void handleTarget2() {
        if (sprite.getCurrentCell() == this.header.header23) {
            this.fireProjectile(this.header.header24,
                    this.header.header25, (byte) 2);
        }

        if (sprite.isLastStep()) {
            this.setState(this.getCurrentPhase());
            // A shot that ended on the ground (landed during it) lands the jump it came from.
            this.setAirPhases((byte) 11, (byte) 12, (byte) 1);
        }

    }

    private void setFlagTimer(int ticks) {
        this.statActive = true;
        this.statFlags = (short) (byte) ticks;
    }

    private void resetCounters() {
        this.statActive = false;
        this.statFlags = 0;
        sprite.setVisible(true);
    }

    /**
     * Blink countdown. statFlags falls by one each active tick, and the sprite is visible only on
     * even counts. A start of 30 runs 31 ticks (30 down to 0) before the count goes negative.
     * resetCounters then clears the flag and forces the sprite visible, so it never ends the blink
     * hidden.
     */
    private void updateTimers() {
        if (this.statActive) {
            // blink: visible on even ticks
            boolean visible = (this.statFlags & 1) == 0;
            sprite.setVisible(visible);
            --this.statFlags;
            if (this.statFlags < 0) {
                this.resetCounters();
            }
        }

    }

    public void setTimerValue(int value) {
        super.setTimerValue(value);
        if (value > 0) {
            GameController.getInstance().showHpFlash();
        }

    }

    public void decreaseValue(int a) {
        super.decreaseValue(a);
        GameController.getInstance().showHpLoss();
    }

    public void increaseValue(int a) {
        super.increaseValue(a);
        super.setTimerValue(getMaxValue() - this.getValue());
        GameController.getInstance().showHpGain();
    }

    public void setMaxValue(int value) {
        if (value < 1) {
            value = 1;
        } else if (value > this.maxLevel) {
            value = this.maxLevel;
        }

        // The stored cap is always between 1 and maxLevel. With maxLevel 5, an input of 0 becomes
        // 1 and 9 becomes 5. maxLevel must already be set, which is why loadScene assigns it
        // before calling this.
        this.maxValue = (short) value;
    }

    public int getMaxCombo() {
        return this.maxLevel;
    }

    public void resetStats() {
        this.setValue(this.maxValue);
    }

    public void setValueTo(int a) {
        this.setValue(a, this.maxStats[a]);
    }

    public void resetAllStats() {
        this.resetStats();

        for (int i = 0; i < this.statIndexes.length; ++i) {
            this.setValueTo(i);
        }

        this.setFlagTimer(30);
    }

    public void addCost(int amount) {
        this.setCursorPosition(this.cursorX + amount);
        GameController.getInstance().scoreIncreased();
        short x = this.getX();
        int top = this.getBounds().y;
        GameController.getInstance().addFloatingIcon(x, top, amount);
    }

    public void moveCursorLeft(int amount) {
        this.setCursorPosition(this.cursorX - amount);
        GameController.getInstance().scoreDecreased();
    }

    /**
     * previousCursorX takes the value from before this change. The new value is floored at 0, so
     * spending 50 from 30 leaves 0.
     */
    public void setCursorPosition(int value) {
        this.previousCursorX = this.cursorX;
        this.cursorX = value;
        if (this.cursorX < 0) {
            this.cursorX = 0;
        }

    }

    public int getCursorX() {
        return this.cursorX;
    }

    public int getPreviousCursorX() {
        return this.previousCursorX;
    }

    public void incrementMoveCount() {
        ++this.moveCount;
    }

    public int getMoveCount() {
        return this.moveCount;
    }

    public void setMoveCount(int value) {
        this.moveCount = value;
    }

    public void incrementCounter() {
        // These counters saturate at Short.MAX_VALUE instead of wrapping negative.
        if (this.counter < 32767) {
            ++this.counter;
        }

    }

    public short getCounter() {
        return this.counter;
    }

    /**
     * Values above 32767 are capped before the short cast. Without the cap, 40000 would become
     * negative. Negative inputs pass through unchanged.
     */
    public void setWaitTimer(int a) {
        if (a > 32767) {
            a = 32767;
        }

        this.counter = (short) a;
    }

    public void incrementEffect() {
        if (this.effectCounter < 32767) {
            ++this.effectCounter;
        }

    }

    public short getEffectCounter() {
        return this.effectCounter;
    }

    public void setTimer(int value) {
        if (value > 32767) {
            value = 32767;
        }

        this.effectCounter = (short) value;
    }

    /**
     * The history index climbs by one per hit, and maxHistory tracks its peak. setHistoryIndex(0),
     * which startTurn calls on damage, starts a new run.
     */
    public void addHistory() {
        ++this.historyIndex;
        if (this.historyIndex > this.maxHistory) {
            this.maxHistory = this.historyIndex;
        }

        this.actionHistory.addElement(new Integer(this.historyIndex));
    }

    public void setHistoryIndex(int value) {
        this.historyIndex = value;
    }

    public void setMaxHistory(int value) {
        this.maxHistory = value;
    }

    public int getMaxHistory() {
        return this.maxHistory;
    }

    private void updateStates() {
        if (this.isSpecialPhase(this.getElapsedCount())) {
            return;
        }
        Vector pickups = GameController.getInstance().traps;

        // The scan runs from the end, so indices stay valid if collect removes the pickup from the
        // list.
        for (int i = pickups.size() - 1; i >= 0; --i) {
            Trap pickup = (Trap) pickups.elementAt(i);
            if (pickup.isReady() && this.isTargetedBy(pickup)) {
                pickup.trigger();
            }
        }

    }

    public void handleEvent(Surface event) {
        switch (event.kind) {
            case 101:
                this.handleStartTurn(event);
                break;
            case 102:
                this.handleSetPhase(event);
                break;
            case 103:
                this.handleOrbit(event);
                break;
            case 104:
                this.handleSetPhaseB(event);
                break;
            case 105:
                this.handleSetOrbit(event);
                break;
            case 106:
                this.handleTimer(event);
                break;
            case 107:
                this.handleWaitEvent(event);
                break;
            case 108:
                this.handleNoop(event);
                break;
            case 109:
                this.handleSetTimer(event);
                break;
            case 110:
                this.handleNoop2(event);
                break;
            case 111:
                this.handleEnd(event);
                break;
            case 112:
                this.handleFinish(event);
                break;
            default:
                break;
        }

    }

    /**
     * Clears the frame flags before the scripted event runs, as update() does. The done result is
     * recorded with setResult.
     */
    public boolean updateEvent(Surface event) {
        this.resetState();
        this.updateStatus(false);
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
                done = this.updateVictoryEvent(event);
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

    public Surface newUnitSurface(int targetX, int targetY, int speed) {
        Surface event = new Surface();
        event.kind = 102;
        event.args = new int[3];
        event.args[0] = targetX;
        event.args[1] = targetY;
        event.args[2] = speed;
        return event;
    }

    private void handleSetPhase(Surface event) {
        if (this.getActionCount() == 1) {
            short x = this.getX();
            short y = this.getY();
            // The entity faces right (2) when the target is at or beyond x, and left otherwise.
            // This only happens when getActionCount() is 1.
            this.setAction((byte) 2,
                    x <= event.args[0] ? (byte) 2 : (byte) 1);
            this.setPosition(x, y);
        }

    }

    private boolean updateMoveEvent(Surface event) {
        boolean done = false;
        switch (this.getActionCount()) {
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
                this.handleCancelAction();
                if (this.getActionCount() == 1) {
                    this.handleSetPhase(event);
                }
                break;
            default:
                break;
        }

        this.updateEnd();
        return done;
    }

    private void updateEnd() {
        if (this.isActive()) {
            this.updateStates();
            this.updateTimers();
            this.handleAttackMove();
        }

    }

    private void handleCancelAction() {
        this.applyGravity(GameController.defaultLevel, 20);
        this.updateLong();
        if (this.specialJump) {
            this.setAirPhases((byte) 20, (byte) 21, (byte) 22);
        } else {
            this.setAirPhases((byte) 11, (byte) 12, (byte) 1);
        }

    }

    /**
     * The entity steps toward the target first and then tests it. The target counts as reached
     * once x has passed it in the facing direction. targetY is not used for the test.
     */
    private boolean checkRange(int targetX, int targetY, int speed) {
        boolean reached = false;
        byte facing = this.getFacing();
        this.setCursor(Entity.directional(speed, facing));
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

    public Surface newTemplateSurface(byte facing, int height) {
        return this.createJumpEvent(facing, height, this.header.header08, this.header.header09, 0);
    }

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

    private void handleOrbit(Surface event) {
        byte facing = (byte) event.args[0];
        int speed = event.args[2];
        int height = event.args[3];
        this.setAction((byte) 11, facing);
        this.setBounds(speed, height);
    }

    private boolean updateJumpEvent(Surface event) {
        boolean done = false;
        int landY = event.args[4];
        switch (this.getActionCount()) {
            case 1:
                done = true;
                // A landY of 0 or less means there is no forced landing height, and normal ground
                // detection runs instead.
                if (landY <= 0) {
                    this.updateState();
                }
                break;
            case 2:
                this.handleCancelAction();
                if (landY > 0 && this.getY() >= landY) {
                    this.setY(landY);
                    this.resetBattle((byte) 1);
                }

                if (this.getEnterDelay() >= event.args[1]) {
                    done = true;
                }

                if (this.getActionCount() == 1) {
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

    private void handleSetPhaseB(Surface event) {
        if (this.getActionCount() == 1) {
            short x = this.getX();
            short y = this.getY();
            this.setAction((byte) 14,
                    x <= event.args[0] ? (byte) 2 : (byte) 1);
            this.setPosition(x, y);
        }

    }

    private boolean updateDashEvent(Surface event) {
        boolean done = false;
        switch (this.getActionCount()) {
            case 1:
                int targetX = event.args[0];
                int targetY = event.args[1];
                byte phase = this.getElapsedCount();
                if (phase == 14) {
                    done = this.checkRange(targetX, targetY, this.header.header05);
                    if (sprite.isLastStep()) {
                        this.setState((byte) 15);
                    }
                } else if (phase == 15) {
                    done = this.checkRange(targetX, targetY,
                            this.header.header06);
                }

                if (done) {
                    this.setState((byte) 1);
                    this.setPosition(targetX, targetY);
                }

                this.updateState();
                break;
            case 2:
                this.handleCancelAction();
                if (this.getActionCount() == 1) {
                    this.handleSetPhaseB(event);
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

    private void handleWaitEvent(Surface event) {
        this.setState((byte) 18);
        this.setTarget(this.header.header07, GameController.difficulty);
    }

    private boolean updateStrikeEvent(Surface event) {
        boolean done = false;
        switch (this.getActionCount()) {
            case 1:
                this.handleAttackMove();
                this.handleEndAllAction();
                if (sprite.isLastStep()) {
                    this.setState((byte) 1);
                    done = true;
                }

                this.updateState();
                break;
            case 2:
                this.handleCancelAction();
                break;
            default:
                break;
        }

        this.updateEnd();
        return done;
    }

    public Surface newCommandSurface(byte phase, boolean settle) {
        Surface event = new Surface();
        event.kind = 105;
        event.args = new int[2];
        event.args[0] = phase;
        event.args[1] = settle ? 1 : 0;
        return event;
    }

    private void handleSetOrbit(Surface event) {
        this.setState((byte) event.args[0]);
    }

    private boolean updatePhaseEvent(Surface event) {
        boolean done = false;
        switch (this.getActionCount()) {
            case 1:
                this.handleEndAllAction();
                if (sprite.isLastStep()) {
                    this.setState((byte) 1);
                    done = true;
                }

                // args[1] is 1 when the phase should settle onto the ground each tick.
                boolean settle = event.args[1] == 1;
                if (settle) {
                    this.updateState();
                }
                break;
            case 2:
                this.handleCancelAction();
                break;
            default:
                break;
        }

        this.updateEnd();
        return done;
    }

    public Surface createAirAttackEvent(int landY) {
        Surface event = new Surface();
        event.kind = 106;
        event.args = new int[1];
        event.args[0] = landY;
        return event;
    }

    private void handleTimer(Surface event) {
        this.setState((byte) 13);
    }

    private boolean updateAirAttackEvent(Surface event) {
        boolean done = false;
        int landY = event.args[0];
        if (this.getElapsedCount() == 13) {
            this.setActionSlot((byte) 12, this.header.header60);
        }

        switch (this.getActionCount()) {
            case 1:
                if (landY <= 0) {
                    this.updateState();
                }

                done = true;
                break;
            case 2:
                this.handleCancelAction();
                if (landY > 0 && this.getY() >= landY) {
                    this.setY(landY);
                    this.resetBattle((byte) 1);
                }

                if (this.getActionCount() == 1) {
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

    private void handleNoop(Surface event) {
    }

    private boolean updateSpecialEvent(Surface event) {
        boolean done = false;
        this.readyAll();
        if (sprite.isLastStep()) {
            this.setState((byte) 1);
            done = true;
        }

        return done;
    }

    public Surface newLevelSurface(int ticks) {
        Surface event = new Surface();
        event.kind = 109;
        event.args = new int[1];
        event.args[0] = ticks;
        return event;
    }

    private void handleSetTimer(Surface event) {
        this.waitTimer = (short) event.args[0];
    }

    /**
     * Reports done only on the tick the timer falls to 0. A start value of 0 or less never reports
     * done.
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

    private void handleEnd(Surface event) {
        this.setState((byte) 35);
    }

    private boolean updatePoseEvent(Surface event) {
        boolean done = false;
        if (sprite.isLastStep()) {
            done = true;
        }

        return done;
    }

    public Surface createVictoryEvent() {
        Surface event = new Surface();
        event.kind = 110;
        return event;
    }

    private void handleNoop2(Surface event) {
        this.setState((byte) 34);
    }

    private boolean updateVictoryEvent(Surface event) {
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

    private void handleFinish(Surface event) {
        this.setState((byte) 33);
    }

    private boolean updateRecoverEvent(Surface event) {
        boolean done = false;
        if (sprite.isLastStep()) {
            done = true;
        }

        return done;
    }

    public Surface newWaitEvent() {
        Surface event = new Surface();
        event.kind = 101;
        return event;
    }

    private void handleStartTurn(Surface event) {
        this.setState((byte) 1);
    }

    private boolean updateIdleEvent(Surface event) {
        boolean done = false;
        if (sprite.isLastStep()) {
            done = true;
        }

        return done;
    }

    private void handleDeathCheck() {
        if (this.isTimeStopped()) {
            return;
        }
        // The mode timer counts down only while no stat skill is running (phase 7). It clears the
        // mode on the tick it reaches 0.
        if (actionMode != 0 && actionTimer > 0) {
            --actionTimer;
            if (actionTimer == 0) {
                clearAll();
            }
        }
    }

    /**
     * Picking up the active mode again does not restart it; it only awards that mode's bonus to
     * cursorX and keeps the current timer. A different mode first clears the old one, which undoes
     * its weapon change and removes its effects. The weapon change is applied only when a real
     * weapon is equipped, and info must not be null.
     */
    public void setActionMode(byte mode, ItemDef info) {
        if (this.actionMode != 0) {
            if (this.actionMode == mode) {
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

                this.addCost(bonus);
                return;
            }

            this.clearAll();
        }

        switch (mode) {
            case 1:
                if (this.hasAction()) {
                    this.enterStateA(info);
                }

                this.queueAction((byte) 3);
                this.queueAction((byte) 28);
                break;
            case 2:
                if (this.hasAction()) {
                    this.setStateB(info);
                }

                this.queueAction((byte) 2);
                this.queueAction((byte) 27);
                break;
            default:
                break;
        }

        this.actionMode = mode;
        this.actionData = info;
        this.actionTimer = info.getDuration();
    }

    private void queueAction(byte effect) {
        GameController.getInstance().spawnEffect(effect, getFacing(), this).setTimer(-1);
    }

    private void clearActionQueue(byte effect) {
        GameController.getInstance().finishEffects(effect);
    }

    private void enterStateA(ItemDef info) {
        int interval = this.binding.getElapsed() * info.getMultiplier();
        this.binding.addElapsed(interval);
    }

    private void setStateB(ItemDef info) {
        this.binding.addDelay(info.getLevelFor(this.binding.unitType.id));
    }

    /**
     * Undoes the weapon change of the current mode and removes both of its looping effects. It is
     * safe to call with no mode active, because then it only zeroes the fields.
     */
    public void clearAll() {
        switch (this.actionMode) {
            case 1:
                if (this.hasAction()) {
                    this.binding.resetElapsed();
                }

                this.clearActionQueue((byte) 3);
                this.clearActionQueue((byte) 28);
                break;
            case 2:
                if (this.hasAction()) {
                    this.binding.resetDelay();
                }

                this.clearActionQueue((byte) 2);
                this.clearActionQueue((byte) 27);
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
     * ItemKind.NONE builds a bare kind, which stands for the empty-hand slot. Any other id is
     * looked up, and the method returns null when no kind is found.
     */
    public ProjectileTimer createBinding(int kindId) {
        Object unused = null;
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
     * interval or level bonus.
     */
    public void setBinding(ProjectileTimer binding) {
        super.setBinding(binding);
        switch (this.actionMode) {
            case 1:
                this.enterStateA(this.actionData);
                break;
            case 2:
                this.setStateB(this.actionData);
                break;
            default:
                break;
        }

    }

    public void clearActions() {
        this.actionList.removeAllElements();
    }

    public boolean hasBinding(int kindId) {
        for (int i = 0; i < this.actionList.size(); ++i) {
            if (((ProjectileTimer) this.actionList.elementAt(i)).unitType.id == kindId) {
                return true;
            }
        }

        return false;
    }

    /**
     * The empty-hand kind counts as having no weapon. This chooses between melee and shooting in
     * several handlers.
     */
    public boolean hasAction() {
        if (this.binding != null && this.binding.unitType.id != Weapon.NONE) {
            return true;
        } else {
            return false;
        }
    }

    public int addBinding(ProjectileTimer binding) {
        this.actionList.addElement(binding);
        return this.actionList.size() - 1;
    }

    public void nextBinding() {
        if (this.hasMultipleBindings()) {
            this.selectBinding(this.nextIndex(this.selectedIndex), true, true);
        }

    }

    public boolean hasMultipleBindings() {
        if (this.actionList.size() > 1) {
            return true;
        } else {
            return false;
        }
    }

    public int getBindingCount() {
        return this.actionList.size();
    }

    public ProjectileTimer getBinding(int index) {
        return (ProjectileTimer) this.actionList.elementAt(index);
    }

    public int getSelectedKind() {
        return this.getBinding(this.selectedIndex).unitType.id;
    }

    public int getPreviousKind() {
        return this.getBinding(this.previousIndex).unitType.id;
    }

    /**
     * Wraps to the first binding; with 3 bindings, index 2 goes to 0.
     */
    private int nextIndex(int index) {
        int next = index + 1;
        if (next >= this.getBindingCount()) {
            next = 0;
        }

        return next;
    }

    /**
     * The weapon is equipped before the indices change, so previousIndex holds the old selection
     * when the hooks run. The index must be valid for actionList.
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
     * Action mode 2 adds its speed bonus to every walk, run and dash step that goes through here.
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

    public void nextStat() {
        this.selectStat(this.nextStatSlot(this.statSlot), true, true);
    }

    /**
     * Reselecting the current slot sends no change notification. The effect is still shown if
     * requested.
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
     * the form that setPhaseByIndex and getBoundsFor expect.
     */
    public int getStatIndex() {
        return this.statIndexes[this.statSlot];
    }

    /**
     * Maps a stat index from statIndexes (1 or 2) to its array slot (0 or 1). For example, index 2
     * gives slot 1.
     */
    public int toStatSlot(int statIndex) {
        return statIndex - 1;
    }

    /**
     * Clamps the value into 0..maxStats[slot] and keeps the old value in lastStats so callers can
     * compare before and after. With a max of 3, an input of 5 stores 3 and -1 stores 0.
     * maxStats[slot] must be filled first; loadScene does that just before calling this.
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
     * Wraps at the slot count, which is 2; slot 1 goes to 0.
     */
    private int nextStatSlot(int slot) {
        int next = slot + 1;
        if (next >= this.curStats.length) {
            next = 0;
        }

        return next;
    }

}
