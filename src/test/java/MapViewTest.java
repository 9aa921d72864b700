/*
 * Builds a 3 by 2 tile map as bytes in MapLoader's layout and wraps them in an Atlas through its
 * non-public constructor. It then loads the first layer into a 16-pixel-tile MapView tied to a
 * Viewport, as GameController does. The tests check tile-mask queries, camera clamping and
 * world-to-screen mapping, and a parallax child view. They also check that painting gives the same
 * pixels with and without a GridBackground, and that fixed-point steps add up on a Viewport.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.game.Atlas;
import app.game.FixedMath;
import app.game.TileSheet;
import app.map.Tile;
import engine.map.GridBackground;
import engine.map.MapLoader;
import engine.map.Viewport;

public class MapViewTest {

    /** A map of 3 columns and 2 rows in MapLoader's layout; tile (x, y) has cell (x + y) % 3 and type x + 2y (the last is 4). */
    static Atlas mapEntry() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header is a byte of 1, then the width 3 and height 2 as shorts.
        out.writeByte(1);
        out.writeShort(3);
        out.writeShort(2);
        // Tiles are written column by column (x outer, y inner), each as a short cell index and a
        // byte type.
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 2; y++) {
                out.writeShort((x + y) % 3);
                // x + 2y peaks at 2 + 2 = 4 at tile (2, 1), so the cap of 4 leaves every type as
                // computed.
                out.writeByte(Math.min(x + 2 * y, 4));
            }
        }
        // Constructor.newInstance takes an Object[], so the byte and int arguments are boxed: the
        // data, 0, and the data's length.
        Constructor c = Atlas.class.getDeclaredConstructor(new Class[] { byte[].class, byte.class, int.class });
        c.setAccessible(true);
        return (Atlas) c.newInstance(new Object[] { bytes.toByteArray(), new Byte((byte) 0), new Integer(bytes.size()) });
    }

    // GameController: new map, camera, setViewport, MapLoader.load(...)[0], setTiles.
    static MapView loadMap(Viewport camera, TileSheet sheet) throws Exception {
        // Tiles are 16 by 16, so the map is 3 * 16 = 48 wide and 2 * 16 = 32 high.
        MapView map = new MapView(16, 16);
        map.setViewport(camera);
        Tile[][] layer = MapLoader.load(mapEntry())[0];
        map.setTiles(sheet, layer);
        return map;
    }

    @Test
    public void loadedMapAnswersTileQueriesByColumnAndRow() throws Exception {
        // No tile sheet is needed, since these checks only query tiles and never paint.
        MapView map = loadMap(new Viewport(0, 0, 240, 320), null);
        assertEquals(48, map.getWidth());
        assertEquals(32, map.getHeight());
        // Pixel (40, 20) is in tile (2, 1), whose type 4 gives mask bit 16.
        assertEquals(16, map.getTileMask(map.tileX(40), map.tileY(20), 31));
        // Tile (1, 0) has type 1 and mask bit 2; clearing bit 2 from the filter of 31 gives 0 on
        // the next line.
        assertEquals(2, map.getTileMask(1, 0, 31));
        assertEquals(0, map.getTileMask(1, 0, 31 & ~2));
        // Outside the map nothing blocks.
        assertEquals(0, map.getTileMask(0, 2, 31));
    }

    @Test
    public void cameraStaysOnTheMapAndMapsWorldToScreen() throws Exception {
        // The view is 32 by 16, placed at screen (10, 20) over a 48 by 32 map.
        Viewport camera = new Viewport(10, 20, 32, 16);
        // The child has scroll ratio 2 and is added to the camera, so it follows at half the
        // camera's offset.
        Viewport far = new Viewport(0, 0, 32, 16);
        far.setScrollRatio(2);
        far.setEnabled(false);
        camera.addChild(far);
        loadMap(camera, null);
        // x clamps to 48 - 32 = 16 and y to 0, so world x 20 shows at 20 - 16 + 10 = 14 and world
        // y 5 at 5 - 0 + 20 = 25.
        camera.jumpTo(100, -5);
        assertEquals(16, camera.getX());
        assertEquals(0, camera.getY());
        assertEquals(14, camera.toScreenX(20));
        assertEquals(25, camera.toScreenY(5));
        // The child sits at 16 / 2 = 8.
        assertEquals(8, far.getX());
        // 30 is past the last y that fits, 32 - 16 = 16, so the view rectangle stops at 16.
        camera.scrollToY(30);
        assertEquals(16, camera.getViewRect().y);
    }

    @Test
    public void mapPaintsTheSameWithAndWithoutTheBufferedBackground() throws Exception {
        TestDevice.init();
        // Sheet cells 0, 1 and 2 are red, green and blue.
        Image sheetImage = Image.createImage(48, 16);
        Graphics g = sheetImage.getGraphics();
        int[] colours = { 0xFF0000, 0x00FF00, 0x0000FF };
        for (int i = 0; i < 3; i++) {
            g.setColor(colours[i]);
            g.fillRect(i * 16, 0, 16, 16);
        }
        // A 20 by 10 view can reach x 28 and y 22, so jumpTo(21, 10) is not clamped.
        Viewport camera = new Viewport(0, 0, 20, 10);
        MapView map = loadMap(camera, TileSheet.fromTileSize(sheetImage, 16, 16));
        // Tile cells are (x + y) % 3: tile (1, 0) gets 1 (green), (2, 0) and (1, 1) get 2 (blue),
        // and (2, 1) gets 0 (red).
        camera.jumpTo(21, 10);
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 paints with no background; pass 1 uses a GridBackground the size of the view
            // with the same tile size. Both passes must give the same pixels.
            map.setBackground(pass == 0 ? null : new GridBackground(20, 10, 16, 16));
            Image screen = Image.createImage(20, 10);
            map.paint(screen.getGraphics());
            int[] rgb = new int[20 * 10];
            screen.getRGB(rgb, 0, 20, 0, 0, 20, 10);
            // Screen (10, 5) shows world (31, 15), the last pixel of tile (1, 0); its neighbours
            // right and below are in tiles (2, 0), (1, 1) and (2, 1).
            assertEquals(0x00FF00, rgb[5 * 20 + 10] & 0xFFFFFF);
            // The mask drops the alpha byte that getRGB returns.
            assertEquals(0x0000FF, rgb[5 * 20 + 11] & 0xFFFFFF);
            assertEquals(0x0000FF, rgb[6 * 20 + 10] & 0xFFFFFF);
            assertEquals(0xFF0000, rgb[6 * 20 + 11] & 0xFFFFFF);
        }
    }

    @Test
    public void cloudViewDriftsByFractionsOfAPixel() {
        // GameController moves each cloud view by a fixed-point speed every frame.
        Viewport cloud = new Viewport(0, 57, 240, 20);
        cloud.setEnabled(false);
        for (int i = 0; i < 5; i++) {
            // Five steps of 0.6 sum to exactly 3 pixels. Truncating each step to whole pixels
            // would leave x at 0, so the fraction has to carry over between steps.
            cloud.moveBy(FixedMath.parse("0.6"));
        }
        assertEquals(3, cloud.getX());
    }
}
