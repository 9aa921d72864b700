/*
 * Runs the FillBar curtain and the QuadProgress tile transition step by step on 240x320 off-screen
 * images until each reports done. Each test checks how many rounds this takes, then reads single
 * pixels to see what was covered in black. The runTiles helper is shared by the closing and the
 * opening case, and it returns the finished transition so that it can be painted again.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.GraphicsUtil;
import app.progress.FillBar;
import app.progress.QuadProgress;

/**
 * The ending curtain (FillBar) and the level transition (QuadProgress), driven as GameController
 * drives them: step, then paint in black, until done.
 */
public class TransitionTest {
    @BeforeClass
    public static void device() throws Exception {
        TestDevice.init();
    }

    /**
     * Reads one pixel and masks off alpha, so black is 0 and white is 0xffffff.
     */
    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void endingCurtainClosesTheScreenAndFinishes() {
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        FillBar curtain = new FillBar(0, 0, 240, 320);
        curtain.setGridCount(1, 10);
        curtain.setFillMode((byte) 0);
        curtain.startAscending(15);
        int steps = 0;
        // The limit of 100 stops the loop if isDone never becomes true.
        while (!curtain.isDone() && steps < 100) {
            g.setColor(0);
            curtain.step();
            curtain.paint(g);
            steps++;
        }
        // A count of 15 takes 16 step-and-paint rounds before isDone.
        assertEquals(16, steps);
        // The right-hand pixel of each of the 10 strips is black.
        for (int x = 23; x < 240; x += 24) {
            assertEquals(0, rgb(screen, x, 319));
        }
    }

    private static QuadProgress runTiles(boolean close, Image screen) {
        Graphics g = screen.getGraphics();
        QuadProgress transition = new QuadProgress(0, 0, 240, 320);
        transition.setCellSize(24, 24);
        // Ascending closes the screen with tiles, and descending opens it.
        if (close) {
            transition.startAscending(10);
        } else {
            transition.startDescending(10);
        }
        int steps = 0;
        while (!transition.isDone() && steps < 100) {
            g.setColor(0);
            // The fill colour is set before every step.
            GraphicsUtil.setFillColor(Integer.MIN_VALUE);
            transition.step();
            transition.paint(g);
            steps++;
        }
        // A count of 10 takes 11 rounds before isDone.
        assertEquals(11, steps);
        return transition;
    }

    @Test
    public void tileTransitionCoversTheScreenWhenClosingAndNothingWhenOpen() {
        Image screen = Image.createImage(240, 320);
        runTiles(true, screen);
        // Both sides of the centre, and the top-right corner, are black once the transition has
        // closed.
        assertEquals(0, rgb(screen, 119, 159));
        assertEquals(0, rgb(screen, 120, 160));
        assertEquals(0, rgb(screen, 239, 0));

        // At the end of opening nothing is covered, so a fresh (white) screen stays white.
        QuadProgress opened = runTiles(false, Image.createImage(240, 320));
        Image fresh = Image.createImage(240, 320);
        Graphics g = fresh.getGraphics();
        g.setColor(0);
        // One more paint of the finished opening transition onto a white image.
        opened.paint(g);
        assertEquals(0xffffff, rgb(fresh, 120, 160));
    }
}
