package app.input;

/**
 * Key masks, one bit a key. Masks can be OR-ed, and a query matches when any bit of the mask is
 * down. The bits start above 300 so that they never equal the touch zone ids 100, 200 and 300.
 */
public final class Keys
{
    /**
     * Bits 10 to 21. Each bit index must stay below 64, the size of InputHandler's pressTimes.
     */
    public static final long UP = 1L << 10;
    public static final long DOWN = 1L << 11;
    public static final long LEFT = 1L << 12;
    public static final long RIGHT = 1L << 13;
    /** The FIRE game action (the centre of the joystick). */
    public static final long FIRE = 1L << 14;
    /** The 5 key. */
    public static final long CENTER = 1L << 15;
    /** The 1 key: jump to the left. */
    public static final long UP_LEFT = 1L << 16;
    /** The 3 key: jump to the right. */
    public static final long UP_RIGHT = 1L << 17;
    /** The * key. */
    public static final long SKILL = 1L << 18;
    /** The # key. */
    public static final long WEAPON = 1L << 19;
    /** The left soft key. */
    public static final long OK = 1L << 20;
    /** The right soft key. */
    public static final long BACK = 1L << 21;

    /**
     * The aliases share bits: CONFIRM, ACTION and PAUSE all match the left soft key, and CANCEL
     * and MENU match the right one.
     */
    public static final long LEFT_KEY = LEFT;
    public static final long RIGHT_KEY = RIGHT;
    public static final long CONFIRM = OK;
    public static final long ACTION = OK;
    public static final long PAUSE = OK;
    public static final long CANCEL = BACK;
    public static final long MENU = BACK;

    private Keys()
    {
    }
}
