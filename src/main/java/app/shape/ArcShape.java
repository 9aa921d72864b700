package app.shape;

import app.game.FixedMath;

/**
 * A thrown shot: it leaves at the speed and angle given and falls by GRAVITY pixels per step
 * more each step.
 */
public class ArcShape extends Shape
{
    /**
     * One pixel per step in fixed point; positive because screen y grows downward, so the shot
     * falls.
     */
    private static final long GRAVITY = FixedMath.fromLong(1);

    private long speed;
    private long angle;

    public void setArc(final long speed, final long angle)
    {
        this.speed = speed;
        this.angle = angle;
    }

    public void release()
    {
        velocityX = polarX(speed, angle);
        velocityY = polarY(speed, angle);
        accelY = GRAVITY;
    }
}
