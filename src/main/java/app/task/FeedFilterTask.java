/*
 * Loads the labels and secondary names of the given groups for the feed filter and puts a "View
 * All" entry at the front of each list. It dispatches them as a SplitListRequest, passing
 * includeAll through unchanged. Any exception while loading leaves success false.
 */
package app.task;

import android.util.Log;

import java.util.List;

import app.helpers.DirectoryFacade;
import app.request.RequestType;
import app.request.SplitListRequest;

public class FeedFilterTask extends BaseTask{

    private List<String> labels;
    private List<String> ids;
    private static String TAG = "GetFeedFilterDataFromDBAsyncCallable";
    private long[] groupIds;
    private boolean includeAll;

    public FeedFilterTask(String taskName,
                                                    long[] groupIds, boolean includeAll) {
        super(taskName);
        this.groupIds = groupIds;
        this.includeAll = includeAll;

    }

    @Override
    public void postResult() {
        SplitListRequest result =  new SplitListRequest(receiver,getTaskName(), RequestType.FeedFiltersQuery, success,  labels, ids, includeAll);
        dispatcher.dispatch(result);
    }

    @Override
    protected void runTask() {
        success = false;
        try {
            this.labels = DirectoryFacade.getLabelsByIds(groupIds);
            // Both lists get the entry at index 0 so they stay aligned, which requires the facade
            // to return lists that accept insertion.
            this.labels.add(0, "View All");
            this.ids = DirectoryFacade.getSecondaryNames(groupIds);
            this.ids.add(0, "View All");
        } catch (Exception e) {
            String message = e.getMessage();
            Log.w(TAG, String.valueOf(message));
            success = false;
            return;
        }
        success = true;
    }
}
