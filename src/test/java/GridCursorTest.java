/*
 * Walks a GridCursor over 5 items with a 3-row window, checking that the selection clamps at both
 * ends and that the window scrolls only when the selection leaves it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import common.menu.GridCursor;

/**
 * The shop's tier list: 5 items with 3 rows on screen.
 */
public class GridCursorTest {
    @Test
    public void visibleRowsFollowTheSelectionAndMovesStopAtTheEnds() {
        GridCursor cursor = new GridCursor(5, 3);
        // Six moves on 5 items stop the selection at 4, the last index; the window then shows rows
        // 2 to 4.
        for (int i = 0; i < 6; i++) {
            cursor.moveDown(1);
        }
        assertEquals(4, cursor.getSelected());
        assertEquals(2, cursor.getFirstVisible());
        assertEquals(4, cursor.getLastVisible());
        // Moving to 3 and then 2 keeps the window at 2, because the selection is still inside it.
        // The third move, to 1, scrolls the window to 1..3.
        cursor.moveUp(1);
        cursor.moveUp(1);
        assertEquals(2, cursor.getFirstVisible());
        cursor.moveUp(1);
        assertEquals(1, cursor.getSelected());
        assertEquals(1, cursor.getFirstVisible());
        assertEquals(3, cursor.getLastVisible());
        // After reset, moveUp leaves the selection at 0, so the top end clamps too.
        cursor.reset();
        cursor.moveUp(1);
        assertEquals(0, cursor.getSelected());
        assertEquals(0, cursor.getFirstVisible());
    }
}
