import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.game.Point;
import engine.path.PathCursor;
import engine.path.PathShape;

/**
 * The dots round the HUD slots: cursors walk the sampled outline that GameController builds.
 */
public class PathCursorTest {
    /**
     * Twelve points tracing a square from 1 to far with each corner cut by a one-pixel step; near
     * is one short of far.
     */
    private static PathShape border(int far, int step) {
        int near = far - 1;
        int[] xy = {2, 1, near, 1, near, 2, far, 2, far, near, near, near, near, far, 2, far,
            2, near, 1, near, 1, 2, 2, 2};
        PathShape path = new PathShape();
        for (int i = 0; i < xy.length; i += 2) {
            path.addPoint(xy[i], xy[i + 1]);
        }
        // Step is the spacing of samples in pixels; getLength and getPoint count samples, so only
        // with step 1 are they pixels.
        path.setStep(step);
        path.build();
        return path;
    }

    @Test
    public void skillBorderCursorRunsRoundTheClosedOutline() {
        PathShape path = border(22, 1);
        // 4 edges of 19 pixels and 8 corner steps of 1, the last one back to the start.
        assertEquals(84, path.getLength());
        PathCursor cursor = path.createCursor();
        cursor.setSpeed(4);
        cursor.setStart(17);
        cursor.advance();
        Point p = path.getPoint(cursor.getPosition());
        // 21 pixels on: along the top edge to (21,1), down to (21,2) and right to (22,2).
        assertEquals(22, p.x);
        assertEquals(2, p.y);
        // 20 advances of 4 add 80: 21 + 80 = 101, which wraps past 84 to 17.
        for (int i = 0; i < 20; i++) {
            cursor.advance();
        }
        assertEquals(17, cursor.getPosition());
    }

    @Test
    public void touchBorderIsSampledEveryStepAcrossCorners() {
        PathShape path = border(30, 3);
        // 116 pixels round, sampled at 0, 3, ..., 114.
        assertEquals(39, path.getLength());
        Point p = path.getPoint(10);
        // 30 pixels on: 27 along the top, 2 round the corner, 1 down the right edge.
        assertEquals(30, p.x);
        assertEquals(3, p.y);
        // The last sample sits on the closing corner, 2 pixels before the start.
        Point last = path.getPoint(38);
        assertEquals(1, last.x);
        assertEquals(2, last.y);
    }
}
