import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.progress.ColorGradient;
import app.progress.ColorUtil;
import app.progress.PingPongIndex;

/**
 * The colour bands: GameController's sky (opaque rows) and UnitMoveAction's range marker
 * (translucent, drawn flipped and cut to the distance); and the video label's colours.
 */
public class ColorGradientTest {
    @BeforeClass
    public static void device() throws Exception {
        // Runs once, before any image is made.
        TestDevice.init();
    }

    private static int argb(Image image, int x, int y) {
        int[] pixel = new int[1];
        // Reads a single pixel as ARGB.
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    @Test
    public void skyIsFlatToRow44ThenFadesToTheBottomColour() {
        // These decimals are the colours 0x50a4a5 and 0xbed3ab, whose channels the fade check
        // below averages.
        int skyTop = 5285029;
        int skyBottom = 12506027;
        ColorGradient sky = new ColorGradient(128, true);
        sky.setRange(0, 44, skyTop, skyTop);
        // The fade runs over rows 45 to 127, so row 86 is its midpoint.
        sky.setRange(45, sky.getLength() - 1, skyTop, skyBottom);
        // Taller than the 128 gradient rows, so row 128 keeps the white a new mutable image starts
        // with.
        Image screen = Image.createImage(240, 320);
        sky.draw(screen.getGraphics(), 0, 0, 240, false);
        // The mask drops the alpha byte.
        assertEquals(skyTop, argb(screen, 239, 44) & 0xffffff);
        assertEquals(skyBottom, argb(screen, 0, 127) & 0xffffff);
        assertEquals(0xffffff, argb(screen, 0, 128) & 0xffffff);
        // Half way down the fade each channel is half way between the two colours.
        assertEquals(ColorUtil.rgb((0x50 + 0xbe) / 2, (0xa4 + 0xd3) / 2, (0xa5 + 0xab) / 2),
            sky.getColor(86));
    }

    @Test
    public void markerRunsItsFirstColoursBackFromTheUnitWithFadingAlpha() {
        ColorGradient marker = new ColorGradient(128, false);
        marker.setColors(0xff3f3f, 0xfff7bf);
        marker.setAlphaRange(ColorUtil.percentToAlpha(70), ColorUtil.percentToAlpha(30));
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        // Black underneath, so a pixel's red channel is the colour's red scaled by its alpha.
        // Colour 0's red is 0xff, which makes the two equal, within 1 for rounding.
        g.fillRect(0, 0, 240, 320);
        // The band covers x 50 to 59 and rows 100 and 101, as the edge checks show.
        marker.draw(g, 50, 100, 10, 2, 0, true);
        // Flipped: colour 0 (alpha 178) at the right end, colour 9 (alpha 171) at the left end,
        // each blended over the black.
        assertEquals(178, ColorUtil.red(argb(screen, 59, 101)), 1);
        assertEquals(171, ColorUtil.red(argb(screen, 50, 100)), 1);
        // Just past each edge the black stays untouched.
        assertEquals(0, argb(screen, 60, 100) & 0xffffff);
        assertEquals(0, argb(screen, 50, 102) & 0xffffff);
    }

    @Test
    public void videoLabelColoursRunBackAndForthOnceAtEachEnd() {
        PingPongIndex colours = new PingPongIndex(new int[] { 1, 2, 3 });
        int[] seen = new int[6];
        for (int i = 0; i < seen.length; i++) {
            // Each call gives the current entry and moves on, turning at each end without giving
            // that end twice.
            seen[i] = colours.next();
        }
        assertArrayEquals(new int[] { 1, 2, 3, 2, 1, 2 }, seen);
    }
}
