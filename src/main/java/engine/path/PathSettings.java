package engine.path;

/**
 * The path value read from the config stream (its third field). Nothing in the game reads it
 * back; PathShape takes its step from setStep on each shape.
 */
public final class PathSettings
{
    /** Fixed point, as app.game.FixedMath parses it. */
    private static long step;

    /**
     * Never instantiated; the value lives only in the static field.
     */
    private PathSettings()
    {
    }

    public static void setStep(final long step)
    {
        PathSettings.step = step;
    }
}
