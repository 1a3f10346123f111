/*
 * Stores the favorite attribute choices through the session's filter and dispatches the attribute
 * id with the outcome as a StringRequest.
 */
package app.task;

import android.util.Log;

import app.core.AnalyticsTracker;
import app.helpers.FavoriteHelper;
import app.request.RequestType;
import app.request.StringRequest;

public class FavoriteAttributeTask extends FavoriteBaseTask {

    private static String TAG = "FragFavoriteAttributeTask";
    private String attributeId;

    public FavoriteAttributeTask(String taskName, String attributeId,
                                 FavoriteHelper session) {
        super(taskName, session);
        this.attributeId = attributeId;
    }
    @Override
    public void postResult() {
        dispatcher.dispatch(new StringRequest(receiver,getTaskName(), RequestType.FavoriteAttribute , success, attributeId));
    }
    @Override
    protected void runTask() {
        try {
            // The favorite id comes from static state on FavoriteHelper, while the email, SMS and
            // phone defaults come from this task's session; the filter's return value becomes the
            // result.
            boolean currentStatus = session.filter.setFavoriteAttributes(FavoriteHelper.currentFavoriteId, session.defaultEmailAttrId, session.defaultSmsAttrId, session.defaultPhoneAttrId);
            success = currentStatus;
        } catch (Exception e) {
            success = false;
            String message = e.getMessage();
            AnalyticsTracker.logError(TAG, message != null ? message : "set favorite task", e);
            Log.w(TAG, message != null ? message : "set favorite task");
        }
    }
}
