/*
 * Drives one map object whose loaded type code selects its whole behaviour: moving platforms and
 * hazards along point lists, timed switches, contact triggers that act on other walkers, portals,
 * camera and planner commands, tiled rows and a route of node sprites. load reads every field from
 * the stream in one fixed order. runAction then converts the tile points to pixels and builds the
 * per-type path queue, hit rects and bounds that later calls read. update, handleEvent, paint and
 * triggerAction each switch on the same type code, so a type does only what its cases in those
 * switches do. The reversed field is shared state with a different meaning per type, and trigger
 * walkers find their targets through GameController and call triggerAction on them with their own
 * mode.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.game.GraphicsUtil;
import app.game.Point;
import app.game.Rect;
import app.game.Sprite;
import app.progress.ColorUtil;
import app.route.GraphBuilder;
import app.route.Route;
import engine.map.Viewport;
import app.scene.Stage;

public class Walker extends Entity {
    /**
     * Each row is read with its own length. Most types use index 0 as X and index 1 as Y after
     * runAction converts them from tiles. Mode 9 of type 21 instead reads four raw flags from the
     * first row.
     */
    private short[][] points;          // 그리드 포인트 좌표 배열
    private boolean enabled;           // 활성화 여부
    private boolean active = true;     // 현재 활성 상태
    private boolean locked;            // 위치 잠금 여부
    /**
     * Selects the branch in runAction, update, handleEvent, paint and triggerAction; a code with
     * no case in one of those switches skips that switch.
     */
    private short type;                // 이동 타입
    /**
     * Speed argument for path lines and orbits, the per-frame X advance for type 26, and the speed
     * handed to PathPlanner by dispatchModeAction.
     */
    private short step;                // 이동 속도
    public boolean usesImage;            // Image 사용 여부 (false면 알파 적용 RawImage)
    private short startIndex;          // 시작 포인트 인덱스
    private short fixedCell;         // 애니메이션 인덱스 (-1이면 스프라이트 기본값)
    private short delay;               // 딜레이 (프레임 수)
    /**
     * Duration of every timer entry that addDelay enqueues, the frame count type 7 stays in its
     * damaging state, and the value tryAdvanceOnHit copies from a triggered target into this
     * walker's counter.
     */
    private short limit;               // 대기 프레임 수
    public short alpha;            // RawImage 알파 값
    private short resetValue;          // 카운터 리셋 값
    /**
     * Index 0 is the contact damage for types 4, 5, 18, 6 and 7, and index 1 is the far-rect
     * damage for type 6. Those types read the entries without a bound check, so the loaded count
     * must cover them.
     */
    private short[] damages;         // 효과 값 배열
    private boolean repeats;           // 반복 플래그
    private short counter;             // 내부 카운터
    /**
     * Per type: the first travel direction for ping-pong and orbit paths, spark playback for type
     * 8, player already inside for types 12, 16 and 29, horizontal layout for type 19, and route
     * direction for type 28.
     */
    private boolean reversed;          // 상태 플래그 (역방향 이동, 접촉 여부 등)
    /**
     * Orbit size for types 3 and 5 after scaleSize multiplies it by the canvas width, and an extra
     * argument for PathPlanner modes 6, 7 and 8.
     */
    private short scale;               // 크기 조정값
    /**
     * Orbit centre for types 3 and 5, planner target for type 21 and destination for type 14. Each
     * of these types converts it differently, and type 14 does not convert it at all.
     */
    private short posX;                // 화면 X 좌표
    private short posY;                // 화면 Y 좌표
    private short indexOffset;         // 인덱스 오프셋
    /**
     * Passed to dropLoot when type 9 finishes and to planWait for mode 4.
     */
    private int timer;                 // 타이머 값
    private short[] targetKeys;        // 타겟 키 배열 (트리거용)
    private short offsetY;             // Y축 오프셋
    /**
     * Cell rects 1 and 2 of the drawn cell, taken at init for types 6 and 7 and passed through
     * toMapRect before each hit test.
     */
    private Rect startRect;            // 히트 영역 1
    private Rect prevRect;             // 히트 영역 2
    /**
     * Built from the base bounds at init for types 6 and 8, before syncBounds starts narrowing the
     * live bounds each frame.
     */
    private Rect boundsRect;           // 기본 바운드 사각형
    private short[] targetTypes;       // 타겟 타입 배열 (트리거용)
    /**
     * Action id sent to targets through triggerAction for trigger walkers, planner mode for type
     * 21, and the story id for triggerAction type 23 and triggerEvent.
     */
    private short mode;                // 모드 (동작 방식)
    /**
     * Map-space box for types 6 and 8. paint clips to it, and syncBounds rebuilds it every frame.
     */
    private Rect clipRect;            // 클립 영역
    private short damageCount;       // 효과 값 개수
    /**
     * Null for types whose init builds no queue. updatePath checks for this, but triggerAction
     * types 6 and 8 and the path predicates expect a queue to exist.
     */
    private CommandQueue pathBuilder;     // 이동 패스 빌더
    private Sprite[] frames;              // 노드별 스프라이트 배열
    private short group;                  // 그룹 ID
    private Route route;                  // 경로
    private GraphBuilder graphBuilder;               // 그래프 빌더
    /**
     * Uses left for trigger walkers, where -1 means unlimited in hasRemaining. Type 14 instead
     * sends it to placePlayer as a byte.
     */
    private short remaining;           // 남은 횟수
    private short pairCount;           // 타겟 쌍 개수

    /**
     * Every walker reports entity type 5; its behaviour is picked later by the type field read in
     * load.
     */
    public Walker() {
        this.entityType = 5;
    }

    // 개체의 타입에 따라 해당 초기화 핸들러로 분기한다.
    public void runAction() {
        // Each type runs one init. Codes with no case, such as 23, skip this step, so their points
        // keep the raw loaded values.
        switch (this.type) {
            case 1:
                initForward();
                return;
            case 2:
                initPingPong();
                return;
            case 3:
                initSlide();
                return;
            case 4:
                initLoopBack();
                return;
            case 5:
                initStill();
                return;
            case 6:
                initPath();
                return;
            case 7:
                initTrack();
                return;
            case 8:
                initAnchored();
                return;
            case 9:
                initSimple();
                return;
            case 10:
                initResetCounter();
                return;
            case 11:
                initHidden();
                return;
            case 12:
                resetView();
                return;
            case 13:
                initWaiting();
                return;
            case 14:
                initPortal();
                return;
            case 15:
                initStatic();
                return;
            case 16:
                initCheckpoint();
                return;
            case 17:
                initWalk();
                return;
            case 18:
                initIdle();
                return;
            case 19:
                layoutRow();
                return;
            case 20:
                initSign();
                return;
            case 21:
                updateModeValues();
                return;
            case 22:
                resetToOrigin();
                return;
            case 24:
                initTimed();
                return;
            case 25:
                initCountdown();
                return;
            case 26:
                initDirectional();
                return;
            case 27:
                initAnimAfter();
                return;
            case 28:
                buildRoute();
                return;
            case 29:
                initHold();
                return;
            default:
                return;
        }
    }

    // 스트림에서 이동 경로 정보와 타겟 설정을 읽어온다.
    public void load(DataInputStream data) throws IOException {
        // Fields are read in one fixed order that must match the stream layout field by field,
        // ending with a four-byte int for timer.
        this.objectId = data.readShort();
        this.type = data.readShort();
        this.group = data.readShort();
        // The subtraction happens in int and is then cut to a byte, so only the low eight bits
        // remain. A file value of 3 gives 2, 0 gives -1, and 257 gives 0.
        this.indexOffset = (short) (byte) (data.readShort() - 1);
        this.locked = data.readBoolean();
        this.usesImage = data.readBoolean();
        // The stored percentage passes through ColorUtil.percentToAlpha before it is kept.
        this.alpha = (short) ColorUtil.percentToAlpha(data.readShort());
        // Each point row is prefixed by its own length, so rows may differ in size.
        this.points = new short[data.readShort()][];
        for (int pointIndex = 0; pointIndex < this.points.length; pointIndex++) {
            this.points[pointIndex] = new short[data.readShort()];
            for (int valueIndex = 0; valueIndex < this.points[pointIndex].length; valueIndex++) {
                this.points[pointIndex][valueIndex] = data.readShort();
            }
        }
        this.startIndex = data.readShort();
        this.reversed = data.readBoolean();
        this.limit = data.readShort();
        this.step = data.readShort();
        this.delay = data.readShort();
        this.repeats = data.readBoolean();
        this.resetValue = data.readShort();
        // damageCount entries follow in the stream; a count of zero leaves the array empty.
        this.damageCount = data.readShort();
        this.damages = new short[this.damageCount];
        for (int damageIndex = 0; damageIndex < this.damageCount; damageIndex++) {
            this.damages[damageIndex] = data.readShort();
        }
        // A file value of 0 becomes -1, which getDrawnCell reads as "use the sprite's current
        // cell" instead of a fixed cell.
        this.fixedCell = (short) (data.readShort() - 1);
        this.offsetY = data.readShort();
        this.posX = data.readShort();
        this.posY = data.readShort();
        this.scale = data.readShort();
        this.enabled = data.readBoolean();
        this.mode = data.readShort();
        this.remaining = data.readShort();
        // Each pair is stored as type then key, interleaved, so pair i fills index i of both
        // arrays.
        this.pairCount = data.readShort();
        this.targetTypes = new short[this.pairCount];
        this.targetKeys = new short[this.pairCount];
        for (int pairIndex = 0; pairIndex < this.pairCount; pairIndex++) {
            this.targetTypes[pairIndex] = data.readShort();
            this.targetKeys[pairIndex] = data.readShort();
        }
        this.timer = data.readInt();
    }

    // 이벤트 코드에 따라 스프라이트 프레임을 전환한다.
    @Override
    protected void handleEvent(byte eventCode, byte parameter) {
        // Types 12, 14, 19, 21, 22, 23 and 28 have no handler, so events never change their cells.
        // In the handlers, event code n mostly selects cell n-1 plus indexOffset.
        switch (this.type) {
            case 1:
            case 2:
            case 3:
                applyPlatformAction(eventCode, parameter);
                return;
            case 6:
                applyPathAction(eventCode, parameter);
                return;
            case 7:
                applyTrackAction(eventCode, parameter);
                return;
            case 8:
                applyAnchoredAction(eventCode, parameter);
                return;
            case 9:
                applySimpleAction(eventCode, parameter);
                return;
            case 10:
                applyCounterAction(eventCode, parameter);
                return;
            case 11:
                applyHiddenAction(eventCode, parameter);
                return;
            case 13:
                applySwitchBlockAction(eventCode, parameter);
                return;
            case 15:
                applyStaticAction(eventCode, parameter);
                return;
            case 16:
                applyCheckpointAction(eventCode, parameter);
                return;
            case 17:
                applyWalkAction(eventCode, parameter);
                return;
            case 20:
                applySignAction(eventCode, parameter);
                return;
            case 24:
                applyTimedAction(eventCode, parameter);
                return;
            case 25:
                applyCountdownAction(eventCode, parameter);
                return;
            case 26:
                applyDirectionalAction(eventCode, parameter);
                return;
            case 27:
                applyAnimAfterAction(eventCode, parameter);
                return;
            case 29:
                applyHoldStateAction(eventCode, parameter);
                return;
            case 4:
            case 5:
            case 18:
                applyHazardAction(eventCode, parameter);
                return;
            default:
                return;
        }
    }

    // 숨김 또는 비활성 상태면 건너뛰고 타입별 갱신 핸들러를 호출한다.
    public void update() {
        if (isRemoved()) {
            return;
        }
        // Inactive walkers skip both their handler and the sprite step below, which freezes their
        // animation as well as their logic.
        if (!isActive()) {
            return;
        }
        // The blocked flag is cleared before the type handler runs, which lets a handler set it
        // again for this frame.
        setBlocked(false);
        // Types without a case here (17, 19, 21, 22, 23, 24, 25 and 27) have no per-frame logic
        // but still reach the sprite step below.
        switch (this.type) {
            case 1:
            case 2:
            case 3:
                updateCountdown();
                break;
            case 4:
            case 5:
            case 18:
                updateTarget();
                break;
            case 6:
                updateDisplay();
                break;
            case 7:
                updateSwitch();
                break;
            case 8:
                updatePosition();
                break;
            case 9:
                updateTimerEvent();
                break;
            case 10:
                checkTrigger();
                break;
            case 11:
                updateCollision();
                break;
            case 12:
                updateTrigger();
                break;
            case 13:
                updateRelease();
                break;
            case 14:
                fireTrigger();
                break;
            case 15:
                doNothing();
                break;
            case 16:
                updateHold();
                break;
            case 20:
                updateSign();
                break;
            case 26:
                updateMoveIfActive();
                break;
            case 28:
                updateFrames();
                break;
            case 29:
                updateHoldState();
                break;
        }
        // Type 28 is excluded because updateFrames advances its node sprites instead. A null
        // sprite or a paused state also stops the step.
        if (this.type != 28 && !isPaused() && this.sprite != null) {
            this.sprite.nextStep();
        }
    }

    // 타입별로 그리기 방식을 선택한다. 6, 8번은 클립 영역 안에서만 그린다.
    public void paint(Graphics g) {
        if (isRemoved()) {
            return;
        }
        // Types 12, 14, 21, 22 and 23 draw nothing; they act only on bounds, the camera, the
        // planner or stories.
        switch (this.type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 24:
            case 25:
            case 26:
                super.paint(g);
                return;
            case 6:
            case 8:
                // saveClip and restoreClip bracket the draw, so the clip set here applies only to
                // super.paint.
                GraphicsUtil.saveClip(g);
                Rect mappedClip = new Rect(this.clipRect);
                // Only x and y pass through the screen mapper; width and height go into the clip
                // unchanged.
                mappedClip.x = Entity.canvas.getScreenMapper().toScreenX(mappedClip.x);
                mappedClip.y = Entity.canvas.getScreenMapper().toScreenY(mappedClip.y);
                g.setClip(mappedClip.x, mappedClip.y, mappedClip.width, mappedClip.height);
                super.paint(g);
                GraphicsUtil.restoreClip(g);
                return;
            case 13:
                super.paint(g);
                return;
            case 19:
                paintRow(g);
                return;
            case 27:
                super.paint(g);
                return;
            case 28:
                paintFrames(g);
                return;
            case 29:
                super.paint(g);
                return;
            default:
                return;
        }
    }

    // 그룹 ID를 반환한다.
    public short getGroup() {
        return this.group;
    }

    // 이동 타입을 반환한다.
    public short getType() {
        return this.type;
    }

    // 스프라이트 셋 기준 실제 애니메이션 인덱스를 계산한다.
    private int toAbsoluteIndex(int index) {
        // Example: indexOffset 2 (file value 3) turns index 1 into cell 3.
        return index + this.indexOffset;
    }

    // 이동 대상을 활성화한다.
    public void activate() {
        this.active = true;
    }

    // 이동 대상을 비활성화한다.
    public void deactivate() {
        this.active = false;
    }

    // 이동 대상이 활성 상태인지 반환한다.
    public boolean isActive() {
        return this.active;
    }

    // 현재 위치가 지정 번호 이동 지점과 일치하는지 확인한다.
    public boolean isAtPoint(int index) {
        // Compares exact pixel values, so a path must land precisely on the converted point. index
        // must be a valid row, and that row needs at least two values.
        if (getX() == this.points[index][0] && getY() == this.points[index][1]) {
            return true;
        }
        return false;
    }

    // 현재 이동 단계가 하강 중인지 확인한다.
    private boolean isPathDescending() {
        // Needs pathBuilder to exist. True only when the current step exists, has kind 2 and
        // reports isMovingUp; updateDisplay uses it to allow damage from the far rect.
        Tween pathStep = this.pathBuilder.getStep();
        if (pathStep != null && pathStep.getKind() == 2 && pathStep.isMovingUp()) {
            return true;
        }
        return false;
    }

    // 현재 이동 단계가 상승 중인지 확인한다.
    private boolean isPathAscending() {
        Tween pathStep = this.pathBuilder.getStep();
        // Same as isPathDescending but with isMovingDown; updateSparks starts the sparks only
        // while this holds.
        if (pathStep != null && pathStep.getKind() == 2 && pathStep.isMovingDown()) {
            return true;
        }
        return false;
    }

    // 마지막 이동 포인트에 도착했는지 여부를 반환한다.
    private boolean isAtLastPoint() {
        // True when the walker sits exactly on point 1 and the queue reports ready with type 2.
        // updateDisplay spawns effect 5 on every such frame.
        if (isAtPoint(1) && this.pathBuilder.isReady() && this.pathBuilder.getType() == 2) {
            return true;
        }
        return false;
    }

    // 출발 포인트로 복귀한 상태인지 여부를 반환한다.
    private boolean isAtStartPoint() {
        // Same test against point 0; updateSparks stops the emitter when it holds.
        if (isAtPoint(0) && this.pathBuilder.isReady() && this.pathBuilder.getType() == 2) {
            return true;
        }
        return false;
    }

    // 현재 위치에서 마지막 이동 포인트까지의 남은 거리를 반환한다.
    private int remainingSteps() {
        // Example: with points[1][1] at 200 and the walker at Y 150 this gives 50, which passes
        // the 32 threshold in updateSparks; at Y 180 it gives 20.
        return this.points[1][1] - getY();
    }

    // Y축 기준으로 시작점을 화면 높이에 맞춘다.
    private void alignTop() {
        // Each converted Y gains the full canvas height, while X gets no offset.
        shiftPoints(0, Entity.canvas.getHeight());
    }

    // X축은 화면 중앙, Y축은 화면 높이에 맞춘다.
    private void alignCenterX() {
        // Example: on a 240 by 320 canvas every converted X gains 120 and every Y gains 320.
        shiftPoints(Entity.canvas.getWidth() / 2, Entity.canvas.getHeight());
    }

    // X/Y축 기준으로 시작점을 화면 중앙에 맞춘다.
    private void alignCenter() {
        // Example: on a 240 by 320 canvas the offsets are 120 in X and 160 in Y.
        shiftPoints(Entity.canvas.getWidth() / 2, Entity.canvas.getHeight() / 2);
    }

    // 이동 지점 좌표를 오프셋 없이 변환한다.
    private void resetPosition() {
        // Used by types whose points only need conversion, with no canvas offset.
        shiftPoints(0, 0);
    }

    /**
     * Type 1 builds no path queue, so updatePath leaves it at its start point. Points must be
     * converted before snapToPoint reads them.
     */
    private void initForward() {
        alignTop();
        snapToPoint();
        finishInit();
    }

    /**
     * Order matters here. buildPingPong reads the converted points, and snapToPoint runs after it
     * so the walker starts where the queue starts.
     */
    private void initPingPong() {
        alignTop();
        buildPingPong();
        snapToPoint();
        finishInit();
    }

    /**
     * shiftPosition converts the orbit centre and scaleSize widens scale before buildSlide
     * enqueues the orbit, so the queue and snapToPath see the same final values.
     */
    private void initSlide() {
        shiftPosition(0, 0);
        scaleSize();
        buildSlide();
        snapToPath();
        finishInit();
    }

    /**
     * counter starts at resetValue for the countdown in state 2. active copies enabled, so a
     * disabled type 1 to 3 walker is skipped by update until triggerAction activates it.
     */
    private void finishInit() {
        setState((byte) 1);
        setFixedCell(this.fixedCell);
        this.counter = this.resetValue;
        this.active = this.enabled;
    }

    private void applyPlatformAction(byte eventCode, byte parameter) {
        // Event codes 1, 2 and 3 pick the first three cells after indexOffset; other codes leave
        // the cell as it is.
        switch (eventCode) {
            case 1:
                this.sprite.setFrame(toAbsoluteIndex(0));
                return;
            case 2:
                this.sprite.setFrame(toAbsoluteIndex(1));
                return;
            case 3:
                this.sprite.setFrame(toAbsoluteIndex(2));
                return;
            default:
                return;
        }
    }

    private void updateCountdown() {
        // Example: resetValue 30 keeps state 2 for 30 frames after checkRepeat. resetValue 0 drops
        // to state 3 on the first frame, because the decrement gives -1. In state 3 the walker
        // stops following its path and finishes at its animation's last step.
        switch (getState()) {
            case 1:
                updatePath();
                return;
            case 2:
                updatePath();
                this.counter = (short) (this.counter - 1);
                if (this.counter <= 0) {
                    setState((byte) 3);
                    return;
                }
                return;
            case 3:
                if (this.sprite.isLastStep()) {
                    setFinished(true);
                    return;
                }
                return;
            default:
                return;
        }
    }

    // 반복 설정이 켜져 있으면 상태 2로 전환한다.
    public void checkRepeat() {
        // Ignored when repeats is false or the walker is already in state 2; it does not reset
        // counter.
        if (this.repeats && getState() != 2) {
            setState((byte) 2);
        }
    }

    // 상태 3인지 확인한다.
    public boolean isWaiting() {
        if (getState() == 3) {
            return true;
        }
        return false;
    }

    /**
     * Like initForward but without finishInit, so counter and active keep their current values
     * whatever enabled says.
     */
    private void initIdle() {
        alignTop();
        snapToPoint();
        setupPlayback();
    }

    /**
     * Type 4 builds the same ping-pong queue as type 2.
     */
    private void initLoopBack() {
        alignTop();
        buildPingPong();
        snapToPoint();
        setupPlayback();
    }

    /**
     * Type 5 builds the same orbit as type 3.
     */
    private void initStill() {
        shiftPosition(0, 0);
        scaleSize();
        buildSlide();
        snapToPath();
        setupPlayback();
    }

    /**
     * Unlike finishInit, it leaves counter and active untouched.
     */
    private void setupPlayback() {
        setState((byte) 1);
        setFixedCell(this.fixedCell);
    }

    private void applyHazardAction(byte eventCode, byte parameter) {
        switch (eventCode) {
            case 1:
                this.sprite.setFrame(toAbsoluteIndex(0));
                return;
            default:
                return;
        }
    }

    private void updateTarget() {
        // The walker moves first so the contact test uses this frame's position. While the player
        // is active and targeted, damages[0] is applied with knock speed 8 on every frame of
        // contact.
        updatePath();
        ClampedScroller currentPlayer = GameController.getInstance().player;
        if (currentPlayer.isActive() && isTargetedBy(currentPlayer)) {
            applyEffect(currentPlayer, this.damages[0], 8);
        }
    }

    private void applyEffect(ClampedScroller target, int damage, int knockSpeed) {
        // Facing is read before takeDamage. knockBack pushes toward the reverse of that facing at
        // knockSpeed with GameController.slideFriction.
        byte currentSide = target.getFacing();
        target.takeDamage(damage);
        target.knockBack(Entity.reverse(currentSide), knockSpeed, GameController.slideFriction);
    }

    // 왕복 경로, 바운드, 히트 영역을 초기화한다.
    private void initPath() {
        // When enabled, the repeating queue is: a line to point 1 passed step 0 and the delay, a
        // timer of limit, a line back to point 0 passed step and no delay, then another timer.
        // When disabled, only the start position is set, and triggerAction queues single moves
        // later. Bounds and clip are captured after snapToPoint, so computeBounds measures from
        // the start position.
        alignTop();
        this.pathBuilder = new CommandQueue();
        addPoint(this.startIndex);
        if (this.enabled) {
            startPath();
            addPointForward(1);
            addDelay();
            addPointBack(0);
            addDelay();
            endPath();
        }
        snapToPoint();
        setState((byte) 1);
        setFixedCell(this.fixedCell);
        // boundsRect keeps the unclipped base so that syncBounds can cut it again each frame.
        this.boundsRect = new Rect(this.bounds.getBaseRect());
        this.clipRect = computeBounds();
        // Hit rects come from the cell drawn at this moment only; later cell changes do not update
        // them.
        int hitCell = getDrawnCell();
        this.startRect = this.sprite.data.getCellRect(hitCell, 1);
        this.prevRect = this.sprite.data.getCellRect(hitCell, 2);
    }

    private void applyPathAction(byte eventCode, byte parameter) {
        switch (eventCode) {
            case 1:
                this.sprite.setFrame(toAbsoluteIndex(0));
                return;
            default:
                return;
        }
    }

    private void updateDisplay() {
        // syncBounds runs after updatePath, so the bounds and clip match this frame's position
        // before the hit tests.
        updatePath();
        syncBounds();
        // Entity 5 is spawned at the bottom centre of the rect only when both damages are
        // positive, and only on frames where the path has reached point 1.
        if (this.damages[0] > 0 && this.damages[1] > 0 && isAtLastPoint()) {
            Rect currentRect = getBounds();
            // Example: a rect at x 100, y 40, 20 wide and 60 high spawns at (110, 100).
            int spawnX = currentRect.x + (currentRect.width / 2);
            int spawnY = currentRect.y + currentRect.height;
            GameController.getInstance().addEffectAt((byte) 5, (byte) 1, spawnX, spawnY);
        }
        ClampedScroller currentPlayer = GameController.getInstance().player;
        // Without a player value no damage is checked, though the spawn above has already run.
        if (!currentPlayer.hasValue()) {
            return;
        }
        // Damage from the far rect applies only while the path is descending. Damage from the start
        // rect applies on every frame.
        if (isPathDescending() && this.damages[1] > 0 && Entity.isHit(currentPlayer, toMapRect(this.prevRect))) {
            applyEffect(currentPlayer, this.damages[1], 8);
        }
        if (this.damages[0] > 0 && Entity.isHit(currentPlayer, toMapRect(this.startRect))) {
            applyEffect(currentPlayer, this.damages[0], 8);
        }
    }

    // 전체 이동 구간을 포함하는 바운드 사각형을 현재 위치 기준으로 계산한다.
    private Rect computeBounds() {
        // Example: point 0 at Y 100, a cell offset Y of -16 and an offsetY field of 8 give a top
        // of 76. With the walker at Y 180 the bottom is 164, so the height is 88. The local
        // offsetY shadows the field, which is read as this.offsetY.
        Rect result = new Rect();
        int cellIndex = this.sprite.getCurrentCell();
        int offsetY = this.sprite.data.getCellOffsetY(cellIndex);
        int offsetX = this.sprite.data.getCellOffsetX(cellIndex);
        int cellWidth = this.sprite.data.getCellWidth(cellIndex);
        result.x = getX() + offsetX;
        result.width = cellWidth;
        result.y = this.points[0][1] + offsetY - this.offsetY;
        result.height = (getY() + offsetY) - result.y;
        return result;
    }

    /**
     * No path queue is built, so type 7 stands still. Its rects come from the drawn cell at init.
     */
    private void initTrack() {
        alignTop();
        snapToPoint();
        setState((byte) 1);
        setFixedCell(this.fixedCell);
        int hitCell = getDrawnCell();
        this.startRect = this.sprite.data.getCellRect(hitCell, 1);
        this.prevRect = this.sprite.data.getCellRect(hitCell, 2);
    }

    private void applyTrackAction(byte eventCode, byte parameter) {
        switch (eventCode) {
            case 1:
                this.sprite.setFrame(toAbsoluteIndex(0));
                return;
            case 2:
                this.sprite.setFrame(toAbsoluteIndex(1));
                // Event 2 restarts the counter that state 2 of updateSwitch counts up to limit.
                // Within type 7's code nothing else zeroes it.
                this.counter = (short) 0;
                return;
            case 3:
                this.sprite.setFrame(toAbsoluteIndex(2));
                return;
            case 4:
                this.sprite.setFrame(toAbsoluteIndex(3));
                return;
            default:
                return;
        }
    }

    private void updateSwitch() {
        ClampedScroller currentPlayer = GameController.getInstance().player;
        // Cycle: state 1 waits for the player on prevRect, state 3 plays until its last step,
        // state 2 damages through startRect while counting to limit, and state 4 plays out and
        // returns to 1. Example: limit 60 keeps state 2 for 60 frames when the counter starts at
        // 0.
        switch (getState()) {
            case 1:
                // This test does not check isActive, unlike the damage test in state 2.
                if (Entity.isHit(currentPlayer, toMapRect(this.prevRect))) {
                    setState((byte) 3);
                    return;
                }
                return;
            case 2:
                if (currentPlayer.isActive() && Entity.isHit(currentPlayer, toMapRect(this.startRect))) {
                    applyEffect(currentPlayer, this.damages[0], 8);
                }
                this.counter = (short) (this.counter + 1);
                if (this.counter >= this.limit) {
                    setState((byte) 4);
                    return;
                }
                return;
            case 3:
                if (this.sprite.isLastStep()) {
                    setState((byte) 2);
                    return;
                }
                return;
            case 4:
                if (this.sprite.isLastStep()) {
                    setState((byte) 1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Type 8 records only its start position. Its moves come from triggerAction, which queues
     * lines while the walker rests on point 0 or 1.
     */
    private void initAnchored() {
        alignTop();
        this.pathBuilder = new CommandQueue();
        addPoint(this.startIndex);
        snapToPoint();
        setState((byte) 1);
        setFixedCell(this.fixedCell);
        this.boundsRect = new Rect(this.bounds.getBaseRect());
        this.clipRect = computeBounds();
    }

    private void applyAnchoredAction(byte eventCode, byte parameter) {
        switch (eventCode) {
            case 1:
                this.sprite.setFrame(toAbsoluteIndex(0));
                return;
            default:
                return;
        }
    }

    private void updatePosition() {
        // Path first, then bounds, then sparks, so the spark test sees this frame's position.
        updatePath();
        syncBounds();
        updateSparks();
    }

    /**
     * Example: a clip at (100, 76) with the walker at (100, 180) moves to (0, -104) in local space
     * before the intersect with boundsRect.
     */
    private void syncBounds() {
        this.clipRect = computeBounds();
        Rect movedBounds = new Rect(this.clipRect);
        movedBounds.translate(-getX(), -getY());
        // The base rect captured at init is cut to the moved clip box, so only the part of the
        // entity shown through the clip can hit.
        Rect mappedBounds = this.boundsRect.intersect(movedBounds);
        this.bounds.setBounds(mappedBounds);
    }

    private void updateSparks() {
        Stage sparks = GameController.getInstance().sparkEmitter;
        // While playing, each frame places the emitter at the rect's horizontal centre, shifted
        // down by getBottomOffset, and spawns 3 sprites.
        if (this.reversed && sparks.isActive()) {
            Rect currentRect = getBounds();
            int trackX = currentRect.getCenterX();
            int trackY = currentRect.getCenterY() + currentRect.getBottomOffset();
            sparks.getEmitter().setPosition(trackX, trackY);
            sparks.spawnSprites(3);
        }
        if (!this.reversed) {
            // Playback starts only while the path is ascending and at least 32 units remain
            // before the last point's Y. The reversed flag then prevents it from restarting until
            // the entity returns to the start point.
            if (isPathAscending() && remainingSteps() >= 32) {
                sparks.start();
                sparks.getEmitter().enable();
                this.reversed = true;
                return;
            }
            return;
        }
        if (isAtStartPoint()) {
            sparks.getEmitter().disable();
            this.reversed = false;
        }
    }

    /**
     * Type 9 stays at its start point. startChain moves it to state 2, after which
     * updateTimerEvent finishes it.
     */
    private void initSimple() {
        alignTop();
        snapToPoint();
        setState((byte) 1);
        setFixedCell(this.fixedCell);
    }

    private void applySimpleAction(byte eventCode, byte parameter) {
        switch (eventCode) {
            case 1:
                this.sprite.setFrame(toAbsoluteIndex(0));
                return;
            case 2:
                this.sprite.setFrame(toAbsoluteIndex(1));
                return;
            default:
                return;
        }
    }

    public void startChain() {
        // Only a walker in state 1 moves on, so repeated calls have no further effect.
        if (getState() == 1) {
            setState((byte) 2);
        }
    }

    private void updateTimerEvent() {
        // In state 2 the last animation step finishes the walker and drops loot using timer; other
        // states only wait.
        switch (getState()) {
            case 2:
                if (this.sprite.isLastStep()) {
                    setFinished(true);
                    dropLoot(this.timer);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public boolean isSecondState() {
        if (getState() == 2) {
            return true;
        }
        return false;
    }

    public boolean isEnabled() {
        if (this.enabled) {
            return true;
        }
        return false;
    }

    /**
     * Seeds counter from resetValue without copying enabled into active.
     */
    private void initResetCounter() {
        alignTop();
        snapToPoint();
        setState((byte) 1);
        setFixedCell(this.fixedCell);
        this.counter = this.resetValue;
    }

    private void applyCounterAction(byte eventCode, byte parameter) {
        switch (eventCode) {
            case 1:
                this.sprite.setFrame(toAbsoluteIndex(0));
                return;
            case 2:
                this.sprite.setFrame(toAbsoluteIndex(1));
                return;
            default:
                return;
        }
    }

    private void checkTrigger() {
        // Only state 2 acts: the walker finishes at its animation's last step.
        switch (getState()) {
            case 2:
                if (this.sprite.isLastStep()) {
                    setFinished(true);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Type 12 converts its points and sets its bounds to their span plus one screen, with no
     * margin.
     */
    private void resetView() {
        resetPosition();
        applyViewport(0, 0);
    }

    private void armAndConsume() {
        // reversed is set before the uses check, so even with no uses left the walker stays armed
        // until the player leaves. All pairs are tried, but at most one use is spent per arming,
        // however many targets apply.
        this.reversed = true;
        if (hasRemaining()) {
            boolean triggered = false;
            for (int index = 0; index < this.pairCount; index++) {
                // findEntity takes the type as a byte. The returned walker applies this.mode
                // through its own type's rules in triggerAction.
                Walker matchedEntity = GameController.getInstance().findEntity((byte) this.targetTypes[index], this.targetKeys[index]);
                if (matchedEntity != null && matchedEntity.triggerAction(this.mode)) {
                    triggered = true;
                }
            }
            if (triggered) {
                consumeRemaining();
            }
        }
    }

    private void disarm() {
        this.reversed = false;
    }

    // 플레이어 접촉 시 활성화하고, 이탈 시 비활성화한다.
    private void updateTrigger() {
        // Edge triggered: targets fire once on entry, and the walker rearms only after a frame
        // where the player has a value and is not targeted.
        ClampedScroller currentPlayer = GameController.getInstance().player;
        if (!this.reversed) {
            if (currentPlayer.hasValue() && isTargetedBy(currentPlayer)) {
                armAndConsume();
            }
            return;
        }
        if (currentPlayer.hasValue() && !isTargetedBy(currentPlayer)) {
            disarm();
        }
    }

    // 두 포인트와 여백으로 렌더링 가능한 화면 영역을 설정한다.
    private void applyViewport(int spanX, int spanY) {
        // Example with points (100, 50) and (300, 50), a 240 by 320 canvas and spans 2 and 0: the
        // region is 440 by 320, and the view sits at (98, 50) at 444 by 320. The rect is set at
        // the local origin after the position, so it covers the view box.
        int screenWidth = Entity.canvas.getWidth();
        int screenHeight = Entity.canvas.getHeight();
        short anchorX = this.points[0][0];
        short anchorY = this.points[0][1];
        int regionWidth = (this.points[1][0] - anchorX) + screenWidth;
        int regionHeight = (this.points[1][1] - anchorY) + screenHeight;
        int viewX = anchorX - spanX;
        int viewY = anchorY - spanY;
        int viewWidth = regionWidth + (spanX * 2);
        int viewHeight = regionHeight + (spanY * 2);
        this.bounds.setPosition(viewX, viewY);
        this.bounds.setBounds(0, 0, viewWidth, viewHeight);
    }

    private void updateModeValues() {
        // Runs at init for type 21 and converts the targets in place, so dispatchModeAction later
        // sees pixels. Mode 6 also packs scale with half the canvas width. Modes 3, 4, 8, 9, 20
        // and 21 keep their loaded values.
        switch (this.mode) {
            case 1:
            case 2:
                this.posX = (short) Entity.tileToX(this.posX);
                this.posY = (short) Entity.tileToY(this.posY);
                return;
            case 5:
                this.posY = (short) Entity.tileToY(this.posY);
                return;
            case 6:
                this.posX = (short) Entity.tileToX(this.posX);
                this.posY = (short) Entity.tileToY(this.posY);
                this.scale = (short) GameController.packPosition(this.scale, Entity.canvas.getWidth() / 2);
                return;
            case 7:
                this.posX = (short) Entity.tileToX(this.posX);
                this.posY = (short) Entity.tileToY(this.posY);
                return;
            default:
                return;
        }
    }

    private void dispatchModeAction() {
        // Every listed mode sets play phase 2 after its planner call, including mode 3, which
        // calls nothing. An unknown mode leaves the phase alone.
        boolean result = true;
        switch (this.mode) {
            case 1:
                PathPlanner.getInstance().planPathTo(this.posX, this.posY, this.step);
                break;
            case 2:
                PathPlanner.getInstance().planSingleMove(this.posX, this.posY, this.step);
                break;
            case 3:
                break;
            case 4:
                PathPlanner.getInstance().planWait(this.timer, this.step);
                break;
            case 5:
                PathPlanner.getInstance().planUnitMove(this.posX, this.posY, this.step);
                break;
            case 6:
                PathPlanner.getInstance().planRoute(this.posX, this.posY, this.step, this.scale);
                break;
            case 7:
                PathPlanner.getInstance().planFormationMove(this.posX, this.posY, this.step, this.scale);
                break;
            case 8:
                PathPlanner.getInstance().planStory(this.scale);
                break;
            case 9:
                boolean firstFlag = false;
                boolean secondFlag = false;
                boolean thirdFlag = false;
                boolean fourthFlag = false;
                // Mode 9 reads four raw values from the first point row, and each counts as true
                // only when it is exactly 1, so that row needs at least four entries.
                if (this.points[0][0] == 1) {
                    firstFlag = true;
                }
                if (this.points[0][1] == 1) {
                    secondFlag = true;
                }
                if (this.points[0][2] == 1) {
                    thirdFlag = true;
                }
                if (this.points[0][3] == 1) {
                    fourthFlag = true;
                }
                PathPlanner.getInstance().applyOptions(firstFlag, secondFlag, thirdFlag, fourthFlag);
                break;
            case 20:
                PathPlanner.getInstance().planMoveTemplates();
                break;
            case 21:
                PathPlanner.getInstance().planAttackTemplates();
                break;
            default:
                result = false;
                break;
        }
        if (result) {
            GameController.getInstance().setPlayPhase((byte) 2);
        }
    }

    /**
     * Type 22 only converts its points; triggerAction sets the camera bounds later.
     */
    private void resetToOrigin() {
        resetPosition();
    }

    private void setCameraBoundsFromPoints() {
        // Example: points (0, 0) and (480, 0) on a 240 by 320 canvas give bounds at (0, 0), 720
        // wide and 320 high.
        int boundsWidth = Entity.canvas.getWidth();
        int boundsHeight = Entity.canvas.getHeight();
        short minX = this.points[0][0];
        short minY = this.points[0][1];
        int maxX = this.points[1][0] + boundsWidth;
        int maxY = this.points[1][1] + boundsHeight;
        Entity.canvas.setCameraBounds(minX, minY, maxX - minX, maxY - minY);
    }

    private void resetCameraBounds() {
        // Limits the camera to one screen at the origin.
        Entity.canvas.setCameraBounds(0, 0, Entity.canvas.getWidth(), Entity.canvas.getHeight());
    }

    /**
     * Type 11 starts hidden, and updateCollision shows it only on frames where it overlaps the
     * player's move bounds.
     */
    private void initHidden() {
        resetPosition();
        snapToPoint();
        setState((byte) 1);
        useDefaultAnimation();
        this.sprite.setVisible(false);
    }

    private void applyHiddenAction(byte eventCode, byte parameter) {
        switch (eventCode) {
            case 1:
                this.sprite.setFrame(toAbsoluteIndex(0));
                return;
            default:
                return;
        }
    }

    private void updateCollision() {
        if (Entity.isHit(this, GameController.getInstance().player.getMoveBounds())) {
            this.sprite.setVisible(true);
        } else {
            this.sprite.setVisible(false);
        }
    }

    /**
     * Type 13 waits in state 1 for tryAdvanceOnHit, and updateRelease returns it to state 1 once
     * its animation ends.
     */
    private void initWaiting() {
        resetPosition();
        snapToPoint();
        setState((byte) 1);
        setFixedCell(this.fixedCell);
    }

    private void applySwitchBlockAction(byte eventCode, byte parameter) {
        switch (eventCode) {
            case 1:
                this.sprite.setFrame(toAbsoluteIndex(0));
                return;
            case 2:
                this.sprite.setFrame(toAbsoluteIndex(1));
                return;
            default:
                return;
        }
    }

    public boolean tryAdvanceOnHit() {
        // Needs state 1 and a use left. Each applying target copies its own limit into resetValue
        // and counter, so the last applying pair wins. The walker then enters state 2 and spends
        // one use.
        if (getState() == 1 && hasRemaining()) {
            boolean triggered = false;
            for (int index = 0; index < this.pairCount; index++) {
                Walker matchedEntity = GameController.getInstance().findEntity((byte) this.targetTypes[index], this.targetKeys[index]);
                if (matchedEntity != null && matchedEntity.triggerAction(this.mode)) {
                    triggered = true;
                    setInitial(matchedEntity.limit);
                }
            }
            if (triggered) {
                setState((byte) 2);
                consumeRemaining();
                return true;
            }
        }
        return false;
    }

    private void updateRelease() {
        switch (getState()) {
            case 2:
                if (this.sprite.isLastStep()) {
                    setState((byte) 1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void setInitial(int i) {
        this.resetValue = (short) i;
        this.counter = this.resetValue;
    }

    private boolean hasRemaining() {
        // Example: -1 always has uses, 0 has none, 3 has uses, and -2 has none.
        if (this.remaining != -1 && this.remaining <= 0) {
            return false;
        }
        return true;
    }

    private void consumeRemaining() {
        // Only positive counts drop, so -1 stays unlimited and 0 stays at 0.
        if (this.remaining > 0) {
            this.remaining = (short) (this.remaining - 1);
        }
    }

    // 타입별 액션(활성/비활성/토글)을 실행하고 결과 반환한다.
    public boolean triggerAction(int actionId) {
        // For types 1 to 5 and 18, actions 1 and 2 report true only if the active flag changed.
        // Types 6 and 8 need the walker exactly on an end point. The other listed cases always
        // report true. Unknown types or action ids return false, so armAndConsume and
        // tryAdvanceOnHit spend no use on them.
        boolean applied = false;
        switch (this.type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 18:
                switch (actionId) {
                    case 1:
                        if (!isActive()) {
                            activate();
                            applied = true;
                            break;
                        }
                        break;
                    case 2:
                        if (isActive()) {
                            deactivate();
                            applied = true;
                            break;
                        }
                        break;
                    case 3:
                        // Action 3 always toggles and always reports true.
                        if (isActive()) {
                            deactivate();
                        } else {
                            activate();
                        }
                        applied = true;
                        break;
                }
                break;
            case 6:
            case 8:
                switch (actionId) {
                    case 1:
                        // Example: resting on point 1, action 1 queues a line back to point 0.
                        // While moving or resting on point 0, it returns false.
                        if (isAtPoint(1)) {
                            addPointBack(0);
                            applied = true;
                            break;
                        }
                        break;
                    case 2:
                        if (isAtPoint(0)) {
                            addPointForward(1);
                            applied = true;
                            break;
                        }
                        break;
                    case 3:
                        if (isAtPoint(0)) {
                            addPointForward(1);
                            applied = true;
                            break;
                        } else if (isAtPoint(1)) {
                            addPointBack(0);
                            applied = true;
                            break;
                        }
                        break;
                    case 4:
                        // Action 4 queues a round trip: back to point 0, a timer of limit, then
                        // forward to point 1.
                        if (isAtPoint(1)) {
                            addPointBack(0);
                            addDelay();
                            addPointForward(1);
                            applied = true;
                            break;
                        }
                        break;
                }
                break;
            case 21:
                switch (actionId) {
                    case 1:
                        dispatchModeAction();
                        applied = true;
                        break;
                }
                break;
            case 22:
                switch (actionId) {
                    case 1:
                        setCameraBoundsFromPoints();
                        applied = true;
                        break;
                    case 2:
                        resetCameraBounds();
                        applied = true;
                        break;
                }
                break;
            case 23:
                switch (actionId) {
                    case 1:
                        // The story starts only when storyEnabled is set, but the action is
                        // reported as applied either way.
                        if (PlayerStats.getInstance().storyEnabled) {
                            GameController.getInstance().startStory(this.mode);
                        }
                        applied = true;
                        break;
                }
                break;
            case 26:
                // Type 26 ignores actionId: any action enables movement and resets the state to 1.
                this.enabled = true;
                applied = true;
                setState((byte) 1);
                break;
        }
        return applied;
    }

    /**
     * Portal bounds span both points plus a screen, widened by 2 on each side in X.
     */
    private void initPortal() {
        resetPosition();
        applyViewport(2, 0);
    }

    private void fireTrigger() {
        ClampedScroller currentPlayer = GameController.getInstance().player;
        if (currentPlayer.hasValue() && isTargetedBy(currentPlayer)) {
            // Only the first pair is used, cast to byte, so pairCount must be at least 1. posX and
            // posY are passed as loaded, since initPortal converts only the points. The check runs
            // on every frame of contact.
            byte targetType = (byte) this.targetTypes[0];
            byte targetObjectId = (byte) this.targetKeys[0];
            if (GameController.getInstance().isCurrentStage(targetType, targetObjectId)) {
                GameController.getInstance().placePlayer(this.posX, this.posY, (byte) this.remaining);
            } else {
                GameController.getInstance().usePortal(this.objectId);
            }
        }
    }

    public byte getTargetType() {
        // The first pair's type and key are narrowed to byte, so a key of 300 reads back as 44.
        return (byte) this.targetTypes[0];
    }

    public byte getTargetKey() {
        return (byte) this.targetKeys[0];
    }

    public short getPosX() {
        return this.posX;
    }

    public short getPosY() {
        return this.posY;
    }

    public byte getRemaining() {
        return (byte) this.remaining;
    }

    private void initStatic() {
        alignTop();
        snapToPoint();
        setState((byte) 1);
        useDefaultAnimation();
    }

    private void applyStaticAction(byte eventCode, byte parameter) {
        switch (eventCode) {
            case 1:
                this.sprite.setFrame(toAbsoluteIndex(0));
                return;
            default:
                return;
        }
    }

    /**
     * Type 15 has no per-frame logic; update still advances its sprite.
     */
    private void doNothing() {
    }

    private void initCheckpoint() {
        alignTop();
        snapToPoint();
        setState((byte) 1);
        setFixedCell(this.fixedCell);
    }

    private void applyCheckpointAction(byte eventCode, byte parameter) {
        switch (eventCode) {
            case 1:
                this.sprite.setFrame(toAbsoluteIndex(0));
                return;
            case 2:
                this.sprite.setFrame(toAbsoluteIndex(1));
                return;
            case 3:
                this.sprite.setFrame(toAbsoluteIndex(2));
                return;
            default:
                return;
        }
    }

    // 상태 1에서 플레이어가 닿으면 홀드를 시작하고, 벗어나면 해제한다.
    private void updateHold() {
        // In state 1, contact sets the checkpoint once per entry through reversed. State 2 moves
        // to 3 at its last animation step.
        byte state = getState();
        if (state == 1) {
            ClampedScroller currentPlayer = GameController.getInstance().player;
            if (!this.reversed) {
                if (currentPlayer.hasValue() && isTargetedBy(currentPlayer)) {
                    activateHold();
                }
            } else if (currentPlayer.hasValue() && !isTargetedBy(currentPlayer)) {
                releaseHold();
            }
        }
        switch (state) {
            case 2:
                if (this.sprite.isLastStep()) {
                    setState((byte) 3);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void activateHold() {
        this.reversed = true;
        GameController.getInstance().setCheckpoint(this.objectId);
    }

    private void releaseHold() {
        this.reversed = false;
    }

    public void requestNext() {
        // Moves only from state 1; requestEnd below forces state 3 from any state.
        if (getState() == 1) {
            setState((byte) 2);
        }
    }

    public void requestEnd() {
        setState((byte) 3);
    }

    public boolean isDone() {
        if (getState() == 3) {
            return true;
        }
        return false;
    }

    public short getPathX() {
        // Returns the same value as getPosX; getPathY likewise matches getPosY.
        return this.posX;
    }

    public short getPathY() {
        return this.posY;
    }

    public byte getDirection() {
        // Returns 2 while reversed is set and 1 otherwise; for type 16 that means while the player
        // is inside.
        return this.reversed ? (byte) 2 : (byte) 1;
    }

    private void initWalk() {
        alignTop();
        snapToPoint();
        setState((byte) 1);
        useDefaultAnimation();
    }

    private void applyWalkAction(byte eventCode, byte parameter) {
        switch (eventCode) {
            case 1:
                this.sprite.setFrame(toAbsoluteIndex(0));
                return;
            default:
                return;
        }
    }

    private void initSign() {
        alignTop();
        snapToPoint();
        setState((byte) 1);
        useDefaultAnimation();
    }

    private void applySignAction(byte eventCode, byte parameter) {
        switch (eventCode) {
            case 1:
                this.sprite.setFrame(toAbsoluteIndex(0));
                return;
            case 2:
                this.sprite.setFrame(toAbsoluteIndex(1));
                return;
            default:
                return;
        }
    }

    // 상태 1에서 플레이어와 겹치면 상태 2로 전환한다.
    private void updateSign() {
        ClampedScroller currentPlayer = GameController.getInstance().player;
        // A one-way switch: once the walker is in state 2, contact is no longer tested.
        if (getState() == 1 && Entity.isHit(this, currentPlayer.getMoveBounds())) {
            setState((byte) 2);
        }
    }

    private void layoutRow() {
        alignTop();
        snapToPoint();
        // Horizontal when both points share a Y. Example: points (0, 100) and (160, 100) give a
        // box 160 wide and one cell high; points (0, 100) and (0, 260) give a box one cell wide
        // and 160 high. The origin comes from the drawn cell's X offset and its getCellSpanY
        // value.
        this.reversed = this.points[0][1] == this.points[1][1];
        int gridWidth = 0;
        int gridHeight = 0;
        int sourceCell = getDrawnCell();
        int snappedX = this.sprite.data.getCellOffsetX(sourceCell);
        int snappedY = this.sprite.data.getCellSpanY(sourceCell);
        if (this.reversed) {
            gridWidth = this.points[1][0] - this.points[0][0];
            gridHeight = this.sprite.data.getCellHeight(sourceCell);
        } else {
            gridWidth = this.sprite.data.getCellWidth(sourceCell);
            gridHeight = this.points[1][1] - this.points[0][1];
        }
        this.bounds.setBounds(snappedX, snappedY, gridWidth, gridHeight);
    }

    private void paintRow(Graphics g) {
        // Draws three consecutive cells: a start cap, a middle cell repeated across the span, and
        // an end cap. The middle cell's width, or its height when vertical, must be non-zero
        // because it divides the span.
        int sourceCell = getDrawnCell();
        int middleCell = sourceCell + 1;
        int repeatCell = middleCell + 1;
        if (this.reversed) {
            int leadingWidth = Math.abs(this.sprite.data.getCellSpanX(sourceCell));
            int middleWidth = this.sprite.data.getCellWidth(middleCell);
            int trailingWidth = Math.abs(this.sprite.data.getCellOffsetX(repeatCell));
            int repeatTotalWidth = this.points[1][0] - this.points[0][0];
            int repeatAvailableWidth = repeatTotalWidth - leadingWidth - trailingWidth;
            // Example: a span of 100 with caps of 8 and 8 leaves 84. With middles 16 wide that is
            // 5 remainder 4, rounded up to 6, which covers 96 from x + 8.
            int repeatCount = repeatAvailableWidth / middleWidth;
            if (repeatAvailableWidth % middleWidth != 0) {
                repeatCount++;
            }
            int startWorldX = getDrawX();
            int repeatWorldY = getDrawY();
            int drawX = startWorldX;
            int drawY = repeatWorldY;
            this.sprite.drawTransformed(g, sourceCell, 0, drawX, drawY);
            int segmentX = drawX + leadingWidth;
            for (int drawIndex = 0; drawIndex < repeatCount; drawIndex++) {
                this.sprite.drawTransformed(g, middleCell, 0, segmentX, drawY);
                segmentX += middleWidth;
            }
            // The end cap is drawn last at start plus the full span, so it is painted over any
            // middle overshoot where they overlap.
            this.sprite.drawTransformed(g, repeatCell, 0, startWorldX + repeatTotalWidth, drawY);
            return;
        }
        // Vertical case: the same layout along Y, with the start cap's height from getCellOffsetY
        // and the end cap's from getCellSpanY.
        int leadingHeight = Math.abs(this.sprite.data.getCellOffsetY(sourceCell));
        int middleHeight = this.sprite.data.getCellHeight(middleCell);
        int trailingHeight = Math.abs(this.sprite.data.getCellSpanY(repeatCell));
        int totalHeight = this.points[1][1] - this.points[0][1];
        int middleHeightTotal = totalHeight - leadingHeight - trailingHeight;
        int heightRepeatCount = middleHeightTotal / middleHeight;
        if (middleHeightTotal % middleHeight != 0) {
            heightRepeatCount++;
        }
        int startWorldX2 = getDrawX();
        int startWorldY = getDrawY();
        int drawX2 = startWorldX2;
        int drawY2 = startWorldY;
        this.sprite.drawTransformed(g, sourceCell, 0, drawX2, drawY2);
        int segmentY = drawY2 + leadingHeight;
        for (int drawIndex2 = 0; drawIndex2 < heightRepeatCount; drawIndex2++) {
            this.sprite.drawTransformed(g, middleCell, 0, drawX2, segmentY);
            segmentY += middleHeight;
        }
        this.sprite.drawTransformed(g, repeatCell, 0, drawX2, startWorldY + totalHeight);
    }

    // 잠금 상태가 아니면 이동 지점 좌표를 화면 좌표로 변환하고 오프셋을 더한다.
    private void shiftPoints(int dx, int dy) {
        // Locked points keep their raw form. Results are cast to short, so converted values
        // outside the short range wrap.
        if (this.locked) {
            return;
        }
        for (int index = 0; index < this.points.length; index++) {
            this.points[index][0] = (short) (Entity.canvas.tileToPixelX(this.points[index][0]) + dx);
            this.points[index][1] = (short) (Entity.canvas.tileToPixelY(this.points[index][1]) + dy);
        }
    }

    private void shiftPosition(int dx, int dy) {
        // Converts the orbit centre and adds half the canvas in each axis plus dx and dy. locked
        // does not apply here.
        int cellWidth = Entity.canvas.getWidth() >> 1;
        int cellHeight = Entity.canvas.getHeight() >> 1;
        this.posX = (short) (Entity.canvas.tileToPixelX(this.posX) + cellWidth + dx);
        this.posY = (short) (Entity.canvas.tileToPixelY(this.posY) + cellHeight + dy);
    }

    private void scaleSize() {
        // The compound assignment narrows back to short: scale 2 on a 240-wide canvas becomes 480.
        this.scale *= Entity.canvas.getWidth();
    }

    private void snapToPoint() {
        // startIndex must point to an existing row; the walker is placed exactly on that point.
        setPosition(this.points[this.startIndex][0], this.points[this.startIndex][1]);
    }

    private void snapToPath() {
        // Uses the same centre, scale and startIndex that addSlide enqueues, so the walker starts
        // on its orbit.
        Point anchor = Tween.computeOrbitPoint(this.posX, this.posY, this.scale, this.startIndex);
        setPosition(anchor.x, anchor.y);
    }

    /**
     * -1 means no fixed cell, so the sprite's current cell is used.
     */
    protected int getDrawnCell() {
        return this.fixedCell == -1 ? this.sprite.getCurrentCell() : this.fixedCell;
    }

    private void updatePath() {
        // Each frame the queue advances first and the walker then copies its position; with no
        // queue, the walker keeps its place.
        if (this.pathBuilder != null) {
            this.pathBuilder.update();
            setPosition(this.pathBuilder.getX(), this.pathBuilder.getY());
        }
    }

    private void buildPingPong() {
        this.pathBuilder = new CommandQueue();
        addPoint(this.startIndex);
        startPath();
        int pointCount = this.points.length;
        // Example: with 3 points, startIndex 0 and reversed set, the four steps visit 1, 2, 1, 0.
        // With startIndex 2 and reversed clear they visit 1, 0, 1, 2. Either way 2n - 2 steps end
        // back at the start, and a timer of limit follows each step.
        int stepCount = (2 * pointCount) - 2;
        boolean movingForward = this.reversed;
        int currentIndex = this.startIndex;
        for (int stepIndex = 0; stepIndex < stepCount; stepIndex++) {
            if (movingForward) {
                currentIndex++;
                if (currentIndex == pointCount - 1) {
                    movingForward = false;
                }
            } else {
                currentIndex--;
                if (currentIndex == 0) {
                    movingForward = true;
                }
            }
            addPointStep(currentIndex);
            addDelay();
        }
        endPath();
    }

    private void buildSlide() {
        this.pathBuilder = new CommandQueue();
        addSlide();
    }

    private void addPoint(int pointIndex) {
        this.pathBuilder.setPosition(this.points[pointIndex][0], this.points[pointIndex][1]);
    }

    private void addPointStep(int pointIndex) {
        this.pathBuilder.enqueueLine(this.points[pointIndex][0], this.points[pointIndex][1], this.step, this.delay);
    }

    private void addPointForward(int i) {
        // Passes 0 in the step slot together with delay, while addPointBack passes step with 0.
        // initPath and triggerAction pair the two for out and back legs.
        this.pathBuilder.enqueueLine(this.points[i][0], this.points[i][1], (short) 0, this.delay);
    }

    private void addPointBack(int i) {
        this.pathBuilder.enqueueLine(this.points[i][0], this.points[i][1], this.step, (short) 0);
    }

    private void addSlide() {
        // reversed negates step, so the orbit runs the other way from startIndex around posX, posY
        // with scale.
        int moveStep = this.reversed ? -this.step : this.step;
        this.pathBuilder.enqueueOrbit(this.startIndex, this.posX, this.posY, this.scale, (short) moveStep);
    }

    private void addDelay() {
        // Every delay lasts limit, so all stops on one path share the same duration.
        this.pathBuilder.enqueueTimer(this.limit);
    }

    private void startPath() {
        // Steps enqueued between startPath and endPath sit between a repeat entry with count -1
        // and an end entry.
        this.pathBuilder.enqueueRepeat((short) -1);
    }

    private void endPath() {
        this.pathBuilder.enqueueEnd();
    }

    private void initTimed() {
        alignTop();
        snapToPoint();
        setState((byte) 1);
        useDefaultAnimation();
    }

    private void applyTimedAction(byte eventCode, byte parameter) {
        // Any event code selects the first cell; parameter is ignored.
        this.sprite.setFrame(toAbsoluteIndex(0));
    }

    // 애니메이션 큐를 갱신한다.
    public void flushEvents() {
        GameController.getInstance().updateAnimationQueue();
    }

    private void initCountdown() {
        alignCenterX();
        snapToPoint();
        setState((byte) 1);
        setFixedCell(this.fixedCell);
    }

    private void applyCountdownAction(byte eventCode, byte parameter) {
        this.sprite.setFrame(toAbsoluteIndex(0));
    }

    public void triggerEvent() {
        // Starts the story for mode without the storyEnabled check that triggerAction type 23
        // applies.
        GameController.getInstance().startStory(this.mode);
    }

    private void initDirectional() {
        alignCenterX();
        snapToPoint();
        // Faces 2 when the end point's X is larger than the start's, otherwise 1. moveStep clamps
        // facing 2 when the next X reaches the end from below, and other facings when it reaches
        // from above.
        setAction((byte) 1, this.points[1][0] > this.points[0][0] ? (byte) 2 : (byte) 1);
        useDefaultAnimation();
    }

    private void updateMoveIfActive() {
        // Moves only once enabled is set, either from the stream or by triggerAction.
        if (this.enabled) {
            moveStep();
        }
    }

    // 현재 방향으로 X축을 한 걸음 이동하고, 끝 지점에 닿으면 멈춘다.
    private void moveStep() {
        short currentPos = getX();
        byte currentDir = getFacing();
        // Entity.directional turns step into a delta for the current facing. Example with facing
        // 2, X 100, end 110 and a delta of 4: 104, then 108, then 112, which clamps to 110 and
        // finishes.
        int nextPos = currentPos + Entity.directional(this.step, currentDir);
        if (currentDir == 2) {
            if (nextPos >= this.points[1][0]) {
                nextPos = this.points[1][0];
                setFinished(true);
            }
        } else if (nextPos <= this.points[1][0]) {
            nextPos = this.points[1][0];
            setFinished(true);
        }
        setX(nextPos);
    }

    private void applyDirectionalAction(byte eventCode, byte parameter) {
        switch (eventCode) {
            case 1:
                this.sprite.setFrame(toAbsoluteIndex(0));
                break;
        }
        // Every event also sets the direction from parameter; only event 1 changes the cell.
        setDirection(parameter);
    }

    private void initAnimAfter() {
        alignTop();
        snapToPoint();
        setState((byte) 1);
        useDefaultAnimation();
    }

    private void applyAnimAfterAction(byte eventCode, byte parameter) {
        switch (eventCode) {
            case 1:
                this.sprite.setFrame(toAbsoluteIndex(0));
                return;
            default:
                return;
        }
    }

    private void buildRoute() {
        // Points are centred on the canvas before they become graph nodes, and capacity 16 is set
        // before any node is added.
        alignCenter();
        this.graphBuilder = new GraphBuilder();
        this.graphBuilder.setCapacity(16);
        for (int i = 0; i < this.points.length; i++) {
            this.graphBuilder.addNode(this.points[i][0], this.points[i][1]);
        }
        this.graphBuilder.build();
        this.route = this.graphBuilder.getRoute();
        // Route direction is 1 when reversed is set and 2 otherwise.
        this.route.setDirection(this.reversed ? (byte) 1 : (byte) 2);
        int nodeCount = this.graphBuilder.getNodeCount();
        // Sized by the builder's node count. Each node sprite is built from the walker's image and
        // data and placed at its node, and selectFrame(0) marks node 0 first.
        this.frames = new Sprite[nodeCount];
        for (int i2 = 0; i2 < nodeCount; i2++) {
            this.frames[i2] = new Sprite(this.sprite.image, this.sprite.data);
            Point nodePosition = this.graphBuilder.getNodePos(i2);
            this.frames[i2].setX(nodePosition.x);
            this.frames[i2].setY(nodePosition.y);
        }
        selectFrame(0);
    }

    // 모든 노드 스프라이트를 진행하고, 현재 노드의 애니메이션이 끝나면 다음 노드로 넘어간다.
    private void updateFrames() {
        // All node sprites animate each frame, but only the current node's last step advances the
        // route and moves the mark.
        for (int frameIndex = 0; frameIndex < this.frames.length; frameIndex++) {
            this.frames[frameIndex].nextStep();
        }
        int routeIndex = this.route.getCurrentIndex();
        if (this.frames[routeIndex].isLastStep()) {
            this.route.advance();
            selectFrame(this.route.getCurrentIndex());
        }
    }

    private void selectFrame(int i) {
        for (int index = 0; index < this.frames.length; index++) {
            // The selected node shows cell indexOffset + 1, and every other node shows indexOffset
            // + 0.
            if (index == i) {
                this.frames[index].setFrame(toAbsoluteIndex(1));
            } else {
                this.frames[index].setFrame(toAbsoluteIndex(0));
            }
        }
    }

    private void paintFrames(Graphics g) {
        // Only the node sprites are drawn for type 28; the walker's own sprite is not.
        Viewport mapper = Entity.canvas.getScreenMapper();
        for (int frameIndex = 0; frameIndex < this.frames.length; frameIndex++) {
            Sprite currentFrame = this.frames[frameIndex];
            currentFrame.drawAt(g, mapper.toScreenX(currentFrame.getX()), mapper.toScreenY(currentFrame.getY()));
        }
    }

    private void initHold() {
        // Type 29 starts hidden and sets no state here; updateHoldState drives it once the player
        // steps on.
        alignCenterX();
        snapToPoint();
        setFixedCell(this.fixedCell);
        this.sprite.setVisible(false);
    }

    // 플레이어가 밟고 있으면 등장→유지 순서로 진행하고, 이탈하면 퇴장시킨다.
    private void updateHoldState() {
        // Entering shows the sprite and restarts state 1, which becomes 2 at its last animation
        // step. Leaving sets state 3, which hides the sprite at its last step. Re-entering during
        // state 3 restarts the appear sequence.
        ClampedScroller currentPlayer = GameController.getInstance().player;
        if (!this.reversed) {
            if (currentPlayer.hasValue() && isTargetedBy(currentPlayer)) {
                startHold();
            }
        } else if (currentPlayer.hasValue() && !isTargetedBy(currentPlayer)) {
            stopHold();
        }
        switch (getState()) {
            case 1:
                if (this.sprite.isLastStep()) {
                    setState((byte) 2);
                    return;
                }
                return;
            case 3:
                if (this.sprite.isLastStep()) {
                    this.sprite.setVisible(false);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void stopHold() {
        this.reversed = false;
        setState((byte) 3);
    }

    private void startHold() {
        this.reversed = true;
        this.sprite.setVisible(true);
        setState((byte) 1);
    }

    private void applyHoldStateAction(byte eventCode, byte parameter) {
        switch (eventCode) {
            case 1:
                this.sprite.setFrame(toAbsoluteIndex(0));
                return;
            case 2:
                this.sprite.setFrame(toAbsoluteIndex(1));
                return;
            case 3:
                this.sprite.setFrame(toAbsoluteIndex(2));
                return;
            default:
                return;
        }
    }
}
