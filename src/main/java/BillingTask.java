/**
 * The phone's billing service behind MenuManager.callback: the shop's chapter purchases (ids 4-7),
 * the checkpoint contract (8) and the retry (12) ask it with (id, arg) and wait in their
 * "请等待……" dialogs. The request runs on its own thread, because sending takes a while; the
 * canvas calls update() each frame, which hands the answer to the waiting dialog on the loop
 * thread.
 */
public class BillingTask extends BaseTask {
    private int requestId;
    private int requestArg;
    private boolean answered;
    private boolean paid;

    public BillingTask() {
        // Sending runs behind the game loop.
        this.priority = Thread.MIN_PRIORITY;
    }

    /**
     * The id and arg are stored before the thread starts, so run sends them; a call made before
     * the last answer arrives replaces the id that update and isPaid compare against.
     */
    public void onSelect(final int id, final int arg) {
        this.requestId = id;
        this.requestArg = arg;
        final Thread thread = new Thread(this);
        thread.setPriority(this.getPriority());
        thread.start();
    }

    public void run() {
        final boolean answer = SmsBilling.request(this.requestId, this.requestArg);
        // paid is written under the same lock as answered, so update never sees an answer without
        // its matching paid value.
        synchronized (this) {
            this.paid = answer;
            this.answered = true;
        }
    }

    /** Whether the last answered request, with this id, was paid. */
    public synchronized boolean isPaid(final int id) {
        return this.paid && this.requestId == id;
    }

    public void update() {
        synchronized (this) {
            if (!this.answered) {
                return;
            }
            // Cleared inside the lock so each answer is handed on once; the dispatch itself runs
            // outside the lock.
            this.answered = false;
        }
        switch (this.requestId) {
            case 8:
                GameController.getInstance().onContractAnswer(this.isPaid(8));
                break;
            case 12:
                GameController.getInstance().onRetryAnswer(this.isPaid(12));
                break;
            default:
                StageShopScreen.getInstance().onPurchaseAnswer(this.requestId);
                break;
        }
    }
}
