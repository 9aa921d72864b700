package app.input;

import javax.microedition.lcdui.Canvas;

/**
 * Latches key events from the event thread into per-frame state in poll(). A key pressed and
 * released between two polls still counts as pressed for one frame.
 */
public class InputHandler
{
    /**
     * Measured between the polls that see the two presses: presses polled at 1000 ms and 1250 ms
     * make a double tap.
     */
    private static final int DOUBLE_TAP_MILLIS = 300;

    private final Canvas canvas;
    private final KeyMap keyMap;
    /**
     * down holds the keys physically down, latched the presses since the last poll, and unrepeated
     * the keys kept from repeating until pressed again.
     */
    private long down;
    private long latched;
    private long pressed;
    private long held;
    private long doubleTapped;
    private long unrepeated;
    private boolean anyLatched;
    private boolean anyPressed;
    private short repeatDelay;
    /**
     * One press time for each of the 64 bits of a mask. They start at 0, so a first press is never
     * a double tap.
     */
    private final long[] pressTimes = new long[64];

    public InputHandler(final Canvas canvas, final KeyMap keyMap)
    {
        this.canvas = canvas;
        this.keyMap = keyMap;
    }

    private long toMask(final int keyCode)
    {
        // The mapped soft and select keys are checked first, so they win over a number key or game
        // action that has the same code.
        if (keyCode == this.keyMap.leftSoftKey)
        {
            return Keys.OK;
        }
        if (keyCode == this.keyMap.rightSoftKey)
        {
            return Keys.BACK;
        }
        if (keyCode == this.keyMap.selectKey)
        {
            return Keys.FIRE;
        }
        switch (keyCode)
        {
            case Canvas.KEY_NUM1: return Keys.UP_LEFT;
            case Canvas.KEY_NUM2: return Keys.UP;
            case Canvas.KEY_NUM3: return Keys.UP_RIGHT;
            case Canvas.KEY_NUM4: return Keys.LEFT;
            case Canvas.KEY_NUM5: return Keys.CENTER;
            case Canvas.KEY_NUM6: return Keys.RIGHT;
            case Canvas.KEY_NUM8: return Keys.DOWN;
            case Canvas.KEY_STAR: return Keys.SKILL;
            case Canvas.KEY_POUND: return Keys.WEAPON;
        }
        int action = 0;
        try
        {
            action = this.canvas.getGameAction(keyCode);
        }
        catch (IllegalArgumentException ex)
        {
            // not a key code of this device
        }
        switch (action)
        {
            case Canvas.UP: return Keys.UP;
            case Canvas.DOWN: return Keys.DOWN;
            case Canvas.LEFT: return Keys.LEFT;
            case Canvas.RIGHT: return Keys.RIGHT;
            case Canvas.FIRE: return Keys.FIRE;
        }
        // A key with no mask still sets anyLatched in keyPress, so anyKeyPressed() sees it.
        return 0;
    }

    public synchronized void keyPress(final int keyCode)
    {
        final long mask = this.toMask(keyCode);
        this.down |= mask;
        this.latched |= mask;
        // A fresh press lets a key repeat again after release() stopped it.
        this.unrepeated &= ~mask;
        this.anyLatched = true;
    }

    public synchronized void keyRelease(final int keyCode)
    {
        // latched is not cleared, so a key pressed and released within one frame still registers.
        this.down &= ~this.toMask(keyCode);
        // MicroEmulator's window reports the release of '#' and '*' (Shift+3, Shift+8) as '3' and '8'.
        if (keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM8)
        {
            this.down &= ~this.toMask(keyCode == Canvas.KEY_NUM3 ? Canvas.KEY_POUND : Canvas.KEY_STAR);
        }
    }

    /**
     * A repeat of '#' or '*' while it is up is a press: MicroEmulator's window, which still holds
     * the key from the last press, reports the next press so.
     */
    public synchronized void keyRepeat(final int keyCode)
    {
        // Only '#' and '*' are treated this way; repeats of other keys are ignored.
        final long mask = this.toMask(keyCode) & (Keys.WEAPON | Keys.SKILL);
        if (mask != 0 && (this.down & mask) == 0)
        {
            this.keyPress(keyCode);
        }
    }

    /** Called once a frame, before the frame reads any key. */
    public synchronized void poll()
    {
        final long now = System.currentTimeMillis();
        // Events arriving during poll wait on the lock and land in the next frame.
        final long newKeys = this.latched;
        this.pressed = newKeys;
        this.doubleTapped = 0;
        for (int bit = 0; bit < 64; bit++)
        {
            final long mask = 1L << bit;
            if ((newKeys & mask) != 0)
            {
                if (now - this.pressTimes[bit] < DOUBLE_TAP_MILLIS)
                {
                    this.doubleTapped |= mask;
                }
                this.pressTimes[bit] = now;
            }
            else if (this.repeatDelay > 0 && (this.held & this.down & ~this.unrepeated & mask) != 0
                    && now - this.pressTimes[bit] >= this.repeatDelay)
            {
                // a held key presses again each repeat delay
                this.pressed |= mask;
                this.pressTimes[bit] = now;
            }
        }
        // Including latched keeps a key tapped within one frame held for that frame.
        this.held = this.down | this.latched;
        this.latched = 0;
        this.anyPressed = this.anyLatched;
        this.anyLatched = false;
    }

    /**
     * These read the state set by the last poll() and change only at the next one.
     */
    public boolean isPressed(final long mask)
    {
        return (this.pressed & mask) != 0;
    }

    public boolean isHeld(final long mask)
    {
        return (this.held & mask) != 0;
    }

    public boolean isDoubleTapped(final long mask)
    {
        return (this.doubleTapped & mask) != 0;
    }

    public boolean anyKeyPressed()
    {
        return this.anyPressed;
    }

    /**
     * Forgets the current press of these keys: a key still down stays held, but neither presses
     * nor repeats until it is pressed again.
     */
    public synchronized void release(final long mask)
    {
        // Clears pressed too, so isPressed turns false within the same frame.
        this.pressed &= ~mask;
        this.latched &= ~mask;
        this.unrepeated |= mask;
    }

    public synchronized void reset()
    {
        // -1L has every bit set, so this releases all keys.
        this.release(-1L);
        this.held = 0;
        this.down = 0;
        this.anyPressed = false;
        this.anyLatched = false;
    }

    /**
     * 0 or a negative value turns key repeat off.
     */
    public void setRepeatDelay(final short repeatDelay)
    {
        this.repeatDelay = repeatDelay;
    }
}
