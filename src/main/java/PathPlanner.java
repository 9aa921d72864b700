/*
 * Builds short scripted step sequences, such as moves, jumps, waits, letterbox transitions, story
 * steps and mission states, and runs them one call at a time from a shared singleton. Each plan
 * method replaces the step list with a fresh CommandArray and links its steps through nextIndex.
 * advanceStep is then called repeatedly: it dispatches the current step's action, and on later
 * calls its completion check, to a handler chosen by the step's kind. advanceStep returns true
 * when no plan is loaded or the plan has finished, and false while the plan continues. buildGrid
 * and executeStep share one slot layout, so executeStep can jump to the start of a row.
 */
import app.game.Point;

/**
 * Single shared planner holding one step list at a time. Every plan method replaces the list and
 * advanceStep walks it. Each step's nextIndex field holds the index of the step to run next, and -1
 * ends the plan.
 */
public final class PathPlanner {
    /**
     * Holds the loaded plan, or null before any plan and after reset. advanceStep treats null as
     * finished.
     */
    private CommandArray steps;
    /**
     * This trap id is recorded by planUnitMove. advanceStep uses it for every step of kind
     * 401-500, so those steps address the trap that was planned most recently.
     */
    private short unitId;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static PathPlanner instance;

    private PathPlanner() {
    }

    public static PathPlanner getInstance() {
        if (instance == null) {
            instance = new PathPlanner();
        }
        return instance;
    }

    /**
     * Drops the plan, so the next advanceStep returns true at once and dispatches nothing.
     */
    public void reset() {
        this.steps = null;
    }

    /**
     * Runs at most one phase of the current step per call. Phase 0 dispatches the action and moves
     * the phase on. Phase 1 polls the check until it returns true. itemType is read before the
     * action runs, so the action and the check never run in the same call.
     */
    public boolean advanceStep() {
        if (this.steps == null) return true;
        GameController game = GameController.getInstance();
        BattleScene battle = game.player;
        ExtNodeFactory nodeFactory = game.nodeFactory;
        Mission mission = game.secondBoss;

        byte itemType = steps.getPhase();
        // current is captured before any handler runs, so phase 3 can compare it with the step
        // that is current after the handlers have run.
        Surface current = steps.current();
        boolean result = false;

        // Phase 1: execute the item's main action
        if (itemType == 0) {
            // The kind picks the handler in bands of 100: 1-100 controller, 101-200 battle, 201-300
            // node factory, 301-400 mission, 401-500 the trap chosen by unitId. A kind of zero or
            // less, or over 500, dispatches nothing.
            if (current.kind > 0) {
                if (current.kind <= 100) {
                    game.beginStep(current);
                } else if (current.kind <= 200) {
                    battle.handleEvent(current);
                } else if (current.kind <= 300) {
                    nodeFactory.enqueueNode(current);
                } else if (current.kind <= 400) {
                    mission.dispatch(current);
                } else if (current.kind <= 500) {
                    game.findTrap(this.unitId).dispatch(current);
                }
            }
            // Moves the step into its check phase. The stale itemType skips the check below until
            // the next call.
            steps.nextPhase();
        }

        // Phase 2: evaluate the item's completion check
        if (itemType == 1 && current.kind > 0) {
            // A kind outside 1-500 runs no check here, so result stays false. The step is then not
            // left, and each call returns false.
            if (current.kind <= 100) {
                result = game.runStep(current);
            } else if (current.kind <= 200) {
                result = battle.updateEvent(current);
            } else if (current.kind <= 300) {
                result = nodeFactory.processNode(current);
            } else if (current.kind <= 400) {
                result = mission.step(current);
            } else if (current.kind <= 500) {
                result = game.findTrap(this.unitId).handleMessage(current);
            }
        }

        // Phase 3: advance to the next item if the result confirms it
        Surface after = steps.current();
        // Only a successful check follows its nextIndex. Action items have already advanced and leave
        // result false, so they return false here.
        if (current.kind == after.kind && result) {
            // nextIndex is read from the step that just passed its check.
            short jumpTo = current.nextIndex;
            // An index outside 0 to size-1, such as -1, finishes the plan, and the method returns
            // true.
            if (jumpTo < 0 || jumpTo >= steps.size()) {
                steps.finish();
            } else {
                // A valid index moves the plan to that step, and false tells the caller that work
                // remains.
                steps.jumpTo(jumpTo);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Builds nine chained steps: a walk, a jump, a dash, a strike, phase events 3, 4 and 5, a
     * second jump and an air attack. The walk uses the level header's autoWalkStep.
     */
    public void planMoveTemplates() {
        GameController game = GameController.getInstance();
        BattleScene battle = game.player;
        LevelHeader header = game.config;

        Surface unit, cell;

        // Capacity is 20 but only indices 0-8 are filled; nextIndex values chain 0 to 8 in order and then
        // end with -1.
        this.steps = new CommandArray(20);

        Point startPt = Entity.pointAt(49, 10);
        // The walk target is 4 less in x than the point from Entity.pointAt(49, 10).
        unit = battle.createMoveEvent(startPt.x - 4, startPt.y, header.autoWalkStep);
        this.steps.put(0, unit);
        unit.nextIndex = 1;

        unit = battle.createJumpEvent((byte) 2, 21);
        this.steps.put(1, unit);
        unit.nextIndex = 2;

        Point endPt = Entity.pointAt(56, 13);
        // The dash target is 8 less in x than the point for (56, 13).
        unit = battle.createDashEvent(endPt.x - 8, endPt.y);
        this.steps.put(2, unit);
        unit.nextIndex = 3;

        unit = battle.createStrikeEvent();
        this.steps.put(3, unit);
        unit.nextIndex = 4;

        unit = battle.createPhaseEvent((byte) 3, true);
        this.steps.put(4, unit);
        unit.nextIndex = 5;

        unit = battle.createPhaseEvent((byte) 4, true);
        this.steps.put(5, unit);
        unit.nextIndex = 6;

        unit = battle.createPhaseEvent((byte) 5, true);
        this.steps.put(6, unit);
        unit.nextIndex = 7;

        unit = battle.createJumpEvent((byte) 2, 0);
        this.steps.put(7, unit);
        unit.nextIndex = 8;

        cell = battle.createAirAttackEvent(0);
        this.steps.put(8, cell);
        cell.nextIndex = -1;
    }

    /**
     * Builds nine chained steps: wait 10, walk to the point for (10, 13), two jumps, walk to (13,
     * 13), a special event, wait 20, walk back to (10, 13) and wait 25. The plan ends after the
     * last wait.
     */
    public void planAttackTemplates() {
        GameController game = GameController.getInstance();
        BattleScene battle = game.player;
        LevelHeader header = game.config;

        Surface unit;

        // Capacity is 20, but only slots 0-8 are filled.
        this.steps = new CommandArray(20);

        unit = battle.createWaitEvent(10);
        this.steps.put(0, unit);
        unit.nextIndex = 1;

        Point p1 = Entity.pointAt(10, 13);
        unit = battle.createMoveEvent(p1.x, p1.y, header.autoWalkStep);
        this.steps.put(1, unit);
        unit.nextIndex = 2;

        unit = battle.createJumpEvent((byte) 2, 0);
        this.steps.put(2, unit);
        unit.nextIndex = 3;

        unit = battle.createJumpEvent((byte) 2, 21);
        this.steps.put(3, unit);
        unit.nextIndex = 4;

        Point p2 = Entity.pointAt(13, 13);
        unit = battle.createMoveEvent(p2.x, p2.y, header.autoWalkStep);
        this.steps.put(4, unit);
        unit.nextIndex = 5;

        unit = battle.createSpecialEvent();
        this.steps.put(5, unit);
        unit.nextIndex = 6;

        unit = battle.createWaitEvent(20);
        this.steps.put(6, unit);
        unit.nextIndex = 7;

        Point p3 = Entity.pointAt(10, 13);
        unit = battle.createMoveEvent(p3.x, p3.y, header.autoWalkStep);
        this.steps.put(7, unit);
        unit.nextIndex = 8;

        unit = battle.createWaitEvent(25);
        this.steps.put(8, unit);
        unit.nextIndex = -1;
    }

    /**
     * Places one move between a letterbox-in step and a letterbox-out step. x, y and facing go
     * straight to createMoveEvent, and the out step starts only after the move's check passes.
     */
    public void planPathTo(int x, int y, int facing) {
        GameController game = GameController.getInstance();
        BattleScene battle = game.player;

        Surface node;

        this.steps = new CommandArray(10);

        node = game.letterboxInStep(32, 4);
        this.steps.put(0, node);
        node.nextIndex = 1;

        node = battle.createMoveEvent(x, y, facing);
        this.steps.put(1, node);
        node.nextIndex = 2;

        node = game.letterboxOutStep(0, 4);
        this.steps.put(2, node);
        node.nextIndex = -1;
    }

    /**
     * A single move with no letterbox. Capacity 1 matches the one step.
     */
    public void planSingleMove(int x, int y, int facing) {
        BattleScene battle = GameController.getInstance().player;

        Surface unit;

        this.steps = new CommandArray(1);

        unit = battle.createMoveEvent(x, y, facing);
        this.steps.put(0, unit);
        unit.nextIndex = -1;
    }

    /**
     * Runs letterbox in, a move, four node-factory steps that use the factory's start and end
     * values and its stats offsets, and then letterbox out.
     */
    public void planRoute(int x, int y, int facing, int duration) {
        GameController game = GameController.getInstance();
        BattleScene battle = game.player;
        ExtNodeFactory nodeFactory = game.nodeFactory;
        StatConfig stats = nodeFactory.stats;
        // These are primitive values copied at planning time, so the steps get the coordinates as
        // they were when the plan was built.
        short startX = nodeFactory.getStartX();
        short startY = nodeFactory.getStartY();
        short endX = nodeFactory.getEndX();
        short endY = nodeFactory.getEndY();

        Surface node;

        this.steps = new CommandArray(10);

        node = game.letterboxInStep(32, 4);
        this.steps.put(0, node);
        node.nextIndex = 1;

        node = battle.createMoveEvent(x, y, facing);
        this.steps.put(1, node);
        node.nextIndex = 2;

        short spacing = stats.spacing;
        node = nodeFactory.newNodeSurface(startX, startY, spacing, 20, 20, false);
        this.steps.put(2, node);
        node.nextIndex = 3;

        // duration is used only by the delay step.
        node = nodeFactory.newDelaySurface(duration, spacing, 0);
        this.steps.put(3, node);
        node.nextIndex = 4;

        // endX is paired with offsetA and offsetB, and endY (below) with offsetC and offsetD, with
        // an idle step between them.
        node = nodeFactory.newFixedSurface(endX, stats.offsetA, stats.offsetB);
        this.steps.put(4, node);
        node.nextIndex = 5;

        node = nodeFactory.newIdleSurface();
        this.steps.put(5, node);
        node.nextIndex = 6;

        node = nodeFactory.newFixedSurface(endY, stats.offsetC, stats.offsetD);
        this.steps.put(6, node);
        node.nextIndex = 7;

        node = game.letterboxOutStep(0, 4);
        this.steps.put(7, node);
        node.nextIndex = -1;
    }

    /**
     * Builds nine chained steps across battle, mission and story handlers: letterbox in, a move,
     * wait 10, mission reappear 0, mission wait 10, the story storyId, mission idle, mission
     * reappear 3, and letterbox out.
     */
    public void planFormationMove(int x, int y, int facing, int storyId) {
        GameController game = GameController.getInstance();
        BattleScene battle = game.player;
        Mission mission = game.secondBoss;

        Surface node;

        this.steps = new CommandArray(10);

        node = game.letterboxInStep(32, 4);
        this.steps.put(0, node);
        node.nextIndex = 1;

        node = battle.createMoveEvent(x, y, facing);
        this.steps.put(1, node);
        node.nextIndex = 2;

        node = battle.createWaitEvent(10);
        this.steps.put(2, node);
        node.nextIndex = 3;

        node = mission.makeReappearState(0);
        this.steps.put(3, node);
        node.nextIndex = 4;

        node = mission.makeWaitState(10);
        this.steps.put(4, node);
        node.nextIndex = 5;

        node = game.storyStep(storyId);
        this.steps.put(5, node);
        node.nextIndex = 6;

        node = mission.makeIdleState();
        this.steps.put(6, node);
        node.nextIndex = 7;

        node = mission.makeReappearState(3);
        this.steps.put(7, node);
        node.nextIndex = 8;

        node = game.letterboxOutStep(0, 4);
        this.steps.put(8, node);
        node.nextIndex = -1;
    }

    /**
     * Two steps, a move and then message 20. Capacity 2 matches them.
     */
    public void planStop(int x, int y, int facing) {
        GameController game = GameController.getInstance();
        BattleScene battle = game.player;

        Surface node;

        this.steps = new CommandArray(2);

        // The clamp is set while planning, not as a step, so it is already in effect before the
        // move runs.
        battle.setClampEnd(true);

        node = battle.createMoveEvent(x, y, facing);
        this.steps.put(0, node);
        node.nextIndex = 1;

        node = game.messageStep((byte) 20);
        this.steps.put(1, node);
        node.nextIndex = -1;
    }

    /**
     * Builds three steps in which a trap's own move sits between the letterbox steps.
     */
    public void planUnitMove(short unitType, int x, int y) {
        GameController game = GameController.getInstance();
        Trap unit;
        Surface node;

        this.steps = new CommandArray(3);

        node = game.letterboxInStep(32, 4);
        this.steps.put(0, node);
        node.nextIndex = 1;

        // unitId is stored before the plan runs because advanceStep finds the trap for kinds
        // 401-500 through findTrap(unitId).
        this.unitId = unitType;
        unit = game.findTrap(unitType);
        // The trap is made active at once, during planning, before any step runs.
        unit.setActive(true);

        node = unit.makeMove(x, y, 0);
        this.steps.put(1, node);
        node.nextIndex = 2;

        node = game.letterboxOutStep(0, 4);
        this.steps.put(2, node);
        node.nextIndex = -1;
    }

    /**
     * Loads a single flash step at (x, y).
     */
    public void planWait(int x, int y) {
        GameController game = GameController.getInstance();
        Surface node;

        this.steps = new CommandArray(1);

        node = game.flashStep(x, y);
        this.steps.put(0, node);
        node.nextIndex = -1;
    }

    /**
     * Loads a single story step for storyId.
     */
    public void planStory(int storyId) {
        GameController game = GameController.getInstance();
        Surface node;

        this.steps = new CommandArray(1);

        node = game.storyStep(storyId);
        this.steps.put(0, node);
        node.nextIndex = -1;
    }

    /**
     * Sets four scroller options on game.player directly and leaves the step list unchanged.
     */
    public void applyOptions(boolean freeStart, boolean clampStart, boolean clampEnd, boolean freeEnd) {
        GameController game = GameController.getInstance();
        ClampedScroller scroller = game.player;

        scroller.setFreeStart(freeStart);
        scroller.setClampStart(clampStart);
        scroller.setClampEnd(clampEnd);
        scroller.setFreeEnd(freeEnd);
    }

    /**
     * Builds a grid of 4 rows and 5 columns as 44 slots. Each row has one marker wait of 5, then a
     * wait of 1 and a counter step for each (row, column) pair. Every step links to the next slot,
     * so one row runs straight into the next.
     */
    public void buildGrid() {
        byte rows = 4;
        byte cols = 5;
        short slot = 0;
        // Each row uses cols * 2 + 1 = 11 slots, and 11 * 4 rows = 44.
        int reserve = (cols * 2 + 1) * rows;
        Surface marker, itemA, itemB;

        GameController game = GameController.getInstance();

        this.steps = new CommandArray(reserve);

        // Each row: one marker step, then two steps per column, chained by index
        for (byte i = 0; i < rows; ++i) {
            marker = game.waitStep(5);
            this.steps.put(slot++, marker);
            // slot was already incremented by the put, so the marker points to the slot that
            // follows it.
            marker.nextIndex = slot;

            for (byte j = 0; j < cols; ++j) {
                itemA = game.waitStep(1);
                this.steps.put(slot, itemA);
                itemA.nextIndex = (short) (slot + 1);
                slot++;

                itemB = game.counterStep(i, j);
                this.steps.put(slot, itemB);
                itemB.nextIndex = (short) (slot + 1);
                slot++;

                // Only the final counter step, slot 43, ends the plan with -1.
                if (i == rows - 1 && j == cols - 1) {
                    itemB.nextIndex = -1;
                }
            }
        }
    }

    /**
     * Starts the stat counter for index and jumps to that row's marker using buildGrid's 11-slot
     * row layout. Index 0-3 maps to slots 0, 11, 22 and 33, for example index 2 goes to slot 22.
     * The grid from buildGrid must already be loaded.
     */
    public void executeStep(int index) {
        GameController game = GameController.getInstance();

        int cols = 5;

        game.statCounters[index].start();
        this.steps.jumpTo((cols * 2 + 1) * index);
    }

    /**
     * Runs phase events 3, 4 and 5, each with false, and then an idle step.
     */
    public void planRetreat() {
        BattleScene battle = GameController.getInstance().player;

        Surface event;

        this.steps = new CommandArray(4);

        event = battle.createPhaseEvent((byte) 3, false);
        this.steps.put(0, event);
        event.nextIndex = 1;

        event = battle.createPhaseEvent((byte) 4, false);
        this.steps.put(1, event);
        event.nextIndex = 2;

        event = battle.createPhaseEvent((byte) 5, false);
        this.steps.put(2, event);
        event.nextIndex = 3;

        event = battle.createIdleEvent();
        this.steps.put(3, event);
        // Linking back to slot 0 makes the plan loop, so advanceStep never returns true for it.
        // Only a new plan or reset ends it.
        event.nextIndex = 0;
    }

    /**
     * A two-step loop of pose and then recover, repeating until the plan is replaced.
     */
    public void planGuard() {
        BattleScene battle = GameController.getInstance().player;

        Surface event;

        this.steps = new CommandArray(2);

        event = battle.createPoseEvent();
        this.steps.put(0, event);
        event.nextIndex = 1;

        event = battle.createRecoverEvent();
        this.steps.put(1, event);
        event.nextIndex = 0;
    }

    /**
     * A two-step loop of idle and then counter, repeating until the plan is replaced.
     */
    public void planHold() {
        BattleScene battle = GameController.getInstance().player;

        Surface event;

        this.steps = new CommandArray(2);

        event = battle.createIdleEvent();
        this.steps.put(0, event);
        event.nextIndex = 1;

        event = battle.createCounterEvent();
        this.steps.put(1, event);
        event.nextIndex = 0;
    }
}
