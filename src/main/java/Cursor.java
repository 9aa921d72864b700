import app.motion.Sequencer;

// 按顺序逐条执行矩形移动指令的队列

public class Cursor {

    private Sequencer sequencer = new Sequencer();
    private CommandArray commands;
    private short count;
    private boolean active;

    public void allocate(int bytes1) {
        commands = new CommandArray(bytes1);
        count = 0;
    }

    public void begin() {
        // 从第 0 条指令开始执行
        commands.jumpTo(0);
        active = true;
    }


    // 追加一条指令; 上一条指令的后继指向新指令
    public void enqueueRect(int byte1, int byte2, int byte3, int byte4) {
        // count must stay below the capacity given to allocate. Commands chain through the nextIndex
        // field, where -1 marks the last one.
        Surface allocatableCommand = createRectCommand(byte1, byte2, byte3, byte4);
        commands.put(count, allocatableCommand);
        // 新指令暂无后继
        allocatableCommand.nextIndex = (short) -1;
        if (count > 0) {
            // The previous command is linked to this command's index, so commands run in insertion
            // order.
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
        byte currentPc = commandList.getPhase();
        Surface currentStatement = commandList.current();
        // Phase 0 starts the sequencer and moves on to phase 1. Because currentPc was read
        // earlier, completion is checked only from the next call on.
        if (currentPc == 0) {
            runRect(currentStatement);
            commandList.nextPhase();
        }
        boolean ended = false;
        if (currentPc == 1) {
            ended = checkRect(currentStatement);
        }
        Surface nextStatement = commandList.current();
        if (currentStatement.kind == nextStatement.kind && ended) {
            // 无后继或后继越界: 队列结束
            short next = currentStatement.nextIndex;
            // A next index outside 0..size-1, including -1, ends the whole queue.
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

    private void runRectCommand(Surface byte2) {
        int pathByte1 = byte2.args[0];
        int pathByte2 = byte2.args[1];
        int pathByte3 = byte2.args[2];
        int pathByte4 = byte2.args[3];
        sequencer.setup(pathByte1, pathByte2, pathByte3, pathByte4);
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
        if (sequencer.isRunning()) {
            sequencer.step();
            // Completion is reported only on the step in which the sequencer stops.
            if (!sequencer.isRunning()) { // 本步执行完
                ended = true;
            }
        }
        return ended;
    }

    public Surface createRectCommand(int pixelX, int pixelY, int endX, int endY) {
        Surface command = new Surface();
        command.kind = 1;
        command.args = new int[4];
        command.args[0] = pixelX;
        command.args[1] = pixelY;
        command.args[2] = endX;
        command.args[3] = endY;
        return command;
    }
}
