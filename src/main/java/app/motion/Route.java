package app.motion;

import app.game.FixedMath;

/**
 * Homing motion in fixed point: each step turns the heading towards the target by the turn rate
 * and moves on by the speed. Headings are degrees, 0 pointing right and 90 up (screen y grows
 * downward). The position starts at 0, 0.
 */
public class Route
{
    private long speed;
    private long turnRate;
    private long startHeading;
    private long heading;
    private long x;
    private long y;
    private long targetX;
    private long targetY;

    /** Sets the speed in pixels per step. */
    public void setSpeed(final long speed)
    {
        this.speed = speed;
    }

    /** Sets the largest turn per step, in degrees. */
    public void setTurnRate(final long turnRate)
    {
        this.turnRate = turnRate;
    }

    /** Sets the heading at the start, in degrees. */
    public void setStartHeading(final long startHeading)
    {
        this.startHeading = startHeading;
    }

    public void build()
    {
        // The heading is never wrapped, so it may pass 360 or go below 0.
        heading = startHeading;
        x = 0;
        y = 0;
    }

    public void setTarget(final long x, final long y)
    {
        targetX = x;
        targetY = y;
    }

    public void step()
    {
        // Degrees to radians: heading times pi, then over 180, so 90 degrees gives pi / 2.
        final long radians = FixedMath.multiply(heading, FixedMath.pi) / 180;
        final long cos = FixedMath.cos(radians);
        final long sin = FixedMath.sin(radians);
        // The sign of the cross product of the heading and the way to the target tells which turn
        // brings them closer; y is flipped to make the angles count anticlockwise.
        final long cross = FixedMath.multiply(cos, y - targetY)
            - FixedMath.multiply(sin, targetX - x);
        // A zero cross product, heading straight at or straight away from the target, leaves the
        // heading unchanged.
        if (cross > 0)
            heading += turnRate;
        else if (cross < 0)
            heading -= turnRate;
        x += FixedMath.multiply(speed, cos);
        // Subtracted because heading 90 points up while screen y grows downward.
        y -= FixedMath.multiply(speed, sin);
    }

    public long getX()
    {
        return x;
    }

    public long getY()
    {
        return y;
    }
}
