/*
 * Stores each batch of contacts it is handed into the app database under one fixed owner contact
 * id. It keeps a running total of the contacts written and reports that total as its flush
 * threshold.
 */
package app.directory;

import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;

import java.util.List;

import api.ContactBatchListener;
import app.core.CrashReporter;

public class ContactIncSynchronizer extends ContactBatchListener {

    private long ownerContactId;
    private Long myContactId;
    private int syncedCount = 0;

    /**
     * A null myContactId is sent to the crash reporter, but the object is still built and keeps
     * the null.
     */
    public ContactIncSynchronizer(long ownerContactId, Long myContactId) {
        this.ownerContactId = ownerContactId;
        this.myContactId = myContactId;
        if(myContactId == null){
            CrashReporter.recordThrowableWithInfo(new Exception("ContactIncSynchronizer with myContactId == null"), "ContactIncSynchronizer with myContactId == null");
        }
    }


    @Override
    public int getFlushThreshold() {
        // Grows by the size of each non-empty batch, so batches of 50 and 20 give 70.
        return syncedCount;
    }

    @Override
    public void onBatchReady(List<ContactAndProps> batch) {
        if (batch == null) return;
        Log.v("ContactIncSynchronizer", "Synchronizing a parcel of "+ batch.size() +" contacts. ");
        // An empty batch is only logged: nothing is counted and nothing is written.
        if (batch.size() > 0) {
            syncedCount = syncedCount + batch.size();
            AppDatabase.shared().contactModel().insertContactsAndProps(ownerContactId, batch, myContactId);

        }
        Log.v("ContactIncSynchronizer", "Synchronizing a parcel of "+ batch.size() +" contacts completed. ");
    }
}
