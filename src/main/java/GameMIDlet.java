import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas, shows it and starts its loop.
 */
public class GameMIDlet extends MIDlet {
    private MenuManager canvas;

    protected void startApp() {
        // startApp also runs again after a pause. The canvas and its loop are made only the first
        // time; later calls just show it again.
        if (this.canvas == null) {
            this.canvas = new MenuManager(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startLoop();
        } else {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
