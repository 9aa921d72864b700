import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.GameCanvas;
import app.input.Keys;

/**
 * A tap is read as the soft key or HUD slot under it, which every dialog and the play input rest on.
 */
public class MenuManagerTest {
    @BeforeClass
    public static void setUp() throws Exception {
        TestDevice.init();
    }

    static boolean tapIs(MenuManager menu, int x, int y, long zone) {
        GameCanvas.pointerHandler.press(x, y);
        GameCanvas.pointerHandler.release(x, y);
        GameCanvas.pointerHandler.poll();
        return menu.isTapped(zone);
    }

    @Test
    public void tapsMapToSoftKeysAndSlots() {
        MenuManager menu = new MenuManager(null);
        // Bottom-left is OK, bottom-right CANCEL, and bottom-centre neither soft key.
        assertTrue(tapIs(menu, 10, 310, Keys.OK));
        assertFalse(tapIs(menu, 10, 310, Keys.BACK));
        assertTrue(tapIs(menu, 230, 310, Keys.CANCEL));
        assertFalse(tapIs(menu, 120, 310, Keys.OK | Keys.BACK));
        // A slot zone matches by value: the tap at (200, 20) is in 200's zone but not 300's.
        assertTrue(tapIs(menu, 200, 20, 200L));
        assertFalse(tapIs(menu, 200, 20, 300L));
        assertTrue(tapIs(menu, 230, 50, 300L));
        assertTrue(tapIs(menu, 120, 150, 100L));
    }
}
