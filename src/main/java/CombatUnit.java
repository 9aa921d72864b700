import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Point;
import app.game.Rect;
import app.game.Sprite;
import engine.map.Viewport;

// 战斗单位: 从关卡模板加载, 按模板类型 (1/2/3) 执行不同的行为
public class CombatUnit extends ClampedScroller {

    // 自身已知字段
    public SpriteData template;               // 来自关卡的模板
    private byte animState;
    private byte subState;
    private byte phase;                // 流程阶段: 1=待机, 2=交战
    private Sprite barSprite;           // 头顶状态条所用的精灵
    private Rect bodyRect;
    private Rect frontRect;
    private Rect pushRect;
    private short guardTimer;           // 防御冷却计时
    private short counterTimer;
    private short rangeMin;
    private short rangeMax;
    private short anchorY;

    // 自身属性 (由 load 读入)
    private boolean mirrored;
    private boolean hasGuard;
    private boolean hasCounter;
    private boolean canRecover;
    private short moveStep;
    private short patrolStep;
    private short recoilFriction;
    private short bodyLeft;
    private short bodyRight;
    private short bodyTop;
    private short bodyBottom;
    private short pushReach;
    private short guardDuration;
    private short hitPower;
    private short frontReach;
    private short counterDelay;
    private int weaponId;
    private short dropDx;
    private short dropDy;
    private short dropDirection;
    private int dropTable;
    private short dropX;
    private short dropY;
    private byte dropDir;
    private short patrolReach;
    private short startX;
    private short startY;
    private byte startFacing;       // 初始朝向
    private short[] hangPoints;

    public CombatUnit() {
        entityType = 2;
    }

    /**
     * Fields are read in a fixed stream order. Reordering, adding or removing a read shifts every
     * later field. The hangPoints array comes last and is length-prefixed.
     */
    public void load(DataInputStream stream) throws IOException {
        objectId = stream.readShort();
        short templateId = stream.readShort();
        this.template = GameController.getInstance().findMonsterDef(templateId);
        mirrored = stream.readBoolean();
        hasGuard = stream.readBoolean();
        hasCounter = stream.readBoolean();
        canRecover = stream.readBoolean();
        moveStep = stream.readShort();
        patrolStep = stream.readShort();
        recoilFriction = stream.readShort();
        bodyLeft = stream.readShort();
        bodyRight = stream.readShort();
        bodyTop = stream.readShort();
        bodyBottom = stream.readShort();
        pushReach = stream.readShort();
        guardDuration = stream.readShort();
        hitPower = stream.readShort();
        frontReach = stream.readShort();
        counterDelay = stream.readShort();
        weaponId = stream.readInt();
        dropDx = stream.readShort();
        dropDy = stream.readShort();
        dropDirection = stream.readShort();
        dropTable = stream.readInt();
        patrolReach = stream.readShort();
        maxValue = stream.readShort();
        startX = stream.readShort();
        startY = stream.readShort();
        // Only the low byte of the stored short is kept, so the facing is a signed byte.
        startFacing = (byte) stream.readShort();

        short pointCount = stream.readShort();
        // A negative stored length throws NegativeArraySizeException. Type 3 units write indices 0
        // to 3 in initHanger, so they need at least four entries.
        this.hangPoints = new short[pointCount];
        for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
            hangPoints[pointIndex] = stream.readShort();
        }
    }

    public short getKind() {
        return template.kind;
    }

    // ---- 初始化 ----
    public void init() {
        // template.behaviour selects the behaviour set. A value other than 1, 2 or 3 skips setup but
        // still resets the flags.
        switch (template.behaviour) {
            case 1:
                initPatroller();
                break;
            case 2:
                enterWait();
                break;
            case 3:
                initHanger();
                break;
        }
        resetFlags();
        // A weaponId of 0 means there is no weapon to bind.
        if (weaponId != Weapon.NONE) {
            rebind(weaponId);
        }
    }

    public short getRank() {
        return template.frameCount;
    }

    protected void handleEvent(byte frameIndex, byte facing) {
        switch (this.template.behaviour) {
            case 1:
                pickFrame(frameIndex, facing);
                break;
            case 2:
                pickFrameB(frameIndex, facing);
                break;
            case 3:
                pickFrameC(frameIndex, facing);
                break;
        }
    }

    public void update() {
        if (isRemoved()) {
            return;
        }
        tickStateTime();
        setBlocked(false);
        switch (this.template.behaviour) {
            case 1:
                chooseAction();
                break;
            case 2:
                updateWait();
                break;
            case 3:
                updateHanger();
                break;
        }
        if (!isPaused()) {
            // The animation advances after the behaviour step, and only while the unit is not
            // frozen.
            sprite.nextStep();
        }
    }

    protected void pickFrame(byte frameIndex, byte facing) {
        // Frame index n selects frameTable[n-1]. Any other index keeps the current sequence but
        // still changes the facing.
        switch (frameIndex) {
            case 1:
                sprite.setFrame(template.frameTable[0]);
                break;
            case 2:
                sprite.setFrame(template.frameTable[1]);
                break;
            case 3:
                sprite.setFrame(template.frameTable[2]);
                break;
            case 4:
                sprite.setFrame(template.frameTable[3]);
                break;
            case 5:
                sprite.setFrame(template.frameTable[4]);
                break;
            case 6:
                sprite.setFrame(template.frameTable[5]);
                break;
            case 7:
                sprite.setFrame(template.frameTable[6]);
                break;
            case 8:
                sprite.setFrame(template.frameTable[7]);
                break;
        }
        setDirection(facing);
    }

    // ---- tick ----
    private void chooseAction() {
        // 先按自身状态与阶段决定
        switch (getState()) {
            case 1:
            case 2:
                switch (phase) {
                    case 1:
                        patrol();
                        break;
                    case 2:
                        chaseTarget();
                        break;
                }
                break;
            case 5:
                handleChange((byte) 1, (byte) 6);
                // 种类为 7: 仍存活且目标不在推力区时, 攻击或后撤
                if (getKind() == 7 && getValue() > 0 && !isTargetInPush()) {
                    attackOrRetreat((byte) 2);
                }
                break;
            case 6:
                if (template.kind == 7) {
                    finishAndDrop(23);
                } else {
                    finishAndDrop(4);
                }
                break;
            case 7:
                handleGrab((byte) 1);
                break;
            case 8:
                if (template.kind == 7) {
                    handleOwnAttack();
                } else {
                    handleIdleHit((byte) 1);
                }
                break;
        }


        if (!isRemoved()) {
            switch (getMoveMode()) {
                case 1:
                    updateOnGround();
                    break;
                case 2:
                    updateAirborne();
                    break;
            }
            // Tracking, fall and flag damage, cooldown ticks and bar animation all run only while
            // hasValue() holds.
            if (hasValue()) {
                hitIfInRange(GameController.getInstance().player, GameController.touchRange, GameController.touchDamage);
                applyHazards();
                tickGuard();
                tickCounter();
                finishAnim();
            }
        }
    }

    // 落出下边界时一次扣满; 否则按标志位扣减
    protected void applyHazards() {
        // Within 16 of the world bottom, the full value is taken at once and the flag check is
        // skipped.
        if (getBounds().y + 16 >= Entity.canvas.getHeight()) {
            takeDamage(maxValue);
        } else if (isMovable()) {
            // Only a result of exactly 8 (one point) or exactly 16 (full value) deals damage. Any
            // other result, including 0 or 24, does nothing.
            switch (getFlagBits(24)) {
                case 8:
                    takeDamage(1);
                    break;
                case 16:
                    takeDamage(maxValue);
                    break;
            }
        }
    }

    // 交战阶段: 追逐与攻守分流
    private void chaseTarget() {
        switch (getState()) {
            case 1:
            case 2: {
                boolean inBody = isTargetInBody();
                if (inBody) {
                    BattleScene target = GameController.getInstance().player;
                    turnToward(target);
                    int attack = 0;
                    int guard = 0;
                    if (hasGuard && isTargetInPush()) {
                        // 目标在推力区内: 冷却结束则防御
                        guard = 1;
                        if (isGuardReady()) {
                            beginGuard();
                            return;
                        }
                    } else if (hasCounter && isTargetInFront()) {
                        // 目标在前方区内: 冷却结束则反击
                        attack = 1;
                        if (getKind() == 7) {
                            if (isCounterReady()) {
                                byte dir = getFacing();
                                // Kind 7 counters only when the path moveStep ahead is clear;
                                // if it is blocked, the unit stands in state 1. If the cooldown is
                                // still running, kind 7 advances or backs off instead.
                                boolean obstructed = isObstructed(Entity.directional(moveStep, dir));
                                if (obstructed) {
                                    setState((byte) 1);
                                } else {
                                    beginCounter();
                                }
                            } else {
                                attackOrRetreat((byte) 2);
                            }
                            return;
                        }
                        if (isCounterReady()) {
                            beginCounter();
                            return;
                        }
                    }
                    // With no zone matched and a non-zero moveStep, the unit advances or backs
                    // off. A matched zone whose cooldown is still running, or a moveStep of 0,
                    // leaves the unit standing.
                    if (attack == 0 && guard == 0 && moveStep > 0) {
                        attackOrRetreat((byte) 2);
                        break;
                    }
                    setState((byte) 1);
                } else {
                    // 目标离开身体区: 回到待机阶段
                    if (getY() != anchorY) {
                        saveRange();
                    }
                    phase = 1;
                    stopAnim();
                }
                break;
            }
        }
    }

    // 待机阶段: 巡逻, 目标进入范围时转入交战
    private void patrol() {
        byte state = getState();
        byte move = getFacing();
        int set = 1;
        switch (state) {
            case 1: {
                // While standing (state 1), patrol resumes only after three full lengths of the
                // current animation have passed.
                if (patrolStep > 0 && getStateTime() >= sprite.getStepCount() * 3) {
                    setAction((byte) 2, Entity.forDirection(move));
                    walk(Entity.directional(patrolStep, getFacing()));
                }
                break;
            }
            case 2: {
                if (patrolStep > 0) {
                    int offset = Entity.directional(patrolStep, move);
                    // Direction 2 turns back at rangeMax and direction 1 at rangeMin. Reaching
                    // either end, meeting an obstacle, or a walk returning true all drop back
                    // to state 1.
                    if (move == 2 && getX() >= rangeMax || move == 1 && getX() <= rangeMin) {
                        setState((byte) 1);
                        break;
                    }
                    if (isObstructed(offset)) {
                        setState((byte) 1);
                        break;
                    }
                    if (walk(offset)) {
                        setState((byte) 1);
                    }
                    break;
                }
                setState((byte) 1);
                break;
            }
            default:
                set = 0;
                break;
        }
        if (set != 0) {
            Entity target = GameController.getInstance().player;
            boolean inBody = isTargetInBody();
            // Engaging needs both body-area overlap and isInLine between the two centres. Either
            // one alone keeps the unit waiting.
            boolean inSight = Entity.isInLine(getCenterX(), getCenterY(), target.getCenterX(), target.getCenterY());
            if (inBody && inSight) {
                phase = 2;
                // Both cooldowns restart at full length on engaging, so the first guard or counter
                // waits the whole duration.
                counterTimer = counterDelay;
                guardTimer = guardDuration;
                playAnimForward();
            }
        }
    }

    public void takeDamage(int damage) {
        short kind = getKind();
        int effectId = 0;
        if (kind == 7) {
            // Kinds 7 and 8 spawn an extra entity (24 or 26) from this unit before the damage is
            // applied.
            effectId = 24;
        } else if (kind == 8) {
            effectId = 26;
        }
        if (effectId != 0) {
            GameController.getInstance().spawnEffect((byte) effectId, getFacing(), this);
        }
        decreaseValue(damage);
        if (getValue() > 0) {
            // Kinds 7 and 8 keep their current state when hurt but still alive; other kinds switch
            // to state 5. At zero or below, every kind goes to state 6, hides its bar and drops out
            // as inactive, which is what BattleScene counts as a kill.
            if (!(kind == 7 || kind == 8)) {
                setState((byte) 5);
            }
            playAnimBackward();
        } else {
            setState((byte) 6);
            setActive(false);
            stopAnim();
        }
    }

    // ---- 攻守区 ----
    private void initPatroller() {
        this.value = maxValue;
        setBaseFrame(template.firstFrame);
        makeBodyRect();
        makePushRect();
        makeFrontRect();
        setAction((byte) 1, startFacing);
        if (!mirrored) setPosition(startX, startY);
        else setPosition(startX, startY);
        // The loaded width is in tiles and is scaled to pixels in place. Calling initPatroller again
        // without reloading would scale it a second time.
        patrolReach *= Entity.canvas.getTileWidth();
        saveRange();
        phase = 1;
        setState((byte) 1);
    }

    private void saveRange() {
        // The patrol band is centred on the current X. For example, x 100 with patrolReach 48
        // gives 52..148. anchorY records the Y this band was saved at.
        rangeMin = (short) (getX() - patrolReach);
        rangeMax = (short) (getX() + patrolReach);
        anchorY = getY();
    }

    private void makeBodyRect() {
        bodyRect = new Rect(-bodyLeft, -bodyTop, bodyLeft + bodyRight, bodyTop + bodyBottom);
    }

    private void makeFrontRect() {
        frontRect = new Rect(-frontReach, -bodyTop, frontReach, bodyTop + bodyBottom);
    }

    private void makePushRect() {
        pushRect = new Rect(-pushReach, -bodyTop, pushReach, bodyTop + bodyBottom);
    }

    private boolean isTargetInBody() {
        ClampedScroller target = GameController.getInstance().player;
        if (target.hasValue()) {
            return Entity.isHit(target, toMapRect(bodyRect));
        }
        return false;
    }

    private boolean isTargetInPush() {
        return Entity.isHit(GameController.getInstance().player, toMapRect(pushRect));
    }

    private boolean isTargetInFront() {
        return Entity.isHit(GameController.getInstance().player, toMapRect(frontRect));
    }

    private boolean isGuardReady() {
        if (guardTimer == 0) {
            return true;
        }
        return false;
    }

    private void tickGuard() {
        if (guardTimer > 0) {
            guardTimer--;
        }
    }

    // 进入防御状态 (7), 并重置防御冷却
    private void beginGuard() {
        guardTimer = guardDuration;
        setState((byte) 7);
    }

    // 状态 7: 在指定帧判定命中, 动画结束后转入 restState
    private void handleGrab(byte restState) {
        // The hit is tested only while the animation shows the template's hitFrame.
        if (sprite.getCurrentCell() == template.hitFrame) {
            BattleScene target = GameController.getInstance().player;
            // A target in state 33 is switched to 34 instead of being hit, unless this unit's kind
            // is 3.
            if (target.getState() == 33 && getKind() != 3) {
                target.setState((byte) 34);
            } else if (
                    target.isMovable()
                    && canHit(target, sprite.createCurrentCell(0), hitPower)
            ) {
                applyHit(target, template.hitDamage, true);
            }
        }
        if (sprite.isLastStep()) {
            setState(restState);
        }
    }

    private boolean isCounterReady() {
        if (counterTimer == 0) {
            return true;
        }
        return false;
    }

    private void tickCounter() {
        if (counterTimer > 0) {
            counterTimer--;
        }
    }

    private void beginCounter() {
        counterTimer = counterDelay;
        setState((byte) 8);
    }

    // 状态 8: 在命中帧发动攻击, 动画结束后转入 restState
    private void handleIdleHit(byte restState) {
        if (sprite.getCurrentCell() == template.frameRef) {
            fireProjectile(template.timing, template.extra, (byte) 2);
        }
        if (sprite.isLastStep()) {
            setState(restState);
        }
    }

    // 状态 8 (种类 7): 在命中帧推开目标并重新对准镜头
    private void handleOwnAttack() {
        if (sprite.getCurrentCell() == template.frameRef) {
            pushTarget();
            GameController.getInstance().updateCamera();
        }
        if (sprite.isLastStep()) {
            setState((byte) 2);
        }
    }

    private void pushTarget() {
        BattleScene target = GameController.getInstance().player;
        int dist = Math.abs(getY() - target.getY());
        byte moveMode = target.getMoveMode();
        // The push applies only when the vertical gap is at most 5 and the target's move state is
        // 1.
        if (dist <= 5
            && moveMode == 1
            && !this.isBlocked(target)
        ) {
            target.startWait(template.timing);
        }
    }

    private boolean isBlocked(Entity target) {
        return false;
    }

    // 前方受阻: 可后撤则后撤, 否则停下; 未受阻则前进, 前进失败转入 restState
    public void attackOrRetreat(byte restState) {
        byte dir = getFacing();
        // moveStep is used as a signed offset along the facing direction, for both the obstacle
        // test and the move.
        boolean obstructed = isObstructed(Entity.directional(moveStep, dir));
        if (obstructed) {
            // When blocked, units with canRecover recoil, slowed by recoilFriction, and enter state 3;
            // other units just stand.
            if (canRecover) {
                knockBack(Entity.reverse(getFacing()), moveStep, recoilFriction);
                setState((byte) 3);
            } else {
                setState((byte) 1);
            }
        } else {
            if (walk(Entity.directional(moveStep, dir))) {
                setState((byte) 1);
            } else {
                setState(restState);
            }
        }
    }

    private void finishAndDrop(int particleEffectId) {
        // Expiry waits for the current animation to finish. The drop parameters come from the
        // values read in load.
        if (sprite.isLastStep()) {
            setFinished(true);
            setDropPoint(dropDx, dropDy, dropDirection);
            dropDeathLoot(dropTable);
        }
    }

    /** Where the death drop falls: dx ahead of the feet along the facing, dy above them, and the direction it starts in. */
    private void setDropPoint(short dx, short dy, short dir) {
        dropX = dx;
        dropY = dy;
        dropDir = (byte) dir;
    }

    /** The death drop: one roll on drop table tableId, falling from the point setDropPoint set. */
    private void dropDeathLoot(int tableId) {
        dropFrom(tableId, getX() + Entity.directional(dropX, getFacing()), getY() - dropY, dropDir);
    }

    public boolean isMovable() {
        if (hasValue()) {
            // Kind 8 can move only while engaged (phase 2); other kinds can move whenever
            // hasValue() holds.
            if (this.template.kind == 8) {
                if (phase == 2) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    private void updateAirborne() {
        applyGravity(GameController.defaultGravity, 20);
        updateInAir();
        setAirPhases((byte) 3, (byte) 4, (byte) 1);
    }

    protected void updateOnGround() {
        if (isOnGround()) {
            return;
        }
        startFall();
        // After the fall step, states 5 and 6 are replaced by state 4.
        if (isHurtOrDying(getState())) {
            setState((byte) 4);
        }
    }

    protected boolean isHurtOrDying(byte state) {
        if (state == 5 || state == 6) {
            return true;
        }
        return false;
    }

    // ---- 初始化 ----
    private void enterWait() {
        this.value = maxValue;
        setBaseFrame(template.firstFrame);
        makeBodyRect();
        makePushRect();
        setAction((byte) 1, startFacing);
        setPosition(startX, startY);
    }

    private void pickFrameB(byte frameIndex, byte facing) {
        // Index 6 maps to frameTable[2]; indices 3, 4 and 5 select nothing in this variant.
        switch (frameIndex) {
            case 1:
                sprite.setFrame(template.frameTable[0]);
                break;
            case 2:
                sprite.setFrame(template.frameTable[1]);
                break;
            case 6:
                sprite.setFrame(template.frameTable[2]);
                break;
        }
        setDirection(facing);
    }

    // ---- tick ----
    private void updateWait() {
        switch (getState()) {
            case 1:
                tryEngage();
                break;
            case 2:
                homeOnTarget();
                break;
            case 6:
                finishAndDrop(4);
                break;
            default:
                break;
        }
        tickGuard();
    }

    private void tryEngage() {
        if (isTargetInBody()) {
            setState((byte) 2);
            playAnimForward();
        }
    }

    private void homeOnTarget() {
        ClampedScroller target = GameController.getInstance().player;
        if (target.hasValue()) {
            turnToward(target);
            computeDirection();
            // The hit is tested against this unit's own box. Landing a hit also applies this
            // unit's full maxValue to itself through takeDamage.
            if (canHit(target, getBounds(), hitPower)) {
                applyHit(target, template.hitDamage, true);
                takeDamage(maxValue);
            }
        }
    }

    // 朝目标方向设置速度
    private void computeDirection() {
        Entity target = GameController.getInstance().player;
        // The velocity is a step of length moveStep, aimed from this unit's centre toward the
        // target's centre.
        Point step = Entity.stepToward(getCenterX(), getCenterY(), target.getCenterX(), target.getCenterY(), moveStep);
        setVelocity(step.x, step.y);
    }

    public void knockBack(byte dir, int speed, int friction) {
        // Kind 7 ignores these effects entirely.
        if (template.kind == 7) {
            return;
        }
        super.knockBack(dir, speed, friction);
    }

    // ---- 初始化 ----
    private void initHanger() {
        this.value = maxValue;
        setBaseFrame(template.firstFrame);
        makeBodyRect();
        int mapWidth = Entity.canvas.getTileWidth();
        int mapHeight = Entity.canvas.getTileHeight();
        int midX = mapWidth / 2;
        int midY = mapHeight / 2;
        // Tile coordinates are converted to pixels in place, so this may run only once per load.
        // hangPoints[0] becomes an X at the tile's horizontal centre and hangPoints[1] the top of its row.
        // hangPoints[2] and hangPoints[3] become Ys at the vertical centre of their rows.
        hangPoints[0] = (short) (Entity.canvas.tileToPixelX(hangPoints[0]) + midX);
        hangPoints[1] = (short) Entity.canvas.tileToPixelY(hangPoints[1]);
        hangPoints[2] = (short) (Entity.canvas.tileToPixelY(hangPoints[2]) + midY);
        hangPoints[3] = (short) (Entity.canvas.tileToPixelY(hangPoints[3]) + midY);
        enterIdle();
    }

    private void pickFrameC(byte frameIndex, byte facing) {
        // Unlike the other two variants, this one never calls setDirection.
        switch (frameIndex) {
            case 1:
                sprite.setFrame(template.frameTable[0]);
                break;
            case 2:
                sprite.setFrame(template.frameTable[1]);
                break;
            case 3:
                sprite.setFrame(template.frameTable[2]);
                break;
            case 4:
                sprite.setFrame(template.frameTable[3]);
                break;
            case 5:
                sprite.setFrame(template.frameTable[4]);
                break;
            case 6:
                sprite.setFrame(template.frameTable[5]);
                break;
        }
    }

    // ---- tick ----
    private void updateHanger() {
        switch (phase) {
            case 1:
                if (isTargetInBody()) {
                    beginCharge();
                }
                break;
            case 2:
                updateActive();
                break;
        }
        if (hasValue()) {
            hitIfInRange(GameController.getInstance().player, GameController.touchRange, GameController.touchDamage);
        }
    }

    private void updateActive() {
        // Losing body overlap at any point sends the unit back to idle at (hangPoints[0], hangPoints[2])
        // and hides the bar.
        if (!isTargetInBody()) {
            enterIdle();
            return;
        }
        byte state = getState();
        // Sub-state 1 charges downward until it reaches hangPoints[3]. Sub-state 2 then cycles: wait
        // counterDelay in state 1, play state 3 until its animation ends, strike in state 4, then
        // wait again.
        switch (subState) {
            case 1:
                switch (state) {
                    case 2:
                        tryAdvance();
                        break;
                }
                break;
            case 2: {
                switch (state) {
                    case 1: {
                        tickRetreat();
                        break;
                    }
                    case 3: {
                        handleBlock();
                        break;
                    }
                    case 4: {
                        handleStrike();
                        break;
                    }
                }
                break;
            }
        }
        // States 5 and 6 are handled whatever the sub-state is.
        switch (state) {
            case 5: {
                updateRetreat();
                break;
            }
            case 6: {
                finishAndDrop(3);
                break;
            }
        }
    }

    private void beginCharge() {
        phase = 2;
        subState = 1;
        setState((byte) 2);
        setActive(true);
    }

    private void enterIdle() {
        phase = 1;
        setState((byte) 1);
        setActive(false);
        setPosition(hangPoints[0], hangPoints[2]);
        stopAnim();
    }

    private void enterRecover() {
        setState((byte) 3);
    }

    private void beginBurst() {
        counterTimer = counterDelay;
        subState = 2;
        setState((byte) 1);
    }

    private void enterExit() {
        setState((byte) 4);
    }

    // 向下推进 moveStep, 到达 hangPoints[3] 时停在边界并返回 true
    private boolean advanceCharge() {
        boolean edge = false;
        // For example, Y 90, moveStep 8 and hangPoints[3] 95 give Y 95 and return true.
        int nextY = getY() + moveStep;
        if (nextY >= hangPoints[3]) {
            nextY = hangPoints[3];
            edge = true;
        }
        setY(nextY);
        return edge;
    }

    private void tryAdvance() {
        if (advanceCharge()) {
            beginBurst();
            playAnimForward();
        }
    }

    private void tickRetreat() {
        // The countdown drops by one per tick; at zero the unit moves on to state 3.
        tickCounter();
        if (isCounterReady()) {
            enterRecover();
        }
    }

    private void handleBlock() {
        if (sprite.isLastStep()) {
            enterExit();
        }
    }

    private void handleStrike() {
        if (sprite.getCurrentCell() == template.frameRef) {
            fireProjectile(template.timing, template.extra, (byte) 2);
        }
        if (sprite.isLastStep()) {
            beginBurst();
        }
    }

    private void updateRetreat() {
        if (getValue() > 0) {
            // While hurt in sub-state 1 the charge keeps moving, and state 2 resumes when the
            // animation finishes.
            if (subState == 1) {
                advanceCharge();
                if (sprite.isLastStep()) {
                    setState((byte) 2);
                }
            } else if (subState == 2) {
                if (sprite.isLastStep()) {
                    beginBurst();
                }
            }
        }
    }

    public void paint(Graphics g) {
        if (
                this.template.behaviour == 3
                && phase == 2
        )
        {
            // The line is drawn before the sprite so the sprite paints over it. It runs from
            // hangPoints[1] down to the current Y, one pixel left of X.
            drawGuideLine(g, getX() - 1, hangPoints[1], getY());
        }
        super.paint(g);
        drawLabel(g);
    }

    // 画一条两像素宽的竖直引导线 (白色 + 灰色)
    public static void drawGuideLine(Graphics g, int x, int yStart, int yEnd) {
        Viewport map = Entity.canvas.getScreenMapper();
        int wx = map.toScreenX(x);
        int wyStart = map.toScreenY(yStart);
        int wyEnd = map.toScreenY(yEnd);
        g.setColor(0xFFFFFF);
        g.drawLine(wx  , wyStart, wx    , wyEnd);
        g.setColor(0x808080);
        g.drawLine(wx + 1 , wyStart, wx + 1, wyEnd);
    }

    public void setAnimation(Image sheet, engine.core.SpriteData animDef) {
        barSprite = new Sprite(sheet, animDef);
        barSprite.setVisible(false);
    }

    private void playAnimForward() {
        setAnimDirection((byte) 1);
        barSprite.setVisible(true);
    }

    private void stopAnim() {
        barSprite.setVisible(false);
    }

    private void playAnimBackward() {
        setAnimDirection((byte) 2);
        barSprite.setVisible(true);
    }

    private void setAnimDirection(byte dir) {
        // Forward play shows frame 1 and backward play shows frame 0.
        switch (dir) {
            case 1:
                barSprite.setFrame(1);
                break;
            case 2:
                barSprite.setFrame(0);
                break;
        }
        animState = dir;
    }

    private void finishAnim() {
        // Backward play switches to forward on its last step; forward play just keeps stepping.
        switch (animState) {
            case 2:
                if (barSprite.isLastStep()) {
                    setAnimDirection((byte) 1);
                }
                break;
        }
        barSprite.nextStep();
    }

    private void drawLabel(Graphics g) {
        if (!barSprite.isVisible()) {
            return;
        }
        short x = getX();
        short y = getY();
        int barY;
        // The bar height depends on kind: kind 5 sits 3 above the box height, kind 8 at half the
        // box height plus 2, and other kinds 6 above.
        switch (template.kind) {
            case 5:
                barY = y - (getBounds().height + 3);
                break;
            case 8:
                barY = y - (getBounds().height / 2 + 2);
                break;
            default:
                barY = y - (getBounds().height + 6);
                break;
        }
        drawBar(g, x, barY);
    }

    private void drawBar(Graphics g, int screenX, int screenY) {
        Viewport map = Entity.canvas.getScreenMapper();
        screenX = map.toScreenX(screenX);
        screenY = map.toScreenY(screenY);
        // The frame sprite is drawn before the width check, so a zero value still shows it.
        barSprite.drawAt(g, screenX, screenY);
        int width;
        {
            int fullWidth = 19;
            // The bar scales to 19 pixels at full value. Value 5 of maxValue 10 gives 9 pixels,
            // because integer division rounds down.
            width = this.value * fullWidth / maxValue;
            if (width <= 0) { // 数值为空时只画框
                return;
            }
        }

        // 条的起点取自精灵第 0 块的位置
        Point origin = barSprite.createTile(0);
        origin.translate(screenX, screenY);
        int dx = origin.x;
        int dy = origin.y;

        int lineX = dx + width - 1;

        // 三行不同颜色的横线组成数值条
        int topY    = dy - 1;
        int middleY = topY + 1;
        int bottomY = middleY + 1;

        {
            int colorEdge  = 0x56B379;
            g.setColor(colorEdge);
            g.drawLine(dx, topY, lineX, topY);
        }
        {
            int colorInside = 0xABFFCB;
            g.setColor(colorInside);
            g.drawLine(dx, middleY, lineX, middleY);
        }
        {
            int colorEdge1   = 0x3B8055;
            g.setColor(colorEdge1);
            g.drawLine(dx, bottomY, lineX, bottomY);
        }
    }

}
