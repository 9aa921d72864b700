/*
 * Runs a script of movement and wait steps one at a time. The enqueue methods append short arrays
 * whose first element is a step code. Each update reads the command at cursor, builds a Tween for
 * it on first use, steps it, and copies its position into x and y for line and orbit steps; it
 * moves on when the step finishes. REPEAT and END bracket a block that is replayed loopCount
 * times, or forever for -1, and then removed. A line step starts from the current x and y, so
 * setPosition must come before the first one.
 */
import java.util.Vector;

public class CommandQueue {

    private static final byte STEP_LINE    = 2;
    private static final byte STEP_TIMER   = 1;
    private static final byte STEP_IDLE    = 0;
    private static final byte STEP_REPEAT = 4;
    private static final byte STEP_ORBIT  = 3;
    private static final byte STEP_END  = 5;

    private Vector queue = new Vector();

    /**
     * Index of the running command. Outside a repeat block, finished commands are removed rather
     * than passed, so cursor does not move there.
     */
    private short cursor = 0;
    private short loopStart;
    private short loopCount;

    private byte type = STEP_IDLE;
    /**
     * False while a Tween is running; true between steps and while the queue is empty.
     */
    private boolean ready = true;

    private short x;
    private short y;

    private Tween step;

    public short getX()             { return x; }
    public short getY()             { return y; }
    public Tween getStep()           { return step; }
    public byte getType()    { return type; }
    public boolean isReady()    { return ready; }

    public void setPosition(short px, short py) {
        x = px;
        y = py;
    }

    public void enqueueLine(short endX, short endY, short speed, short acceleration) {
        short[] cmd = new short[] { STEP_LINE, endX, endY, speed, acceleration };
        enqueue(cmd);
    }

    public void enqueueOrbit(short startAngle, short centerX, short centerY, short radius, short speed) {
        short[] cmd = new short[] { STEP_ORBIT, startAngle, centerX, centerY, radius, speed };
        enqueue(cmd);
    }

    public void enqueueTimer(short frames) {
        short[] cmd = new short[] { STEP_TIMER, frames };
        enqueue(cmd);
    }

    public void enqueueRepeat(short count) {
        short[] cmd = new short[] { STEP_REPEAT, count };
        enqueue(cmd);
    }

    public void enqueueEnd() {
        short[] cmd = new short[] { STEP_END };
        enqueue(cmd);
    }

    private boolean isEmpty() {
        return queue.size() == 0;
    }

    public void update() {
        if (isEmpty()) {
            type = STEP_IDLE;
            ready = true;
            return;
        }

        short[] cmd = (short[])queue.elementAt(cursor);
        short command = cmd[0];

        switch (command) {
            case STEP_LINE:
            case STEP_ORBIT:
            case STEP_TIMER:
                // A null step marks the first update of this command. The Tween is built once and
                // reused until it finishes.
                if (step == null) {
                    if (command == STEP_LINE) {
                        step = Tween.createLine(
                            x, y,
                            cmd[1], cmd[2],
                            cmd[3], cmd[4]
                        );
                    } else if (command == STEP_ORBIT) {
                        step = Tween.createOrbit(
                            cmd[1], cmd[2], cmd[3], cmd[4], cmd[5]
                        );
                    } else if (command == STEP_TIMER) {
                        step = Tween.createTimer(cmd[1]);
                    }

                    type  = (byte)command;
                    ready = false;
                }

                // Also runs on the call that creates the Tween, so a step advances on the same
                // update that starts it.
                step.update();

                if (command == STEP_LINE || command == STEP_ORBIT) {
                    x = step.getCurrentX();
                    y = step.getCurrentY();
                }

                if (step.isFinished()) {
                    step = null;
                    ready = true;
                    advance();
                }
                break;

            case STEP_REPEAT:
                type  = (byte)command;
                // END jumps back to loopStart + 1, past this REPEAT, so the count is read only
                // once per block.
                loopStart = cursor;
                loopCount = cmd[1];
                cursor++;
                ready = true;
                break;

            case STEP_END:
                type = (byte)command;

                // a count of -1 repeats the block forever
                if (loopCount == -1) {
                    cursor = (short)(loopStart + 1);
                    ready = true;
                    break;
                }

                // Example with a count of 2: the first END lowers it to 1 and jumps back. The
                // second END lowers it to 0 and removes END, the body and REPEAT.
                loopCount--;

                // last pass: drop the whole block from the queue
                if (loopCount == 0) {
                    ready = true;
                    // Removing from the highest index down keeps the lower indices that are still
                    // to be removed valid.
                    for (int i = cursor; i >= loopStart; i--) {
                        queue.removeElementAt(i);
                    }
                    // The command that followed END has moved down to loopStart, so it runs next.
                    cursor = loopStart;
                } else {
                    cursor = (short)(loopStart + 1);
                    ready = true;
                }
                break;
        }
    }

    /**
     * Outside a counted block (loopCount 0), the finished command is removed and the next one
     * slides into cursor. Inside a block it is kept for the next pass and cursor moves on.
     */
    private void advance() {
        if (loopCount == 0) {
            queue.removeElementAt(cursor);
        } else {
            cursor++;
        }
    }

    private void enqueue(short[] newCommand) {
        queue.addElement(newCommand);
    }
}
