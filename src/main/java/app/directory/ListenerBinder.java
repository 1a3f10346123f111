/*
 * Binder that passes sync events to registered SyncCallback listeners. Each dispatch method first
 * waits for at least one listener, polling once a second for up to five tries. It then calls every
 * listener in the order they were added. dispatchConnected also stores the result handler and
 * turns the global sync flag on before it waits.
 */
package app.directory;

import android.os.Binder;

import app.source.ServiceCallback;
import app.sync.callbacks.SyncCallback;

import java.util.ArrayList;
import java.util.List;

public class ListenerBinder extends Binder {
    /**
     * Dispatch follows registration order, and a listener added twice is called twice.
     */
    private final List<SyncCallback> listeners = new ArrayList<SyncCallback>();

    private ServiceCallback resultHandler = null;

    /** A listener added here hears every later dispatch. */
    public void addListener(SyncCallback listener) {
        listeners.add(listener);
    }

    public void dispatchConnected(ServiceCallback resultHandler) {
        this.resultHandler = resultHandler;
        SyncFlags.setSyncEnabled(true);
        // Wait up to five seconds for listeners to register
        int tries = 0;
        // The loop makes at most five one-second sleeps, so a caller can block for about five
        // seconds. If no listener arrives in that time, the loop below calls nothing. An interrupt
        // only cuts one sleep short and still counts as a try.
        do {
            if (listeners != null && listeners.size() != 0) break;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            tries++;
        } while (tries < 5);

        for (SyncCallback listener: listeners) {
            listener.onItems(resultHandler);
        }
    }

    public void dispatchProgress(int totalItems) {
        int tries = 0;
        do {
            if (listeners != null && listeners.size() != 0) break;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            tries++;
        } while (tries < 5);

        for (SyncCallback listener: listeners) {
            listener.onCount(totalItems);
        }
    }

    public void dispatchComplete() {
        int tries = 0;
        do {
            if (listeners != null && listeners.size() != 0) break;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            tries++;
        } while (tries < 5);

        for (SyncCallback listener: listeners) {
            listener.onFinished();
        }
    }
}
