/*
 * Lays out tagged rows of items into pages with FrameList, then paints them with TextPainter into
 * off-screen images and counts pixels by colour. The first half checks how the second row wraps
 * and pages, and that its inline colour tag beats the painter's foreground. The second half paints
 * an untagged row right-aligned and checks where its last black pixel falls. TestDevice must be
 * set up first, so that fonts and images can be created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.text.FrameList;
import app.text.TagParser;
import app.text.TextLayout;
import app.text.TextPainter;
import app.text.TextStyle;

/**
 * Story board text as BlockBoard uses it: rows of items laid out into pages, with an inline colour
 * tag, painted by TextPainter.
 */
public class StoryTextTest {
    @BeforeClass
    public static void device() throws Exception {
        // Image, Font and Graphics calls below need an emulated device, so this runs once before
        // any test in the class.
        TestDevice.init();
    }

    @Test
    public void taggedItemsWrapIntoPagesAndTheTagColoursTheText() {
        Font font = Font.getDefaultFont();
        int cw = font.charWidth('W');
        TextStyle style = new TextStyle(font, 0, 2, new TagParser(null, null));
        FrameList frames = new FrameList();
        frames.addRow(new String[] { "x" });
        // With four letters a line, the ten-letter item needs three lines and "WW" needs one.
        frames.addRow(new String[] { "\\c00FF00WWWWWWWWWW", "WW" });
        // Four letters a line (the tag takes no width) and two lines a page.
        frames.layout(style, 4 * cw, 2 * font.getHeight() + 2);

        frames.select(1);
        TextLayout page = frames.getLayout();
        // The test expects three pages in all, so the second item does not share the first item's
        // third line's page.
        assertEquals(2, page.getLineCount());
        // The tag stays in the text of the line it starts.
        assertEquals("\\c00FF00WWWW", page.getLine(0));
        assertEquals(4 * cw, page.getLineWidth(0));
        assertTrue(frames.hasNextPage());
        frames.advance();
        // The tag is not repeated on the following page.
        assertEquals("WW", frames.getLayout().getLine(0));
        assertTrue(frames.hasNextPage());
        frames.advance();
        assertEquals("WW", frames.getLayout().getLine(0));
        assertFalse(frames.hasNextPage());

        // Selecting row 1 again goes back to its first page.
        frames.select(1);
        Image screen = Image.createImage(240, 320);
        TextPainter painter = new TextPainter();
        painter.setForeground(0);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        painter.drawLayout(screen.getGraphics(), frames.getLayout(), 0, 0, 20);
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int green = 0;
        int black = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Masking with 0xffffff drops the alpha byte, so only the RGB value is compared.
            green += (pixels[i] & 0xffffff) == 0x00ff00 ? 1 : 0;
            black += (pixels[i] & 0xffffff) == 0 ? 1 : 0;
        }
        assertTrue(green > 0);
        // The foreground is black, yet no black pixel appears, so the tag colours all text painted
        // from this page.
        assertEquals(0, black);

        // Letter spacing without a tag parser: right-aligned, the last letter still ends at x.
        FrameList plain = new FrameList();
        plain.addRow(new String[] { "WW" });
        plain.layout(new TextStyle(font, 10, 2, null), 240, 320);
        plain.select(0);
        screen = Image.createImage(240, 320);
        painter.drawLayout(screen.getGraphics(), plain.getLayout(), 200, 0, Graphics.TOP | Graphics.RIGHT);
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int right = 0;
        for (int i = 0; i < pixels.length; i++) {
            // i % 240 is the x column, so right ends as the rightmost column holding a black
            // pixel, or 0 if none does.
            right = (pixels[i] & 0xffffff) == 0 ? Math.max(right, i % 240) : right;
        }
        // 5 columns of slack are allowed to the left of the anchor at x = 200.
        assertTrue(right > 200 - 5);
    }
}
