package app.input;

/**
 * The device key codes that Canvas game actions do not cover: the two soft keys and a select
 * key. 0 means the key is not mapped.
 */
public class KeyMap
{
    public final int leftSoftKey;
    public final int rightSoftKey;
    public final int selectKey;

    /**
     * InputHandler compares these codes with ==. A code equal to more than one field matches left,
     * then right, then select.
     */
    public KeyMap(final int leftSoftKey, final int rightSoftKey, final int selectKey)
    {
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.selectKey = selectKey;
    }
}
