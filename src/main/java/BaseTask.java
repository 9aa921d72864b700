/**
 * Runnable task base holding a byte priority, returned widened to int.
 */
public abstract class BaseTask implements Runnable {
    protected byte priority;

    public int getPriority() {
        return this.priority;
    }
}
