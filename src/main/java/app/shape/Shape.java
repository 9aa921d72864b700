package app.shape;

import app.game.FixedMath;

/**
 * The flight of a shot in fixed point. release() launches it from its origin and each step()
 * moves it one step: the velocity is added to the position, then the acceleration to the
 * velocity. Angles are degrees, 0 pointing right and 90 up (screen y grows downward).
 */
public abstract class Shape
{
    /** Angles from minAngle to maxAngle point left. */
    public static long minAngle = FixedMath.fromLong(90);
    public static long maxAngle = FixedMath.fromLong(270);
    /** An angle a mirrors left to right as halfTurn - a, plus fullTurn when negative. */
    public static long halfTurn = FixedMath.fromLong(180);
    public static long fullTurn = FixedMath.fromLong(360);

    protected long x;
    protected long y;
    protected long velocityX;
    protected long velocityY;
    protected long accelX;
    protected long accelY;

    public void setOrigin(final long x, final long y)
    {
        this.x = x;
        this.y = y;
    }

    /** Sets the velocity and acceleration for the launch. */
    public abstract void release();

    public void step()
    {
        // Position moves before velocity changes, so the first step covers exactly the launch
        // velocity.
        x += velocityX;
        y += velocityY;
        velocityX += accelX;
        velocityY += accelY;
    }

    /** The position in whole pixels. */
    public int getPixelX()
    {
        // The int cast keeps only the low 32 bits of the whole pixel value.
        return (int) FixedMath.toLong(x);
    }

    public int getPixelY()
    {
        return (int) FixedMath.toLong(y);
    }

    /** The velocity in whole pixels per step; its sign gives the direction of flight. */
    public int getPixelVelocityX()
    {
        return (int) FixedMath.toLong(velocityX);
    }

    protected static long polarX(final long length, final long angle)
    {
        // The angle is in degrees, in fixed point like the length.
        return FixedMath.multiply(length, FixedMath.cos(toRadians(angle)));
    }

    protected static long polarY(final long length, final long angle)
    {
        // Negated because 90 degrees points up while screen y grows downward.
        return -FixedMath.multiply(length, FixedMath.sin(toRadians(angle)));
    }

    // FixedMath's sine and cosine take radians.
    private static long toRadians(final long angle)
    {
        // Multiplying by pi before dividing by 180 keeps fixed-point precision; 180 degrees gives
        // pi.
        return FixedMath.multiply(angle, FixedMath.pi) / 180;
    }
}
