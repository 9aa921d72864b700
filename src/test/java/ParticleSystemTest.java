/*
 * Runs Stage particle systems as GameController does: a RectAnimation emitter, an optional
 * ShapeDrawable renderer and VelocityEffects, with update and then draw. Emitters sit at (100,
 * 200) with no spread and one fixed speed, so positions can be checked exactly. The tests check
 * the direction and speed of motion, drawing, respawn when a lifetime runs out, the inclusive
 * lifetime range, and a repelling effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.FixedMath;
import app.scene.RectAnimation;
import app.scene.ShapeDrawable;
import app.scene.Sprite;
import app.scene.Stage;
import app.scene.VelocityEffect;

/**
 * GameController's particle systems (engine.particle there) are app.scene's Stage, RectAnimation and
 * the rest, built and driven as GameController does: update, then draw.
 */
public class ParticleSystemTest {
    @BeforeClass
    public static void device() throws Exception {
        TestDevice.init();
    }

    /**
     * Equal minimum and maximum speed and a spread of 0 make every particle move the same way,
     * along the given angle at the given speed. The interval range is the particle's lifetime in
     * updates.
     */
    private static RectAnimation emitter(int angle, String speed, int minLife, int maxLife) {
        RectAnimation emitter = new RectAnimation();
        emitter.setPosition(100, 200);
        emitter.setAngle(angle);
        emitter.setSpread(0);
        emitter.setSpeedRange(FixedMath.parse(speed), FixedMath.parse(speed));
        emitter.setIntervalRange(minLife, maxLife);
        emitter.setCenteredSize(1, 1);
        return emitter;
    }

    @Test
    public void dustRisesFromTheEmitterIsDrawnAndRespawnsWhenItsLifeRunsOut() {
        // A single slot makes sprite 0 the only particle.
        Stage system = new Stage(1);
        RectAnimation emitter = emitter(90, "2", 3, 3);
        emitter.setColors(0x00ff00, 0x00ff00);
        system.setEmitter(emitter);
        system.setSpriteRenderer(new ShapeDrawable((byte) 1));
        Sprite p = system.getSprite(0);
        p.width = 2;
        p.height = 2;

        // The first update spawns the particle at the emitter and moves it once: 200 - 2 = 198.
        system.update();
        assertTrue(p.visible);
        // 90 degrees points up the screen.
        assertEquals(100, p.getScreenX());
        assertEquals(198, p.getScreenY());
        Image screen = Image.createImage(240, 320);
        system.draw(screen.getGraphics());
        int[] pixel = new int[1];
        // Pixel (101, 199) lies in the 2 by 2 square drawn for the particle at (100, 198).
        screen.getRGB(pixel, 0, 1, 101, 199, 1, 1);
        assertEquals(0x00ff00, pixel[0] & 0xffffff);

        system.update();
        system.update();
        // Two more moves of 2 pixels: 198 - 4 = 194.
        assertEquals(194, p.getScreenY());
        // The life of 3 ends on the fourth update, and the slot starts again at the emitter.
        system.update();
        assertEquals(198, p.getScreenY());
        // The respawned particle gets a fresh lifetime of 3.
        assertEquals(3, p.lifeTicks);
    }

    @Test
    public void featherAttractorPushesAwayAndLifetimesReachTheUpperBound() {
        // 200 slots give many lifetime draws from 5..6, enough for at least one to land on 6 and
        // show that the upper bound is included.
        Stage system = new Stage(200);
        system.setEmitter(emitter(0, "0", 5, 6));
        VelocityEffect attractor = new VelocityEffect();
        attractor.setTarget(110, 200);
        // Speed 0 means only the effect moves the particles; the negative scale turns the pull
        // toward (110, 200) into a push away from it. The target is on the particle's row, so y
        // stays at 200.
        attractor.setSpeedScale(FixedMath.parse("-6"));
        system.addEffect(attractor);

        system.update();
        boolean upperBound = false;
        for (int i = 0; i < system.getSpriteCount(); i++) {
            Sprite p = system.getSprite(i);
            assertTrue(p.lifeTicks == 5 || p.lifeTicks == 6);
            upperBound |= p.lifeTicks == 6;
        }
        assertTrue(upperBound);
        // A strength of -6 pushes 6 pixels a frame away from the point to the right.
        assertEquals(94, system.getSprite(0).getScreenX());
        assertEquals(200, system.getSprite(0).getScreenY());

        system.getEffect(0).disable();
        system.update();
        // After the effect is disabled the particle still moves another 6 pixels (94 - 6 = 88), so
        // the push stays in the particle's velocity.
        assertEquals(88, system.getSprite(0).getScreenX());
    }
}
