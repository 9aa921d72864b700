import javax.microedition.lcdui.Display;

/**
 * Vibrates the phone through the display of the game's MIDlet.
 */
public class Vibrator {
    private static Vibrator instance;

    public static Vibrator getInstance() {
        if (instance == null) {
            instance = new Vibrator();
        }
        return instance;
    }

    /**
     * MenuManager's midlet must be set before this is called. A negative millis makes
     * Display.vibrate throw IllegalArgumentException.
     */
    public void vibrate(int millis) {
        Display.getDisplay(MenuManager.getInstance().midlet).vibrate(millis);
    }
}
