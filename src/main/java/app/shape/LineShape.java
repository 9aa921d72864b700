package app.shape;

/**
 * A straight shot along its angle, whose speed grows by the acceleration each step.
 */
public class LineShape extends Shape
{
    private long speed;
    private long accel;
    private long angle;

    public void setSpeed(final long speed)
    {
        this.speed = speed;
    }

    public void setAccel(final long accel)
    {
        this.accel = accel;
    }

    public void setAngle(final long angle)
    {
        this.angle = angle;
    }

    public void release()
    {
        velocityX = polarX(speed, angle);
        velocityY = polarY(speed, angle);
        // The acceleration lies along the same angle, so a negative accel slows the shot and can
        // turn it back.
        accelX = polarX(accel, angle);
        accelY = polarY(accel, angle);
    }
}
