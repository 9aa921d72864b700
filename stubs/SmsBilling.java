/**
 * Stand-in for the phone's SMS billing service, a service of the phone and its operator that no
 * package here serves. It answers every request "not paid". Only a test's own call to
 * answerPaidForTest makes it answer "paid"; nothing in the game calls that.
 */
public final class SmsBilling {
    /** A request takes about as long as sending the SMS would. */
    private static final long SEND_MILLIS = 1500;
    private static boolean paid;

    private SmsBilling() {
    }

    /** Tests only: the answer to every later request. */
    public static void answerPaidForTest(final boolean paid) {
        SmsBilling.paid = paid;
    }

    /** Asks to pay for request id with the given argument; blocks while it is sent. */
    public static boolean request(final int id, final int arg) {
        try {
            Thread.sleep(SEND_MILLIS);
        } catch (final InterruptedException ex) {
            // answer at once
        }
        return paid;
    }
}
