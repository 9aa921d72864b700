import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.Atlas;
import app.game.Rect;
import app.game.ResourceLoader;
import app.game.Sprite;
import app.game.TileSheet;
import engine.core.SpriteData;

/**
 * Plays the shipped gf.sprite through app.game.Sprite, step by step, and checks what is drawn.
 * gf.png is 32x16: its left half (module 0) is pink, its right half (module 1) blue. Cells 0-15
 * draw module 0 at (-18, -16), cells 16-31 draw module 1 at (2, -16).
 */
public class SpritePlaybackTest {
    private static final int PINK = 0xE678AA;
    private static final int BLUE = 0x5A8CDC;
    private static Image image;
    private static SpriteData data;

    @BeforeClass
    public static void load() throws Exception {
        TestDevice.init();
        // The files come back in the order of the names, so the image is first and the sprite data
        // second.
        Atlas[] files = new ResourceLoader("/r0", false).loadAll(new String[] { "gf.png", "gf.sprite" });
        image = files[0].toImage();
        data = new SpriteData(files[1]);
    }

    /** Draws the sprite at (50, 50) on white and returns the colour at (x, y). */
    private static int drawnAt(Sprite sprite, int x, int y) {
        Image screen = Image.createImage(100, 100);
        Graphics g = screen.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 100, 100);
        sprite.drawAt(g, 50, 50);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Only the RGB bits are compared, because the alpha byte is masked off.
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void playsEachActionStepByStep() {
        Sprite sprite = new Sprite(image, data);
        assertEquals(3, sprite.getFrameCount());
        sprite.setFrame(0);
        for (int step = 0; step < 16; step++) {
            assertEquals(step, sprite.getCurrentCell());
            assertEquals(step == 15, sprite.isLastStep());
            // Drawn at (50, 50), module 0 at (-18, -16) covers x 32 to 48 and y 34 to 50, so (40,
            // 40) is inside it and (60, 40) is outside.
            assertEquals(PINK, drawnAt(sprite, 40, 40));
            assertEquals(0xFFFFFF, drawnAt(sprite, 60, 40));
            sprite.nextStep();
        }
        // After step 15 the step wraps back to 0.
        assertEquals(0, sprite.getStep());

        sprite.setFrame(1);
        assertEquals(16, sprite.getCurrentCell());
        // Module 1 at (2, -16) covers x 52 to 68.
        assertEquals(BLUE, drawnAt(sprite, 60, 40));
        assertEquals(0xFFFFFF, drawnAt(sprite, 40, 40));
    }

    @Test
    public void transformMirrorsAboutThePositionAndStaysWithOneSprite() {
        Sprite mirrored = new Sprite(image, data);
        Sprite plain = new Sprite(image, data);
        mirrored.setFrame(0);
        plain.setFrame(0);
        mirrored.setFrameTransform(2);
        // Mirrored, the tile at -18..-2 lies at +2..+18.
        assertEquals(PINK, drawnAt(mirrored, 60, 40));
        assertEquals(0xFFFFFF, drawnAt(mirrored, 40, 40));
        assertEquals(PINK, drawnAt(plain, 40, 40));

        mirrored.setX(50);
        mirrored.setY(50);
        Rect box = mirrored.createCurrentCell(0);
        // 50 + 2 = 52 and 50 - 16 = 34: this is the mirrored box, moved to the sprite's position.
        assertEquals(new Rect(52, 34, 16, 16), box);
        // The box in the data is unchanged for the next caller.
        assertEquals(new Rect(-18, -16, 16, 16), data.getCellRect(0, 0));
    }

    @Test
    public void tileSheetPaintsCellsRowByRow() {
        TileSheet sheet = TileSheet.split(image, 1, 2);
        Image screen = Image.createImage(16, 16);
        Graphics g = screen.getGraphics();
        // 20 is Graphics.TOP | LEFT. Tile 1 is the right, blue half, and (8, 8) is its middle.
        sheet.paintTile(g, 1, 0, 0, 0, 20);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 8, 8, 1, 1);
        assertEquals(BLUE, pixel[0] & 0xFFFFFF);
    }
}
