package app.watch;

/**
 * A monitor that is signalled when no task is pending any more; threads waiting on it wake up.
 */
public class IdleWatcher {

    public synchronized void notifyIdle() {
        notifyAll();
    }
}
