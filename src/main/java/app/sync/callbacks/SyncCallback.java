/*
 * Receives a count, a ServiceCallback for items, and a finish signal.
 */
package app.sync.callbacks;

import app.source.ServiceCallback;

public interface SyncCallback {

    void onCount(int count);

    void onItems(ServiceCallback serviceCallback);

    void onFinished();

}
