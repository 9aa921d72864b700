/*
 * Loads a boss's positions, timer, bonuses and script from a stream, then on reset builds an
 * 18-entry state machine of Surface records and starts it at the wait state. Each advance runs
 * that machine unless paused, with dispatch picking an enter handler by kind and step picking the
 * per-tick check that returns true when the state is done. Hits first wear down a timer, stopping
 * up to one type-18 effect per point removed, and take value only once the timer is zero, which
 * then jumps to the hurt or death cue. The cue indices are static, and waitTicks is shared by the
 * wait, move and loop states.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import app.game.Utils;

/**
 * Boss-style actor driven by a state machine of Surface records, where Surface.kind holds the
 * state kind (301 to 316) and Surface.nextIndex holds the index of the following state, with -1
 * ending the chain.
 */
public class Mission extends Boss {
    private short startX;
    private short startY;
    private byte startFacing;
    private short patrolMinX;
    private short patrolMaxX;
    private short patrolY;
    private short sweepMinX;
    private short sweepMaxX;
    private short sweepY;
    private short exitX;
    private short bonusA;
    private short bonusB;
    private short stepDelay;
    private int seed;
    private ActionSequence script;
    public LevelDataReader level;
    private CommandArray stateMachine;
    /**
     * Refill value for timer, and also the number of ring effects resetTimer spawns.
     */
    private short initialTimer;
    /**
     * Hits still needed before takeDamage lowers value; reduceTimer keeps it at zero or above.
     */
    private short timer;
    private int moveCount;
    /**
     * Index into level.phaseWeapons, raised by each hit and reset to 0 by triggerEvent.
     */
    private byte phase;
    private short burstCount;
    private short burstTick;
    private boolean burstActive;
    /**
     * Index into level.burstCounts, raised by triggerEvent and capped at stepCount - 1.
     */
    private short stepIndex;
    /**
     * Tick counter shared by the wait, move and loop states, each of which resets it on entry.
     */
    private int waitTicks;
    /**
     * Machine indices of the cue entry states, set by buildStates; being static, they are shared
     * by every instance.
     */
    private static byte cueA;
    private static byte cueB;
    private static byte startCue;
    private static byte hurtCue;
    private static byte deathCue;

    public Mission() {
        this.entityType = 4;
    }

    /**
     * The stream fields must come in exactly this order: shorts, one int, then the script's own
     * records.
     */
    public void load(DataInputStream in) throws IOException {
        this.objectId = in.readShort();
        short levelId = in.readShort();
        this.level = GameController.getInstance().findLevelById(levelId);
        this.startX = in.readShort();
        this.startY = in.readShort();
        this.startFacing = (byte)in.readShort();
        this.maxValue = in.readShort();
        this.initialTimer = in.readShort();
        this.patrolMinX = in.readShort();
        this.patrolMaxX = in.readShort();
        this.patrolY = in.readShort();
        this.sweepMinX = in.readShort();
        this.sweepMaxX = in.readShort();
        this.sweepY = in.readShort();
        this.exitX = in.readShort();
        this.bonusA = in.readShort();
        this.bonusB = in.readShort();
        this.stepDelay = in.readShort();
        this.seed = in.readInt();
        this.script = new ActionSequence();
        this.script.read(in);
        // After the script is read, the x values are converted with packPosition and the y values
        // with packPair, both with 8, before any of them is used as a position.
        this.startX = (short)GameController.packPosition(this.startX, 8);
        this.startY = (short)GameController.packPair(this.startY, 8);
        this.patrolMinX = (short)GameController.packPosition(this.patrolMinX, 8);
        this.patrolMaxX = (short)GameController.packPosition(this.patrolMaxX, 8);
        this.patrolY = (short)GameController.packPair(this.patrolY, 8);
        this.sweepMinX = (short)GameController.packPosition(this.sweepMinX, 8);
        this.sweepMaxX = (short)GameController.packPosition(this.sweepMaxX, 8);
        this.sweepY = (short)GameController.packPair(this.sweepY, 8);
        this.exitX = (short)GameController.packPosition(this.exitX, 8);
        // stepDelay is raised by one before conversion, so a stored 0 goes into packPair as 1.
        this.stepDelay = (short)GameController.packPair(this.stepDelay + 1, 0);
    }

    /**
     * Order matters here: buildStates has to run before playStartCue, because the cue jumps into the
     * machine that buildStates has just created.
     */
    public void reset() {
        this.value = this.maxValue;
        this.setPaused(false);
        this.getBonus((byte)this.level.flags);
        this.setPosition(this.startX, this.startY);
        this.setDirection(this.startFacing);
        this.resetFlags();
        this.resetPhase();
        this.buildStates();
        this.playStartCue();
        this.setActive(true);
    }

    public void takeDamage(int amount) {
        // Every hit lowers the timer and advances the phase. Example with timer 2: the first hit
        // leaves 1, the second leaves 0 and takes value, and later hits keep taking value because
        // reduceTimer leaves a zero timer alone.
        this.reduceTimer(1);
        this.nextPhase();
        if (this.timer == 0) {
            this.decreaseValue(amount);
            GameController.getInstance().flashBossHp();
            // With value left the hurt chain plays; otherwise the death chain starts and the
            // movers of this entity type are finished.
            if (this.getValue() > 0) {
                this.playHurtCue();
            } else {
                this.playDeathCue();
                GameController.getInstance().finishMovers(this.entityType);
            }
        }

    }

    public boolean isMovable() {
        // States 1, 2 and 3 are the ones enterWait, enterMove and enterShoot set, so the boss is
        // movable only in the wait, patrol and shoot states and only while it has value.
        if (!this.hasValue()) {
            return false;
        } else {
            byte state = this.getState();
            if (state != 1 && state != 2 && state != 3) {
                return false;
            } else {
                return true;
            }
        }
    }

    public void advance() {
        if (!this.isPaused()) {
            // A paused boss keeps its current state and counters as they are.
            this.runMachine(this.stateMachine);
        }

    }

    /**
     * Action numbers do not map to actionFrames in order, for example action 3 selects index 4 and
     * action 8 selects index 10. Unknown actions keep the current frame but still set the
     * facing.
     */
    protected void handleEvent(byte action, byte facing) {
        switch(action) {
        case 1:
            this.sprite.setFrame(this.level.actionFrames[0]);
            break;
        case 2:
            this.sprite.setFrame(this.level.actionFrames[1]);
            break;
        case 3:
            this.sprite.setFrame(this.level.actionFrames[4]);
            break;
        case 4:
            this.sprite.setFrame(this.level.actionFrames[5]);
            break;
        case 5:
            this.sprite.setFrame(this.level.actionFrames[6]);
            break;
        case 6:
            this.sprite.setFrame(this.level.actionFrames[7]);
            break;
        case 7:
            this.sprite.setFrame(this.level.actionFrames[8]);
            break;
        case 8:
            this.sprite.setFrame(this.level.actionFrames[10]);
            break;
        case 9:
            this.sprite.setFrame(this.level.actionFrames[9]);
            break;
        case 10:
            this.sprite.setFrame(this.level.actionFrames[2]);
            break;
        case 11:
            this.sprite.setFrame(this.level.actionFrames[3]);
            break;
        case 12:
            this.sprite.setFrame(this.level.actionFrames[11]);
            break;
        case 13:
            this.sprite.setFrame(this.level.actionFrames[12]);
            break;
        case 14:
            this.sprite.setFrame(this.level.actionFrames[13]);
            break;
        case 15:
            this.sprite.setFrame(this.level.actionFrames[14]);
            break;
        case 16:
            this.sprite.setFrame(this.level.actionFrames[15]);
        }

        this.setDirection(facing);
    }

    private void playCueA() {
        this.stateMachine.jumpTo(cueA);
    }

    private void playCueB() {
        this.stateMachine.jumpTo(cueB);
    }

    // Picks whichever of the two x positions lies farther from the player.
    private int fartherTarget(int first, int second) {
        short pos = GameController.getInstance().player.getX();
        // Ties go to second. Example: with the player at 100, first 40 and second 160 are both 60
        // away, so 160 is returned; with first at 10 it is 90 away and wins.
        return Math.abs(pos - first) <= Math.abs(pos - second) ? second : first;
    }

    private void resetPhase() {
        this.phase = 0;
    }

    /**
     * The phase stops at level.count - 1 and is later used as an index into level.phaseWeapons, so it
     * never goes past the table's last entry.
     */
    private void nextPhase() {
        if (this.phase < this.level.count - 1) {
            this.phase = (byte)(this.phase + 1);
        }

    }

    private void nextStep() {
        // stepIndex is private and only ever raised, so once it reaches stepCount - 1 every later
        // burst uses the last count.
        if (this.stepIndex < this.level.stepCount - 1) {
            this.stepIndex = (short)(this.stepIndex + 1);
        }

    }

    private void startBurst() {
        this.burstCount = this.level.burstCounts[this.stepIndex];
        this.burstActive = true;
        // Starting the tick at the interval makes the first shot come on the next runBurst call
        // instead of a full interval later.
        this.burstTick = this.level.burstInterval;
    }

    /**
     * Fires every level.burstInterval ticks until burstCount shots are used up. With a count of 3 and an
     * interval of 4, shots land on ticks 1, 5 and 9.
     */
    private void runBurst() {
        if (this.burstActive && this.burstCount > 0) {
            ++this.burstTick;
            if (this.burstTick >= this.level.burstInterval) {
                this.fireProjectile(this.level.shotOffsetX, this.level.shotOffsetY, (byte)1);
                this.burstTick = 0;
                --this.burstCount;
                if (this.burstCount <= 0) {
                    this.burstActive = false;
                }
            }
        }

    }

    private void reduceTimer(int amount) {
        // Example: a timer of 2 hit for 5 drops to 0 and hitMinions gets 2, the amount actually
        // removed; a timer already at 0 passes 0 and stops nothing.
        short old = this.timer;
        if (this.timer > 0) {
            this.timer -= amount;
            if (this.timer <= 0) {
                this.timer = 0;
            }
        }

        this.hitMinions(old - this.timer);
    }

    private void resetTimer() {
        this.timer = this.initialTimer;
        // spawnRing divides 360 by this count, so initialTimer has to be above zero whenever a
        // refill happens.
        this.spawnRing(this.timer);
    }

    public int getTimer() {
        return this.timer;
    }

    /**
     * The HP bar shows the boss as hurt while it plays the hit reaction (state 12, entered from
     * hurtCue after a hit that took value).
     */
    public boolean isHurt() {
        return this.getState() == 12;
    }

    /** After the chapter statistics the beaten boss drops out of the HUD and the hit tests. */
    public void resume() {
        this.setActive(false);
    }

    private void spawnRing(int count) {
        // Effects are spaced by whole degrees: 4 gives 0, 90, 180 and 270, while 7 gives steps of
        // 51 ending at 306. Each uses distance 64 and speed 5.
        int step = 360 / count;
        int dist = 64;
        int speed = 5;

        for(int i = 0; i < count; ++i) {
            GameController.getInstance().addTargetEffect(this, step * i, dist, speed);
        }

    }

    /**
     * Stops up to `hits` type-18 entities that are still running, skipping those already finished.
     * The loop ends once enough are stopped or the list runs out.
     */
    private void hitMinions(int hits) {
        Vector minions = GameController.getInstance().getEffectsByType((byte)18);
        // Finished entries still count toward the list size, so fewer than count may be stopped
        // when many are already finished.
        int count = Math.min(hits, minions.size());
        int absorbed = 0;
        int index = 0;

        while(absorbed < count && index < minions.size()) {
            Actor visual = (Actor)minions.elementAt(index);
            if (!visual.isFinished()) {
                visual.stop();
                ++absorbed;
            }

            ++index;
        }

    }

    private void applyEffect(byte type) {
        // Types other than 19 and 20 get a 1 by 1 effect; type 20 takes its width from tileSize
        // and keeps a height of 1.
        short w = 1;
        short h = 1;
        switch(type) {
        case 19:
            w = this.level.effectW;
            h = this.level.effectH;
            break;
        case 20:
            short size = this.level.textureHeight;
            w = this.level.tileSize;
        }

        GameController.getInstance().addTimedEffect(type, this, this.stepDelay, w, h);
    }

    public int getBonus(byte type) {
        // Types other than 19 and 20 give no bonus.
        short bonus = 0;
        switch(type) {
        case 19:
            bonus = this.bonusA;
            break;
        case 20:
            bonus = this.bonusB;
        }

        return bonus;
    }

    private void broadcast(byte type) {
        // Every effect of the given type is told to end its state; an empty list does nothing.
        Vector audiences = GameController.getInstance().getEffectsByType(type);
        int size = audiences.size();

        for(int i = 0; i < size; ++i) {
            Actor actor = (Actor)audiences.elementAt(i);
            actor.endState();
        }

    }

    private void endEffects(byte type) {
        GameController.getInstance().finishEffects(type);
    }

    private void resetFlagsStub() {
    }

    /**
     * Only event 19 is acted on, and only while isMovable allows it.
     */
    public void onEvent(byte type) {
        if (this.isMovable() && type == 19) {
            // The jump to cueA comes only after the phase reset, the step advance and the removal
            // of type-19 effects.
            this.triggerEvent(type);
            this.playCueA();
        }

    }

    private void triggerEvent(byte type) {
        // Shared by onEvent with 19 and runLoop with 20; each call also moves the burst table on
        // to its next entry.
        this.resetPhase();
        this.nextStep();
        this.endEffects(type);
    }

    /**
     * The main chain runs 0 (wait), 1 (patrol), 2 (shoot), 3 (hurt, -1). State 3 jumps to cueB
     * itself. The chain from cueA runs 4 to 13 and loops back to 4; the chain from deathCue runs 14 to
     * 17 and stops.
     */
    private void buildStates() {
        // Twenty slots, of which 0 to 17 are filled.
        this.stateMachine = new CommandArray(20);
        Surface state = this.makeWaitState(this.level.startWaitTicks);
        this.stateMachine.put(0, state);
        state.nextIndex = 1;
        startCue = 0;
        state = this.makeMoveState(this.patrolMinX, this.patrolMaxX, this.level.moveSpeed, this.level.moveMinCount, this.level.moveMaxCount);
        this.stateMachine.put(1, state);
        state.nextIndex = 2;
        state = this.makeShootState();
        this.stateMachine.put(2, state);
        // Shoot leads back to patrol, so states 1 and 2 alternate until a cue jumps away; state 3
        // is reached only through hurtCue.
        state.nextIndex = 1;
        state = this.makeHurtState();
        this.stateMachine.put(3, state);
        state.nextIndex = -1;
        hurtCue = 3;
        state = this.makeIdleState();
        this.stateMachine.put(4, state);
        state.nextIndex = 5;
        cueA = 4;
        state = this.makeReappearState(1);
        this.stateMachine.put(5, state);
        // The reappear at 5 returns to the patrol at 1, so after cueA the boss settles back into
        // the patrol and shoot loop.
        state.nextIndex = 1;
        state = this.makeIdleState();
        this.stateMachine.put(6, state);
        state.nextIndex = 7;
        // cueB, jumped to by runHurt, runs states 6 to 13, and 13 leads on to cueA at 4.
        cueB = 6;
        state = this.makeReappearState(2);
        this.stateMachine.put(7, state);
        state.nextIndex = 8;
        state = this.makeCheckState();
        this.stateMachine.put(8, state);
        state.nextIndex = 9;
        state = this.makeSignalState();
        this.stateMachine.put(9, state);
        state.nextIndex = 10;
        // sweepMinX and sweepMaxX are the bounds of the sweep.
        state = this.makeSweepState(this.sweepMinX, this.sweepMaxX, this.level.sweepSpeed);
        this.stateMachine.put(10, state);
        state.nextIndex = 11;
        state = this.makeBranchState();
        this.stateMachine.put(11, state);
        state.nextIndex = 12;
        state = this.makeFlagState();
        this.stateMachine.put(12, state);
        state.nextIndex = 13;
        state = this.makeSpawnState(this.level.spawnPeriod);
        this.stateMachine.put(13, state);
        state.nextIndex = cueA;
        state = this.makeSyncState();
        this.stateMachine.put(14, state);
        state.nextIndex = 15;
        deathCue = 14;
        state = this.makeFallState();
        this.stateMachine.put(15, state);
        state.nextIndex = 16;
        state = this.makeScoreState();
        this.stateMachine.put(16, state);
        state.nextIndex = 17;
        state = this.makeFinishState();
        this.stateMachine.put(17, state);
        state.nextIndex = -1;
    }

    /**
     * Each enter handler sets the display state to kind minus 300, for example 306 sets 6 and 316
     * sets 16; unknown kinds do nothing.
     */
    public void dispatch(Surface state) {
        switch(state.kind) {
        case 301:
            this.enterWait(state);
            break;
        case 302:
            this.enterMove(state);
            break;
        case 303:
            this.enterShoot(state);
            break;
        case 304:
            this.enterStateB(state);
            break;
        case 305:
            this.enterSignal(state);
            break;
        case 306:
            this.enterSweep(state);
            break;
        case 307:
            this.enterBranch(state);
            break;
        case 308:
            this.enterFlag(state);
            break;
        case 309:
            this.enterLoop(state);
            break;
        case 310:
            this.enterIdle(state);
            break;
        case 311:
            this.enterReappear(state);
            break;
        case 312:
            this.enterHurt(state);
            break;
        case 313:
            this.enterSync(state);
            break;
        case 314:
            this.enterFall(state);
            break;
        case 315:
            this.enterScore(state);
            break;
        case 316:
            this.enterFinish(state);
        }

    }

    public boolean step(Surface state) {
        // The state time advances on every step; runHurt ticks it once more, so during kind 312 it
        // moves twice per step.
        this.tickStateTime();
        this.setBlocked(false);
        boolean done = false;
        switch(state.kind) {
        case 301:
            done = this.checkWait(state);
            break;
        case 302:
            done = this.runMove(state);
            break;
        case 303:
            done = this.checkAnimEnd(state);
            break;
        case 304:
            done = this.checkDone(state);
            break;
        case 305:
            done = this.checkSignal(state);
            break;
        case 306:
            done = this.runSweep(state);
            break;
        case 307:
            done = this.checkBranch(state);
            break;
        case 308:
            done = this.checkFlag(state);
            break;
        case 309:
            done = this.runLoop(state);
            break;
        case 310:
            done = this.checkIdle(state);
            break;
        case 311:
            done = this.checkReappear(state);
            break;
        case 312:
            done = this.runHurt();
            break;
        case 313:
            done = this.checkSync(state);
            break;
        case 314:
            done = this.checkFall(state);
            break;
        case 315:
            done = this.checkScore(state);
            break;
        case 316:
            done = this.checkFinish(state);
        }

        // A burst keeps firing across state changes but stops once value is gone.
        if (this.hasValue()) {
            this.runBurst();
        }

        // The animation advances after each check, so the checks run in the fight and in the
        // cutscenes' steps alike.
        this.sprite.nextStep();
        this.setResult(done);
        return done;
    }

    private void playStartCue() {
        this.stateMachine.jumpTo(startCue);
    }

    private void playHurtCue() {
        this.stateMachine.jumpTo(hurtCue);
    }

    private void playDeathCue() {
        this.stateMachine.jumpTo(deathCue);
    }

    public Surface makeWaitState(int ticks) {
        Surface state = new Surface();
        state.kind = 301;
        state.args = new int[1];
        state.args[0] = ticks;
        return state;
    }

    private void enterWait(Surface state) {
        // Example: with args[0] of 30 the wait ends on the 30th step, while 0 or 1 ends it on the
        // first.
        this.waitTicks = 0;
        this.setState((byte)1);
    }

    private boolean checkWait(Surface state) {
        int ticks = state.args[0];
        ++this.waitTicks;
        return this.waitTicks >= ticks;
    }

    public Surface makeMoveState(int minX, int maxX, int speed, int minCount, int maxCount) {
        Surface state = new Surface();
        state.kind = 302;
        state.args = new int[5];
        state.args[0] = minX;
        state.args[1] = maxX;
        state.args[2] = speed;
        state.args[3] = minCount;
        state.args[4] = maxCount;
        return state;
    }

    private void enterMove(Surface state) {
        byte dir = this.getFacing();
        // The speed's sign follows the current facing, and the patrol length is drawn at random
        // between args[3] and args[4].
        this.setSpeed(Entity.directional(state.args[2], dir));
        this.moveCount = Utils.randomBetween(state.args[3], state.args[4]);
        this.waitTicks = 0;
        this.setState((byte)2);
    }

    /**
     * Bounces between min and max by reversing speed and facing at each edge. The state ends after
     * moveCount ticks, but only once no mover of this entity type is left.
     */
    private boolean runMove(Surface state) {
        short px = this.getX();
        int sp = this.getSpeed();
        int next = px + sp;
        int min = state.args[0];
        int max = state.args[1];
        boolean flip = false;
        byte dir = this.getFacing();
        // Example: min 100, max 200, speed 6 and x 197 give 203, so x is set to 200, speed becomes
        // -6 and facing 1; hitting the lower edge sets facing 2.
        if (sp >= 0) {
            if (next >= max) {
                next = max;
                sp = -sp;
                flip = true;
                dir = 1;
            }
        } else if (next <= min) {
            next = min;
            sp = -sp;
            flip = true;
            dir = 2;
        }

        this.setX(next);
        this.setSpeed(sp);
        if (flip) {
            this.setDirection(dir);
        }

        ++this.waitTicks;
        // Even after moveCount ticks the patrol keeps bouncing while a mover of this type remains.
        return this.waitTicks >= this.moveCount && !GameController.getInstance().hasMover(this.entityType);
    }

    public Surface makeIdleState() {
        Surface state = new Surface();
        state.kind = 310;
        return state;
    }

    private void enterIdle(Surface state) {
        this.setState((byte)10);
    }

    private boolean checkIdle(Surface state) {
        return this.sprite.isLastStep();
    }

    public Surface makeReappearState(int mode) {
        Surface state = new Surface();
        state.kind = 311;
        state.args = new int[1];
        state.args[0] = mode;
        return state;
    }

    private void enterReappear(Surface state) {
        int tx = this.getX();
        short ty = this.getY();
        // Mode 1 moves to the patrol edge farther from the player, mode 2 to the farther sweep
        // edge and mode 3 to exitX at patrol height; other modes stay in place.
        switch(state.args[0]) {
        case 0:
            tx = this.startX;
            ty = this.startY;
            break;
        case 1:
            tx = this.fartherTarget(this.patrolMinX, this.patrolMaxX);
            ty = this.patrolY;
            break;
        case 2:
            tx = this.fartherTarget(this.sweepMinX, this.sweepMaxX);
            ty = this.sweepY;
            break;
        case 3:
            tx = this.exitX;
            ty = this.patrolY;
        }

        this.setPosition(tx, ty);
        this.facePlayer();
        this.setState((byte)11);
        this.setMoveMode((byte)1);
    }

    private boolean checkReappear(Surface state) {
        if (this.sprite.isLastStep()) {
            int mode = state.args[0];
            // Only modes 1 and 3 refill the timer and spawn its ring, so the mode-2 reappear at 7
            // leaves the timer as it was.
            if (mode == 1 || mode == 3) {
                this.resetTimer();
            }

            return true;
        } else {
            return false;
        }
    }

    private void facePlayer() {
        this.turnToward(GameController.getInstance().player);
    }

    public Surface makeShootState() {
        Surface state = new Surface();
        state.kind = 303;
        return state;
    }

    private void enterShoot(Surface state) {
        this.setState((byte)3);
    }

    /**
     * The rebind and the burst start only on the tick whose frame equals level.shootFrame.
     */
    private boolean checkAnimEnd(Surface state) {
        if (this.sprite.getCurrentCell() == this.level.shootFrame) {
            // The weapon follows the hit phase and the burst length follows the step index, both
            // read anew on each shoot.
            this.rebind(this.level.phaseWeapons[this.phase]);
            this.startBurst();
        }

        return this.sprite.isLastStep();
    }

    public Surface makeCheckState() {
        Surface state = new Surface();
        state.kind = 304;
        return state;
    }

    private void enterStateB(Surface state) {
        this.setState((byte)4);
    }

    private boolean checkDone(Surface state) {
        return this.sprite.isLastStep();
    }

    public Surface makeSignalState() {
        Surface state = new Surface();
        state.kind = 305;
        return state;
    }

    private void enterSignal(Surface state) {
        this.setState((byte)5);
        // The type-19 effect is sized effectW by effectH.
        this.applyEffect((byte)19);
    }

    private boolean checkSignal(Surface state) {
        return this.sprite.isLastStep();
    }

    public Surface makeSweepState(int minX, int maxX, int speed) {
        Surface state = new Surface();
        state.kind = 306;
        state.args = new int[3];
        state.args[0] = minX;
        state.args[1] = maxX;
        state.args[2] = speed;
        return state;
    }

    private void enterSweep(Surface state) {
        this.setSpeed(Entity.directional(state.args[2], this.getFacing()));
        this.setState((byte)6);
        // Type-19 effects get endState as the sweep begins and are finished when it reaches its
        // edge.
        this.broadcast((byte)19);
    }

    /**
     * Unlike runMove, reaching an edge ends the state and the type-19 effects instead of bouncing.
     */
    private boolean runSweep(Surface state) {
        short px = this.getX();
        int sp = this.getSpeed();
        // Example: speed -10 from x 105 with min 100 gives 95, which is clamped to 100 and ends
        // the sweep without changing the speed.
        int next = px + sp;
        int min = state.args[0];
        int max = state.args[1];
        boolean arrived = false;
        if (sp >= 0) {
            if (next >= max) {
                next = max;
                arrived = true;
            }
        } else if (next <= min) {
            next = min;
            arrived = true;
        }

        this.setX(next);
        if (arrived) {
            this.endEffects((byte)19);
        }

        return arrived;
    }

    public Surface makeBranchState() {
        Surface state = new Surface();
        state.kind = 307;
        return state;
    }

    private void enterBranch(Surface state) {
        this.setState((byte)7);
    }

    private boolean checkBranch(Surface state) {
        return this.sprite.isLastStep();
    }

    public Surface makeFlagState() {
        Surface state = new Surface();
        state.kind = 308;
        return state;
    }

    private void enterFlag(Surface state) {
        this.setState((byte)8);
        this.applyEffect((byte)20);
    }

    private boolean checkFlag(Surface state) {
        return this.sprite.isLastStep();
    }

    public Surface makeSpawnState(int period) {
        Surface state = new Surface();
        state.kind = 309;
        state.args = new int[1];
        state.args[0] = period;
        return state;
    }

    private void enterLoop(Surface state) {
        this.setState((byte)9);
        // Type-20 effects get endState on entry.
        this.broadcast((byte)20);
        this.waitTicks = 0;
    }

    private boolean runLoop(Surface state) {
        int period = state.args[0];
        ++this.waitTicks;
        // Example: a period of 40 ends the state on the 40th step, after triggerEvent(20) resets
        // the phase, advances stepIndex and finishes type-20 effects.
        if (this.waitTicks >= period) {
            this.triggerEvent((byte)20);
            return true;
        } else {
            return false;
        }
    }

    public Surface makeHurtState() {
        Surface state = new Surface();
        state.kind = 312;
        return state;
    }

    private void enterHurt(Surface state) {
        this.setState((byte)12);
    }

    private boolean runHurt() {
        this.tickStateTime();
        if (this.sprite.isLastStep()) {
            // The jump to cueB is what carries the machine on, since state 3 has a next index of
            // -1.
            this.playCueB();
            return true;
        } else {
            return false;
        }
    }

    public Surface makeSyncState() {
        Surface state = new Surface();
        state.kind = 313;
        return state;
    }

    private void enterSync(Surface state) {
        this.setState((byte)13);
    }

    private boolean checkSync(Surface state) {
        return this.sprite.isLastStep();
    }

    public Surface makeFallState() {
        Surface state = new Surface();
        state.kind = 314;
        return state;
    }

    private void enterFall(Surface state) {
        this.setState((byte)14);
        // Gravity and the fall start once on entry; checkFall then moves the boss each step until
        // it is on the ground.
        this.applyGravity(GameController.defaultGravity, 20);
        this.startFall();
    }

    private boolean checkFall(Surface state) {
        this.updateInAir();
        return this.isOnGround();
    }

    public Surface makeScoreState() {
        Surface state = new Surface();
        state.kind = 315;
        return state;
    }

    private void enterScore(Surface state) {
        this.setState((byte)15);
    }

    private boolean checkScore(Surface state) {
        return this.sprite.isLastStep();
    }

    public void begin() {
        // The script's combined result is not used; the stop target is the position of tile (36,
        // 15), passed with 6.
        this.script.evaluate();
        this.resetFlagsStub();
        int x = Entity.tileToX(36);
        int y = Entity.tileToY(15);
        PathPlanner.getInstance().planStop(x, y, 6);
        GameController.getInstance().setPlayPhase((byte)2);
    }

    public Surface makeFinishState() {
        Surface state = new Surface();
        state.kind = 316;
        return state;
    }

    private void enterFinish(Surface state) {
        this.setState((byte)16);
    }

    private boolean checkFinish(Surface state) {
        // This state ends on its first step, right after calling finishChapterTwo.
        GameController.getInstance().finishChapterTwo();
        return true;
    }
}
