import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode and plays it through key events. The
 * emulator loads the game's classes through its own class loader, so the game's objects are read
 * by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * StageObjectsTest reads this through field(), which also reaches static fields.
     */
    private static Canvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"GameMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // This polls for up to 10 s until a MIDlet exists and shows a displayable, which is taken
        // as the game's canvas.
        while ((midlet == null || Display.getDisplay(midlet).getCurrent() == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        canvas = (Canvas)Display.getDisplay(midlet).getCurrent();
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so inherited private fields need the
        // walk up. Static fields are found too, and for them the owner serves only to name the
        // class.
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ex) {
                // declared higher up
            }
        }
        // This is reached when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }

    /**
     * Invokes a game method with the game loop held still, so that it can't race the loop's frame:
     * the loop sleeps out each frame in wait() on the canvas, and once it waits there, holding the
     * canvas's monitor keeps it from waking into its next frame until the call has returned.
     */
    static Object held(Method m, Object owner, Object[] args) throws Exception {
        // With no loop thread, or a dead one, there is nothing to race and the call goes ahead at
        // once.
        Thread loop = (Thread)field(canvas, "thread");
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // While the monitor is held, a loop that is in wait() can't leave it. A loop that
            // isn't waiting gets the monitor back after this check, and the check repeats 2 ms
            // later, for up to 20 s.
            synchronized (canvas) {
                if (loop == null || !loop.isAlive() || waitsBetweenFrames(loop)) {
                    return m.invoke(owner, args);
                }
            }
            Thread.sleep(2);
        }
        throw new AssertionError("the game loop did not wait between frames");
    }

    private static boolean waitsBetweenFrames(Thread loop) {
        StackTraceElement[] stack = loop.getStackTrace();
        int i = 0;
        // This skips the top frames that belong to Object, which are the wait() frames.
        while (i < stack.length && "java.lang.Object".equals(stack[i].getClassName())) {
            i++;
        }
        // The test needs at least one Object frame directly under GameCanvas.run. A wait anywhere
        // else does not count, and neither does a thread blocked entering the monitor, whose top
        // frame is run itself.
        return i > 0 && i < stack.length && "app.game.GameCanvas".equals(stack[i].getClassName())
                && "run".equals(stack[i].getMethodName());
    }

    static Object call(Object owner, String name) throws Exception {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                // This finds no-argument methods only, and each call goes through held.
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return held(m, owner, new Object[0]);
            } catch (NoSuchMethodException ex) {
                // declared higher up
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(Object owner, String name, int arg) throws Exception {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                // This matches only a parameter of type int, not short or byte.
                Method m = c.getDeclaredMethod(name, new Class[] {int.class});
                m.setAccessible(true);
                return held(m, owner, new Object[] {new Integer(arg)});
            } catch (NoSuchMethodException ex) {
                // declared higher up
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * This polls every 20 ms until the field equals value (null waits for null) or time runs out.
     * It returns the last value read, so the caller's assertion shows what it got. Equality is by
     * equals, so a Byte field needs a Byte to compare against, not an Integer.
     */
    static Object waitFor(Object owner, String name, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Object current = field(owner, name);
        while (!(value == null ? current == null : value.equals(current)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            current = field(owner, name);
        }
        return current;
    }

    /** A key event on the canvas: keyPressed, keyRepeated or keyReleased. */
    static void key(String event, int keyCode) throws Exception {
        // Canvas's own methods (they dispatch to the game's): after many calls Java compiles a
        // reflective call into a class, which the emulator's class loader would refuse for a game class.
        Method m = Canvas.class.getDeclaredMethod(event, new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(canvas, new Object[] {new Integer(keyCode)});
    }

    static void press(int keyCode, long holdMillis) throws Exception {
        key("keyPressed", keyCode);
        Thread.sleep(holdMillis);
        key("keyReleased", keyCode);
    }

    @Test
    public void a_titleScreenComesUpFromItsImagesAndEndsInTheMainMenu() throws Exception {
        Object title = field(canvas, "titleScreen");
        long end = System.currentTimeMillis() + 10000;
        while (title == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            title = field(canvas, "titleScreen");
        }
        assertNotNull("the title screen did not start", title);
        assertNotNull(field(title, "backgroundImage"));
        assertNotNull(field(title, "logoImage"));
        // This allows up to 20 s for the title animation to end and clear the field.
        assertNull("the title animation did not end", waitFor(canvas, "titleScreen", null, 20000));
        assertEquals(new Byte((byte)1), waitFor(canvas, "screen", new Byte((byte)1), 2000));
    }

    @Test
    public void b_newGameLoadsStageOneOneAndThePlayerWalks() throws Exception {
        // the main menu's first item is the new game
        press(-5, 150);
        // The class is looked up through the canvas's class loader, which is the one that loads
        // the game's classes.
        Class controllerClass = canvas.getClass().getClassLoader().loadClass("GameController");
        Object controller = controllerClass.getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
        // chapter 1's text scrolls first; the left soft key goes on to the loading
        assertEquals(new Byte((byte)7), waitFor(controller, "state", new Byte((byte)7), 5000));
        assertEquals(new Byte((byte)1), field(controller, "chapter"));
        assertEquals(new Byte((byte)1), field(controller, "stage"));
        press(-6, 150);
        assertEquals(new Byte((byte)1), waitFor(controller, "state", new Byte((byte)1), 5000));
        // loading ends on "press any key"
        assertEquals(new Byte((byte)2), waitFor(controller, "loadingPhase", new Byte((byte)2), 20000));
        press(-5, 150);
        assertEquals(new Byte((byte)2), waitFor(controller, "state", new Byte((byte)2), 20000));
        Object player = field(controller, "player");
        // getX returns a Short.
        short x = ((Short)call(player, "getX")).shortValue();
        press(-4, 1000);
        assertTrue("the player did not walk right", ((Short)call(player, "getX")).shortValue() > x);
    }

    @Test
    public void bb_aJumpWithThreeLandsFurtherRight() throws Exception {
        Object player = field(controller(), "player");
        short x = ((Short)call(player, "getX")).shortValue();
        // 3 is the jump to the right; held, it carries the jump sideways until the landing
        press(Canvas.KEY_NUM3, 800);
        // This leaves time for the landing after the release.
        Thread.sleep(1200);
        assertTrue("the jump did not move right", ((Short)call(player, "getX")).shortValue() > x);
    }

    @Test
    public void c_damageLowersTheHpAndNoHpEndsInGameOver() throws Exception {
        Class controllerClass = canvas.getClass().getClassLoader().loadClass("GameController");
        Object controller = controllerClass.getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
        Object player = field(controller, "player");
        short hp = ((Short)call(player, "getValue")).shortValue();
        call(player, "takeDamage", 1);
        assertEquals(hp - 1, ((Short)call(player, "getValue")).shortValue());
        // A hit larger than the HP left is expected to stop at 0.
        call(player, "takeDamage", 99);
        assertEquals(0, ((Short)call(player, "getValue")).shortValue());
        // the death runs its course, then the tile transition hands over to game over (state 8)
        assertEquals(new Byte((byte)8), waitFor(controller, "state", new Byte((byte)8), 20000));
    }

    /**
     * This returns the game's one controller, fetched anew on each call.
     */
    static Object controller() throws Exception {
        Class c = canvas.getClass().getClassLoader().loadClass("GameController");
        return c.getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
    }

    /** A key press with a pause after it, so the next press is a new one. */
    static void tap(int keyCode) throws Exception {
        press(keyCode, 150);
        Thread.sleep(150);
    }

    /**
     * State 2 for the controller and screen 2 for the canvas both mean the game.
     */
    static final Byte GAME = new Byte((byte)2);

    @Test
    public void d_gameOverContinueIsNotPaidAndBackQuitsToTheMainMenu() throws Exception {
        // The tests share one game and run in name order (b_ before bb_, since '_' sorts before
        // letters). This one starts where c_ left off, at game over.
        assertEquals(new Byte((byte)8), field(controller(), "state"));
        // OK asks the billing stand-in to pay for the retry; it answers not paid
        tap(-6);
        // The state is read at once, without waiting, because the tap itself is expected to have
        // switched it to 10.
        assertEquals(new Byte((byte)10), field(controller(), "state"));
        assertEquals(new Byte((byte)2), waitFor(controller(), "retryState", new Byte((byte)2), 5000));
        tap(-7);
        assertEquals(new Byte((byte)1), waitFor(canvas, "screen", new Byte((byte)1), 2000));
    }

    @Test
    public void e_mainMenuItemsOpenTheirScreensAndBackReturns() throws Exception {
        // continue (the contract list), buy chapters, videos: each is one row further down
        for (int item = 1; item <= 3; item++) {
            for (int i = 0; i < item; i++) {
                tap(-2);
            }
            tap(-5);
            Byte screen = new Byte((byte)(5 + item));
            assertEquals(screen, waitFor(canvas, "screen", screen, 2000));
            tap(-7);
            assertEquals(new Byte((byte)1), waitFor(canvas, "screen", new Byte((byte)1), 2000));
        }
    }
    @Test
    public void f_pauseMenuOpensSettingsAndHelpAndResumes() throws Exception {
        // a new game again, through chapter 1's text and the loading
        Object controller = controller();
        // -5 on the first row starts a new game.
        tap(-5);
        assertEquals(new Byte((byte)7), waitFor(controller, "state", new Byte((byte)7), 5000));
        tap(-6);
        assertEquals(new Byte((byte)2), waitFor(controller, "loadingPhase", new Byte((byte)2), 20000));
        tap(-5);
        assertEquals(GAME, waitFor(controller, "state", GAME, 20000));
        // During play the left soft key opens the pause menu (state 4).
        tap(-6);
        assertEquals(new Byte((byte)4), waitFor(controller, "state", new Byte((byte)4), 2000));
        // Three rows down and then open gives the settings screen (3).
        for (int i = 0; i < 3; i++) {
            tap(-2);
        }
        tap(-6);
        assertEquals(new Byte((byte)3), waitFor(canvas, "screen", new Byte((byte)3), 2000));
        Object saveData = canvas.getClass().getClassLoader().loadClass("SaveData").getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
        Object vibration = field(saveData, "vibrationOn");
        // The first setting toggles vibration. Its value is read beforehand, so the test passes
        // from either starting value.
        tap(-5);
        assertEquals(Boolean.valueOf(!((Boolean)vibration).booleanValue()), waitFor(saveData, "vibrationOn", Boolean.valueOf(!((Boolean)vibration).booleanValue()), 2000));
        tap(-7);
        // BACK returns the canvas to the game screen while the controller stays paused.
        assertEquals(GAME, waitFor(canvas, "screen", GAME, 2000));
        // One row further down is help (screen 4).
        tap(-2);
        tap(-6);
        assertEquals(new Byte((byte)4), waitFor(canvas, "screen", new Byte((byte)4), 2000));
        tap(-7);
        assertEquals(GAME, waitFor(canvas, "screen", GAME, 2000));
        assertEquals(new Byte((byte)4), field(controller, "state"));
        // Four rows up reach the first row, and the left soft key then resumes.
        for (int i = 0; i < 4; i++) {
            tap(-1);
        }
        tap(-6);
        assertEquals(GAME, waitFor(controller, "state", GAME, 2000));
    }

    @Test
    public void g_shopSellsForMilkAndRefusesWithoutEnough() throws Exception {
        Object controller = controller();
        Object player = field(controller, "player");
        // With 25 milk and HP one below the cap, the 20-milk HP offer has room to act.
        call(player, "setCoins", 25);
        short max = ((Short)call(player, "getMaxValue")).shortValue();
        call(player, "setValue", max - 1);
        tap(-7);
        assertEquals(new Byte((byte)5), waitFor(controller, "state", new Byte((byte)5), 2000));
        Object shop = canvas.getClass().getClassLoader().loadClass("StageShopScreen").getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
        // the panel slides in, then takes keys
        assertEquals(new Byte((byte)1), waitFor(field(shop, "panelMover"), "direction", new Byte((byte)1), 3000));
        // its view stays on the screen, though the camera is 64 px down the map
        Object overlay = field(controller, "overlayView");
        assertEquals(new Integer(0), call(overlay, "getX"));
        assertEquals(new Integer(0), call(overlay, "getY"));
        // the first offer, HP for 20 milk: asked, then paid
        tap(-6);
        assertEquals(new Byte((byte)4), waitFor(shop, "menuPhase", new Byte((byte)4), 2000));
        tap(-6);
        assertEquals(new Byte((byte)2), waitFor(shop, "menuPhase", new Byte((byte)2), 2000));
        // 25 - 20 = 5 milk is left, and HP is back at the cap.
        assertEquals(new Integer(5), call(player, "getCoins"));
        assertEquals(new Short(max), call(player, "getValue"));
        tap(-6);
        // 5 milk is too little: the message, and nothing is paid
        call(player, "setValue", max - 1);
        tap(-6);
        assertEquals(new Byte((byte)3), waitFor(shop, "menuPhase", new Byte((byte)3), 2000));
        assertEquals(new Integer(5), call(player, "getCoins"));
        tap(-6);
        // with milk enough, each further row gives what it names: skill 1 points, skill 2 points,
        // the friend buff (action mode 2) and the strength buff (action mode 1)
        call(player, "setCoins", 200);
        // The expected values are read before buying: one more point in each skill, then the two
        // action modes.
        Object[] gives = {new Short((short)(((Short)call(player, "getStat", 0)).shortValue() + 1)),
            new Short((short)(((Short)call(player, "getStat", 1)).shortValue() + 1)), new Byte((byte)2), new Byte((byte)1)};
        // Each row takes one step down, choose, confirm, and then closing the result.
        for (int row = 1; row <= 4; row++) {
            tap(-2);
            tap(-6);
            tap(-6);
            assertEquals(new Byte((byte)2), waitFor(shop, "menuPhase", new Byte((byte)2), 2000));
            // Rows 1 and 2 check skill points, and rows 3 and 4 check the action mode.
            assertEquals("row " + row, gives[row - 1], row < 3 ? call(player, "getStat", row - 1) : call(player, "getActionMode"));
            tap(-6);
        }
        // 200 - 30 - 30 - 50 - 50 = 40.
        assertEquals(new Integer(200 - 30 - 30 - 50 - 50), call(player, "getCoins"));
        tap(-7);
        assertEquals(GAME, waitFor(controller, "state", GAME, 3000));
    }

    @Test
    public void h_thePictureScreenEndsInTheMainMenu() throws Exception {
        // screen 5, as a cutscene step sets it: the picture rises, then a key goes to the main menu
        Method setScreen = canvas.getClass().getMethod("setScreen", new Class[] {byte.class});
        // The call goes through held, so the screen change can't land in the middle of a frame.
        held(setScreen, canvas, new Object[] {new Byte((byte)5)});
        // This gives 3.5 s for the picture to finish rising before the key.
        Thread.sleep(3500);
        tap(-5);
        assertEquals(new Byte((byte)1), waitFor(canvas, "screen", new Byte((byte)1), 2000));
    }

}
