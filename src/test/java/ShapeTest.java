import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.game.FixedMath;
import app.shape.ArcShape;
import app.shape.LineShape;
import app.shape.Shape;

/**
 * Shots as ProjectileTimer launches them: a mirrored angle flies the other way, and an arc falls.
 */
public class ShapeTest {
    @Test
    public void mirroredLineShotFliesLeftAndSpeedsUp() {
        // ProjectileTimer.wrapAngle mirrors 30 degrees for a shooter facing the other way.
        long angle = Shape.halfTurn - FixedMath.fromLong(30);
        // Half a turn minus 30 degrees is 150 degrees, and the mirrored angle has to lie inside
        // Shape's accepted range before it is set.
        assertTrue(angle >= Shape.minAngle && angle <= Shape.maxAngle);
        LineShape shot = new LineShape();
        shot.setOrigin(FixedMath.fromLong(100), FixedMath.fromLong(50));
        shot.setSpeed(FixedMath.fromLong(4));
        shot.setAccel(FixedMath.fromLong(2));
        shot.setAngle(angle);
        shot.release();
        shot.step();
        // cos 150 = -0.87, sin 150 = 0.5: 4 px gives (-3.5, -2), then 6 px more gives (-8.7, -5).
        assertEquals(97, shot.getPixelX());
        assertEquals(48, shot.getPixelY());
        shot.step();
        assertEquals(91, shot.getPixelX());
        assertEquals(45, shot.getPixelY());
        assertTrue(shot.getPixelVelocityX() < 0);
    }

    @Test
    public void arcShotRisesThenFalls() {
        ArcShape shot = new ArcShape();
        shot.setOrigin(0, 0);
        shot.setArc(FixedMath.fromLong(3), FixedMath.fromLong(90));
        shot.release();
        shot.step();
        // Screen y grows downward, so a rising shot reads as negative y.
        assertEquals(-3, shot.getPixelY());
        // Six more steps make seven in all, one for each move of the rise and fall.
        for (int i = 0; i < 6; i++) {
            shot.step();
        }
        // Up 3, 2, 1, 0, then down 1, 2, 3: back at the start.
        assertEquals(0, shot.getPixelY());
        // At 90 degrees the arc has no sideways part, so x never leaves 0.
        assertEquals(0, shot.getPixelX());
    }
}
