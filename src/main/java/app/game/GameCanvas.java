/*
 * Sets up a fixed 240 by 320 screen, three system fonts and the static key and pointer handlers,
 * then runs a fixed-rate frame loop on its own thread. startLoop starts the thread. Each run pass
 * calls update, then repaint and serviceRepaints, and paint polls input before handing the
 * Graphics to the subclass's render. The screen sizes, fonts and handlers are statics, so every
 * part of the game reads the same values.
 */
package app.game;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.input.InputHandler;
import app.input.KeyMap;
import app.input.PointerHandler;

public abstract class GameCanvas extends FullCanvas implements Runnable
{
    public static int screenWidth;
    public static int screenHeight;
    public static int halfScreenWidth;
    public static int halfScreenHeight;
    public static byte cjkCharWidth;
    public static byte fontHeight;
    public static Font smallFont;
    public static Font defaultFont;
    public static Font largeFont;
    private static Font currentFont;
    public static InputHandler controller;
    public static PointerHandler pointerHandler;
    protected volatile Thread thread;
    protected long elapsedMillis;
    public static int frameDelay = 100;
    /**
     * Computed once from the starting frameDelay: 1000 / 100 + 1 = 11. Changing frameDelay later
     * does not update it.
     */
    public static final byte frameDelayUnit = (byte)(1000 / frameDelay + 1);

    /**
     * The screen size is set to 240 by 320 here, not read from the canvas. The half sizes use a
     * right shift, so 240 >> 1 = 120 and 320 >> 1 = 160.
     */
    public GameCanvas()
    {
        GameCanvas.screenWidth = 240;
        GameCanvas.screenHeight = 320;
        GameCanvas.halfScreenWidth = GameCanvas.screenWidth >> 1;
        GameCanvas.halfScreenHeight = GameCanvas.screenHeight >> 1;
        GameCanvas.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameCanvas.defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        GameCanvas.largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.initController();
        this.initPointerHandler();
    }

    private void initController()
    {
        final KeyMap tKeyMap = new KeyMap(-6, -7, 0);
        GameCanvas.controller = new InputHandler(this, tKeyMap);
    }

    private void initPointerHandler()
    {
        GameCanvas.pointerHandler = new PointerHandler();
    }

    public static void setFont(final Font currentFont)
    {
        GameCanvas.currentFont = currentFont;
        GameCanvas.cjkCharWidth = (byte)GameCanvas.currentFont.charWidth('\u8def');
        GameCanvas.fontHeight = (byte)GameCanvas.currentFont.getHeight();
    }

    public static Font getFont()
    {
        return GameCanvas.currentFont;
    }

    public void startLoop()
    {
        // Storing a new thread makes any loop already running see that it is no longer the current
        // thread, so it exits after its current frame and only the newest thread keeps ticking.
        this.thread = null;
        (this.thread = new Thread(this)).start();
    }

    public void run()
    {
        Thread currentThread;
        for (currentThread = Thread.currentThread(); currentThread == this.thread; currentThread = Thread.currentThread())
        {
            try
            {
                final long currentTimeMillis = System.currentTimeMillis();
                this.update();
                if (this.isShown())
                {
                    this.repaint();
                    this.serviceRepaints();
                }
                this.elapsedMillis = System.currentTimeMillis() - currentTimeMillis;
                // With frameDelay 100 and a frame that takes 30 ms, the wait lasts 70 ms. A frame
                // that takes 100 ms or more skips the wait and only yields.
                if (this.elapsedMillis < GameCanvas.frameDelay)
                {
                    // wait needs the canvas monitor, and a notify on this canvas would end the
                    // pause early.
                    synchronized (this)
                    {
                        this.wait(GameCanvas.frameDelay - this.elapsedMillis);
                    }
                    continue;
                }
                Thread.yield();
            }
            catch (Exception ex)
            {
                // Exceptions are handled once per frame, so one failing frame does not end the
                // loop.
                this.handleException(ex);
            }
        }
    }
    
    protected void handleException(Exception theExp)
    {
        Utils.logException(theExp);
    }

    protected abstract void render(Graphics g);

    protected void paint(final Graphics graphics)
    {
        // Input is polled just before render, so render sees key and pointer state from the same
        // frame. This relies on controller already existing, which the constructor ensures.
        GameCanvas.controller.poll();
        if (this.hasPointerEvents())
        {
            GameCanvas.pointerHandler.poll();
        }
        this.render(graphics);
    }

    protected void keyPressed(final int keyCode)
    {
        if (GameCanvas.controller != null)
        {
            GameCanvas.controller.keyPress(keyCode);
        }
    }

    protected void keyRepeated(final int keyCode)
    {
        if (GameCanvas.controller != null)
        {
            GameCanvas.controller.keyRepeat(keyCode);
        }
    }

    protected void keyReleased(final int keyCode)
    {
        if (GameCanvas.controller != null)
        {
            GameCanvas.controller.keyRelease(keyCode);
        }
    }

    protected void pointerPressed(final int x, final int y)
    {
        if (GameCanvas.pointerHandler != null)
        {
            GameCanvas.pointerHandler.press(x, y);
        }
    }

    protected void pointerReleased(final int x, final int y)
    {
        if (GameCanvas.pointerHandler != null)
        {
            GameCanvas.pointerHandler.release(x, y);
        }
    }

    protected void update()
    {
    }
    
    public abstract void onTick();
    
    public abstract void onSetup();
    
}
