/*
 * Checks a digit roller's slide: the old digit moves up out of place while the new one rises from
 * below to rest at the offset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ui.widgets.SlideAnimation;

/**
 * A score digit rolling up, set up as GameController's digit rollers.
 */
public class SlideAnimationTest {
    @Test
    public void rollingUpMovesTheOldDigitOutAndTheNewOneToRest() {
        SlideAnimation roller = new SlideAnimation();
        roller.setSize(9, 10);
        roller.setOffset(2, 1);
        roller.setDistance(12);
        roller.setSpeed(2);
        roller.setDirection((byte) 3);
        roller.start();
        roller.update();
        assertFalse(roller.isFinished());
        // One update at speed 2 from offset y 1 puts old at 1 - 2 = -1 and new at 1 + 12 - 2 = 11.
        assertEquals(-1, roller.getOldY());
        assertEquals(11, roller.getNewY());
        assertEquals(2, roller.getNewX());
        // Six updates in all cover the distance 12: new rests at 1, old ends at -11.
        for (int i = 0; i < 5; i++) {
            roller.update();
        }
        assertTrue(roller.isFinished());
        assertEquals(1, roller.getNewY());
        assertEquals(-11, roller.getOldY());
    }
}
