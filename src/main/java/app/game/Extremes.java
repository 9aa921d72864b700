package app.game;

/**
 * Largest and smallest value of an int array.
 */
public final class Extremes
{
    private Extremes()
    {
    }

    /** The array must not be empty. */
    public static int max(final int[] theValues)
    {
        // Starting from the first element makes arrays of only negative values work. An empty
        // array throws ArrayIndexOutOfBoundsException.
        int result = theValues[0];
        for (int i = 1; i < theValues.length; ++i)
        {
            if (theValues[i] > result)
            {
                result = theValues[i];
            }
        }
        return result;
    }

    /** The array must not be empty. */
    public static int min(final int[] theValues)
    {
        // Same as max: an empty array throws ArrayIndexOutOfBoundsException.
        int result = theValues[0];
        for (int i = 1; i < theValues.length; ++i)
        {
            if (theValues[i] < result)
            {
                result = theValues[i];
            }
        }
        return result;
    }
}
