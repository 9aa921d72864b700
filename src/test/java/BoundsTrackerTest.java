import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.game.Rect;
import engine.map.MapLoader;
import engine.map.Viewport;

public class BoundsTrackerTest {

    @Test
    public void verticalSweepScansTheColumnsAndRowsTheRectangleCovers() throws Exception {
        // Tiles 4 wide and 16 high, so x and y convert differently; tile (1, 1) has type 3.
        MapView map = new MapView(4, 16);
        map.setViewport(new Viewport(0, 0, 12, 32));
        // Only the first layer of the loaded data becomes the tile layer; a parse error gives null
        // and fails on the index.
        map.setTiles(null, MapLoader.load(MapViewTest.mapEntry())[0]);
        // Falling 20 from y 0 in columns 1 and 2, the rectangle stops on top of tile (1, 1) at y 16.
        assertEquals(12, BoundsTracker.slideYStatic(new Rect(4, 0, 4, 4), 20, map, 8, true));
    }
}
