import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode. The emulator loads the game's classes
 * through its own class loader, so the game's objects are read by reflection.
 */
public class StartTest {
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static Object waitFor(Object owner, String name, boolean present, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Object value = field(owner, name);
        while ((value != null) != present && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            value = field(owner, name);
        }
        return value;
    }

    @Test
    public void titleScreenComesUpFromItsImagesAndEnds() throws Exception {
        Headless.main(new String[] {"GameMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        while ((midlet == null || Display.getDisplay(midlet).getCurrent() == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        Object canvas = Display.getDisplay(midlet).getCurrent();
        Object title = waitFor(canvas, "titleScreen", true, 10000);
        assertNotNull("the title screen did not start", title);
        assertNotNull(field(title, "backgroundImage"));
        assertNotNull(field(title, "logoImage"));
        assertNull("the title animation did not end", waitFor(canvas, "titleScreen", false, 20000));
    }
}
