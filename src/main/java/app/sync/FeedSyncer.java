/*
 * Supplies the feed-specific parts of a sync whose flow lives in the parent class: which
 * applications to sync, extra request parameters and the list mode it reports. doFeedSync starts
 * that sync with the stored extras and absorbs any exception.
 */
package app.sync;

import android.content.Context;
import android.os.Bundle;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.orhanobut.logger.Logger;

import app.core.DebugLog;
import app.directory2.AppListManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedSyncer extends AppSubItemSyncer {
    private static String TAG = DebugLog.tagFor(FeedSyncer.class);

    @Override
    public AppListManager.ListMode getSyncType() {
        return AppListManager.ListMode.Feed;
    }

    public FeedSyncer(Context context, Bundle extras) {
        super(context, extras);
    }

    @Override
    protected List<RApplication> loadApplications(long[] includeAppIds) {
        List<RApplication> data;
        // A null array, or one whose first id is -1, means all feed applications; an empty array
        // goes to the by-id query.
        if (includeAppIds == null || (includeAppIds.length > 0 && includeAppIds[0] == -1)) {
            data = AppDatabase.shared().applicationModel().loadFeedApplications();
        } else {
            data = AppDatabase.shared().applicationModel().loadFeedApplicationsByIds(includeAppIds);
        }
        Logger.d("Found %d Feed applications", data.size());
        return data;
    }

    @Override
    protected Map<String, String> buildRequestParams(Bundle extras) {
        // Only blockUserId is passed on; without it the method returns null rather than an empty
        // map.
        String blockUserId = extras.getString("blockUserId");
        if (blockUserId != null) {
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("blockUserId", blockUserId);
            return requestParams;
        } else {
            return null;
        }
    }

    /**
     * Returns true even when runSync throws; the exception is only logged.
     */
    public boolean doFeedSync() {

        try {

            Logger.d("doFeedSync()");
            runSync(getExtras());

        } catch (Exception ee) {
            Logger.e(ee, "in doFeedSync()");
        }
        return true;
    }
}
