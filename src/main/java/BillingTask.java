/**
 * The phone's billing service behind MenuManager.callback: the shop's chapter purchases (ids 4-7),
 * the checkpoint contract (8) and the retry (12) ask it with (id, arg) and wait in their
 * "请等待……" dialogs. It is not connected yet, so a request gets no answer and the dialog keeps
 * waiting.
 */
public class BillingTask {
    public void onSelect(int id, int arg) {
    }
}
