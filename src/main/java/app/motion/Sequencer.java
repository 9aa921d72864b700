package app.motion;

/**
 * Moves one value from a start to an end: each step adds the speed, then the acceleration to the
 * speed. Both are used with the signs given, so a speed against the way to the end never gets
 * there. The value stops at the end.
 */
public class Sequencer
{
    private int from;
    private int to;
    private int speed;
    private int acceleration;
    private int value;
    private int currentSpeed;
    private boolean running;

    public void setup(final int from, final int to, final int speed, final int acceleration)
    {
        this.from = from;
        this.to = to;
        this.speed = speed;
        this.acceleration = acceleration;
    }

    public void start()
    {
        // Calling start again replays from the start value with the initial speed.
        value = from;
        currentSpeed = speed;
        running = true;
    }

    public void step()
    {
        // A step before start or after the end leaves the value as it is.
        if (!running)
            return;
        value += currentSpeed;
        // Acceleration takes effect from the second step on.
        currentSpeed += acceleration;
        // E.g. from 0 to 16 at speed 8, acceleration -2: 8, 14, then 18 is held at 16.
        if (to >= from ? value >= to : value <= to)
        {
            value = to;
            running = false;
        }
    }

    public boolean isRunning()
    {
        return running;
    }

    /** The current value. */
    public int getValue()
    {
        return value;
    }
}
