package app.stats;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;

import app.source.LocalDataSource;

/**
 * The statistics of one sync run: when it started and stopped and whether it succeeded. The row
 * stored afterwards is {@link #getSyncData()}; the time of the previous run is read from the
 * stored rows.
 */
public class SyncStats implements LocalDataSource {

    private com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.SyncStats data =
            new com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.SyncStats();

    /**
     * The start stamp of the last stored run, or 0 when none was stored.
     */
    public long getLastSyncTime() {
        com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.SyncStats last =
                AppDatabase.shared().syncStatsModel().getLastSyncStats();
        return last == null ? 0 : last.getStartStamp();
    }

    /**
     * Starts a new run, counted as successful until setSuccess(false).
     */
    public void reset() {
        data = new com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.SyncStats();
        data.setSuccess(true);
    }

    public void start() {
        data.setStartStamp(System.currentTimeMillis());
    }

    public void stop() {
        data.setEndStamp(System.currentTimeMillis());
    }

    public void setSuccess(boolean success) {
        data.setSuccess(success);
    }

    public com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.SyncStats getSyncData() {
        return data;
    }

    /**
     * Milliseconds from start to stop.
     */
    public long getDuration() {
        return data.getEndStamp() - data.getStartStamp();
    }
}
