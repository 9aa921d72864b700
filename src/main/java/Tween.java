/*
 * Steps one of four moves per update call: an axis-aligned line with acceleration, an orbit around
 * a center, or a frame countdown. The factory chooses the kind, and the fields are reused per
 * kind. For an orbit, startX holds the start angle, startY the radius, and endX and endY the
 * center. For a timer, startX holds the frames left. Callers read getCurrentX and getCurrentY
 * after each update until isFinished. An orbit never sets finished.
 */
import app.game.FixedMath;
import app.game.Point;

/**
 * Simple animation primitive for linear, directional, orbital, and timer moves.
 */
public class Tween {
    // Kind values: 1=horizontal, 2=vertical, 3=orbit, 4=timer.
    private byte kind;
    /**
     * Once set, update returns immediately, and nothing clears it.
     */
    private boolean finished;
    private short startX;
    private short startY;
    private short endX;
    private short endY;
    private short speed;
    private short acceleration;
    private short currentX;
    private short currentY;
    /**
     * movingUp is set on a step where currentY grew and movingDown on one where it shrank; both
     * are cleared at the start of each vertical step.
     */
    private boolean movingUp;
    private boolean movingDown;
    // Angle in degrees, 0..359.
    private short angle;

    /**
     * Instances come only from the factories, which set kind.
     */
    private Tween() {
    }

    /**
     * Straight movement along the horizontal or vertical axis.
     * Sign alignment is handled here so stepping only accelerates the speed.
     */
    public static Tween createLine(short startX, short startY, short endX, short endY, short speed, short acceleration) {
        Tween anim = new Tween();
        anim.startX = startX;
        anim.startY = startY;
        anim.endX = endX;
        anim.endY = endY;
        anim.currentX = startX;
        anim.currentY = startY;
        // Only the magnitudes are used, and the sign is then set from the direction of travel,
        // e.g. speed -5 toward a larger endX becomes 5.
        short absSpeed = (short) Math.abs(speed);
        short absAcceleration = (short) Math.abs(acceleration);

        // A move that starts and ends at the same point is treated as horizontal, and ends on its
        // first step.
        if (startY == endY) {
            anim.kind = 1;
            if (endX >= startX) {
                anim.speed = absSpeed;
                anim.acceleration = absAcceleration;
            } else {
                anim.speed = (short) -absSpeed;
                anim.acceleration = (short) -absAcceleration;
            }
        } else if (startX == endX) {
            anim.kind = 2;
            // Equal Y was already taken by the horizontal branch, so a strict comparison is enough
            // here.
            if (endY > startY) {
                anim.speed = absSpeed;
                anim.acceleration = absAcceleration;
            } else {
                anim.speed = (short) -absSpeed;
                anim.acceleration = (short) -absAcceleration;
            }
        }
        return anim;
    }

    /**
     * Circular orbit around a center point at a fixed radius.
     */
    public static Tween createOrbit(short startAngle, short centerX, short centerY, short radius, short speed) {
        Tween anim = new Tween();
        anim.kind = 3;
        anim.startX = startAngle;
        anim.startY = radius;
        anim.angle = startAngle;
        anim.endX = centerX;
        anim.endY = centerY;
        anim.speed = speed;
        return anim;
    }

    /**
     * Simple countdown used for timed dismissal.
     */
    public static Tween createTimer(short frames) {
        Tween anim = new Tween();
        anim.kind = 4;
        anim.startX = frames;
        return anim;
    }

    /**
     * Advances the animation by one step.
     */
    public void update() {
        if (finished)
            return;
        switch (kind) {
            case 1:
                stepLinear();
                break;
            case 2:
                stepDirectional();
                break;
            case 3:
                stepOrbit();
                break;
            case 4:
                stepCountdown();
                break;
        }
    }

    private void stepLinear() {
        // The step uses the old speed before acceleration is added. With speed 5 and acceleration
        // 2, x goes 0, 5, 12, 21.
        currentX += speed;
        speed += acceleration;
        if (endX >= startX) {
            // An overshoot is clamped to endX, and that step sets finished.
            if (currentX >= endX) {
                currentX = endX;
                finished = true;
            }
        } else {
            if (currentX <= endX) {
                currentX = endX;
                finished = true;
            }
        }
    }

    private void stepDirectional() {
        short previousY = currentY;
        currentY += speed;
        speed += acceleration;
        movingUp = false;
        movingDown = false;
        if (currentY > previousY) {
            movingUp = true;
        } else if (currentY < previousY) {
            movingDown = true;
        }
        if (endY >= startY) {
            if (currentY >= endY) {
                currentY = endY;
                finished = true;
            }
        } else {
            if (currentY <= endY) {
                currentY = endY;
                finished = true;
            }
        }
    }

    private void stepOrbit() {
        // One wrap is applied per step, so speed must stay within -359..359 to keep angle in
        // 0..359.
        angle += speed;
        if (angle >= 360) {
            angle -= 360;
        } else if (angle < 0) {
            angle += 360;
        }
        // The center comes from endX/endY and the radius from startY, as createOrbit stored them.
        Point point = computeOrbitPoint(endX, endY, startY, angle);
        currentX = (short) point.x;
        currentY = (short) point.y;
    }

    /**
     * Works in FixedMath fixed point and subtracts the sine because screen y grows downward. With
     * center (100, 100) and radius 20, degrees 0 gives (120, 100) and 90 gives (100, 80), before
     * rounding.
     */
    public static Point computeOrbitPoint(int centerX, int centerY, int radius, int degrees) {
        long angle = FixedMath.degToRad(degrees);
        long cosPart = radius * FixedMath.cos(angle);
        long sinPart = radius * FixedMath.sin(angle);

        long fixedX = FixedMath.fromLong(centerX) + cosPart;
        long fixedY = FixedMath.fromLong(centerY) - sinPart;

        int x = (int) FixedMath.toLong(fixedX);
        int y = (int) FixedMath.toLong(fixedY);
        return new Point(x, y);
    }

    private void stepCountdown() {
        startX--;
        // createTimer(3) finishes on the third update. A count of 0 or less finishes on the first
        // update, clamped to 0.
        if (startX <= 0) {
            startX = 0;
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public short getCurrentX() {
        return currentX;
    }

    public short getCurrentY() {
        return currentY;
    }

    public byte getKind() {
        return kind;
    }

    public boolean isMovingUp() {
        return movingUp;
    }

    public boolean isMovingDown() {
        return movingDown;
    }
}
