/*
 * Runs a chain of move commands one after another through a single shared Sequencer. Each command
 * stores from, to, speed and acceleration. Call allocate first, then enqueueRect for each command,
 * then begin. After that, processQueue is called once per frame. It starts the current command in
 * phase 0 and steps it in phase 1. When the command ends, it follows nextIndex to the next
 * command, or stops the queue when there is none.
 */
import app.motion.Sequencer;

// 按顺序逐条执行矩形移动指令的队列

public class Cursor {

    private Sequencer sequencer = new Sequencer();
    private CommandArray commands;
    private short count;
    private boolean active;

    /**
     * Calling allocate again replaces the array and resets count, so earlier commands are dropped.
     */
    public void allocate(int capacity) {
        commands = new CommandArray(capacity);
        count = 0;
    }

    public void begin() {
        // 从第 0 条指令开始执行
        commands.jumpTo(0);
        active = true;
    }


    // 追加一条指令; 上一条指令的后继指向新指令
    public void enqueueRect(int from, int to, int speed, int acceleration) {
        // count must stay below the capacity given to allocate. Commands chain through the nextIndex
        // field, where -1 marks the last one.
        Surface command = createRectCommand(from, to, speed, acceleration);
        commands.put(count, command);
        // 新指令暂无后继
        command.nextIndex = -1;
        // Linking the previous command to the new one keeps the chain in insertion order. For
        // example, three enqueues give 0 to 1 to 2, with -1 on the last command.
        if (count > 0) {
            commands.get(count - 1).nextIndex = count;
        }
        count++;
    }

    // 每帧推进一步, 全部执行完后停止
    public void processQueue() {
        if (!active) {
            return;
        }
        {
            // After the whole chain finishes, active stays false and later calls return at once
            // until begin runs again.
            if (processCommand(commands)) {
                active = false;
            }
        }
    }

    public boolean isActive() {
        return active;
    }

    public Sequencer getSequencer() {
        return sequencer;
    }


    // 返回 true 表示整个队列已执行完
    private boolean processCommand(CommandArray commandList) {
        if (commandList == null) {
            return true;
        }
        byte phase = commandList.getPhase();
        Surface currentStatement = commandList.current();
        // Phase 0 starts the sequencer and moves on to phase 1. Because phase was read
        // earlier, completion is checked only from the next call on.
        if (phase == 0) {
            runRect(currentStatement);
            commandList.nextPhase();
        }
        boolean ended = false;
        if (phase == 1) {
            ended = checkRect(currentStatement);
        }
        Surface nextStatement = commandList.current();
        // The jump happens only on the call where the step ended and the command now current has
        // the same kind as the one just stepped.
        if (currentStatement.kind == nextStatement.kind && ended) {
            // 无后继或后继越界: 队列结束
            short next = currentStatement.nextIndex;
            // A nextIndex of -1 on the last command, or any index past size, finishes the array
            // and ends the queue.
            if (next < 0 || next >= commandList.size()) {
                commandList.finish();
                return true;
            }
            commandList.jumpTo(next);
        }
        return false;
    }

    private void runRect(Surface instruction) {
        switch (instruction.kind) {
            case 1:
                runRectCommand(instruction);
                break;
        }
    }

    private void runRectCommand(Surface command) {
        int from = command.args[0];
        int to = command.args[1];
        int speed = command.args[2];
        int acceleration = command.args[3];
        sequencer.setup(from, to, speed, acceleration);
        sequencer.start();
    }

    private boolean checkRect(Surface instruction) {
        boolean ended = false;
        switch (instruction.kind) {
            case 1:
                ended = stepRect(instruction);
                break;
        }
        return ended;
    }

    private boolean stepRect(Surface instruction) {
        boolean ended = false;
        // A step counts as ended only on the call where the sequencer goes from running to stopped
        // during this step.
        if (sequencer.isRunning()) {
            sequencer.step();
            if (!sequencer.isRunning()) { // 本步执行完
                ended = true;
            }
        }
        return ended;
    }

    public Surface createRectCommand(int from, int to, int speed, int acceleration) {
        Surface command = new Surface();
        command.kind = 1;
        command.args = new int[4];
        command.args[0] = from;
        command.args[1] = to;
        command.args[2] = speed;
        command.args[3] = acceleration;
        return command;
    }
}
