import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.map.Viewport;

/**
 * Entity movement and collision on a stage map built from MapLoader bytes (MapViewTest's 3 x 2
 * map of 16-pixel tiles: tile (1, 0) is solid, (0, 1) a platform), through a level object.
 */
public class EntityMapTest {

    private static Walker walkerAt(int x, int y) throws Exception {
        // Entity.canvas is static, so each test reloads the map into it before making its walker.
        Entity.canvas = MapViewTest.loadMap(new Viewport(0, 0, 240, 320), null);
        Walker walker = new Walker();
        // A box 8 wide and 8 high, centred on x and ending at y. At x 8 it spans 4 to 12, and at y
        // 16 its bottom meets row 1.
        walker.bounds.setBounds(-4, -8, 8, 8);
        walker.setPosition(x, y);
        return walker;
    }

    @Test
    public void walkStopsAtASolidTileAndStandsOnAPlatform() throws Exception {
        Walker walker = walkerAt(8, 16);
        // The box's right edge meets tile (1, 0) at x 16, so the walker stops at 12 and the walk
        // reports false.
        assertFalse(walker.walk(20));
        assertEquals(12, walker.getX());
        assertTrue(walker.isOnGround());
        // touching the wall does not hold a walk away from it
        assertTrue(walker.walk(-4));
        assertEquals(8, walker.getX());
    }

    @Test
    public void fallLandsOnThePlatformBelow() throws Exception {
        Walker walker = walkerAt(8, 2);
        walker.applyGravity(3, 10);
        walker.startFall();
        // Bounded at 10 updates so a missed landing fails instead of hanging; mode 2 is in the
        // air, 1 on the ground.
        for (int i = 0; i < 10 && walker.getMoveMode() == 2; i++) {
            walker.updateInAir();
        }
        assertEquals(1, walker.getMoveMode());
        // 16 is the top of row 1, where the platform lies.
        assertEquals(16, walker.getY());
    }

    @Test
    public void shotProbesSeeOnlyTheTilesOfTheirMask() throws Exception {
        Walker walker = walkerAt(8, 16);
        assertFalse(walker.checkBlocked(2));
        // At x 20 the box spans 16 to 24, inside tile (1, 0).
        walker.setX(20);
        assertTrue(walker.checkBlocked(2));
        walker.setX(8);
        // From x 8 the wall is 4 pixels off.
        assertEquals(4, walker.clampStep(2, 20));
        assertEquals(20, walker.clampStep(16, 20));
    }
}
