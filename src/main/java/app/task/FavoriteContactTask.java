/*
 * Sets or clears a contact's favorite mark through the session's filter and rebuilds the complex
 * contact and attribute data when the change succeeds. It then dispatches the favorite value with
 * the outcome as a BooleanRequest.
 */
package app.task;

import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.ComplexHelper;

import app.core.AnalyticsTracker;
import app.helpers.FavoriteHelper;
import app.request.BooleanRequest;
import app.request.RequestType;

public class FavoriteContactTask extends FavoriteBaseTask {

    private static String TAG = "FavoriteContactTask";
    private boolean favorite;
    private Long contactId;
    public FavoriteContactTask(String taskName,
                               FavoriteHelper session, Long contactId) {
        super(taskName, session);
        this.contactId = contactId;
        // resultCode points at the add/remove-favorite string resource.
        this.resultCode = R.string.contact_activity_favorite_contact_add_remove;
    }

    @Override
    public void postResult() {
        dispatcher.dispatch( new BooleanRequest(receiver,getTaskName(), RequestType.FavoriteContact , success, favorite));
    }

    @Override
    protected void runTask() {
        // The desired state is read from the session when the task runs, not at construction, and
        // the same value is sent back in the request.
        favorite = session.contactFavorite;
        try {
            boolean result = session.filter.setFavorite(favorite, session.fragmentId, this.contactId);
            // The rebuild runs only after the filter reports a successful change.
            if(result){
                ComplexHelper.recreateComplexContacts();
                ComplexHelper.recreateComplexAttributes();
            }

            success = result;
        } catch (Exception e) {
            success = false;
            String message = e.getMessage();
            AnalyticsTracker.logError(TAG, message != null ? message : "set favorite task", e);
            Log.w(TAG, message != null ? message : "set favorite task");
        }
    }

}
