/*
 * Receives parsed contacts in batches; ContactParser2 flushes once its pending list grows past
 * getBatchSize, which is fixed at 2000.
 */
package api;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;

import java.util.List;

public abstract class ContactBatchListener {

    public abstract void onBatchReady(List<ContactAndProps> batch);

    private int batchSize = 2000;

    public int getBatchSize() {
        return batchSize;
    }

    public abstract int getFlushThreshold();
}
