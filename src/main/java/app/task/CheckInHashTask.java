/*
 * Looks up the check-in admin application for an admin group and resolves the user's and the
 * group's external ids. It then builds a timed URL for the check-in item's registration and
 * dispatches it as a CheckOutRequest. runTask fills application, hash and success, which
 * postResult reads, so the request only carries data once runTask has finished.
 */
package app.task;

import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException;

import app.core.DebugLog;
import app.core.SignedUrlBuilder;
import app.items.ContactDao;
import app.request.CheckOutRequest;

public class CheckInHashTask extends BaseTask {
    private RApplication application;
    private CheckInItem checkInItem;
    String hash = null;
    private boolean useCache = false;
    private Long adminGroupId;
    private Long userId;
    private String registrationKey;
    private static String TAG = DebugLog.tagFor(CheckInHashTask.class);

    public CheckInHashTask(String taskName,  CheckInItem  checkInItem, Long adminGroupId, Long userId, String registrationKey){
        super(taskName);
        this.adminGroupId = adminGroupId;
        this.userId = userId;
        this.registrationKey = registrationKey;
        this.checkInItem = checkInItem;
    }

    @Override
    public void postResult() {
        // With no dispatcher attached, the result is dropped without being sent.
        if (dispatcher != null) {
            CheckOutRequest result = new CheckOutRequest(receiver, getTaskName(),
                    hash,
                    application,
                    checkInItem,
                    useCache,
                    success);
            dispatcher.dispatch(result);
        }
    }

    @Override
    protected void runTask() {
        success = false;

        AppDatabase database = AppDatabase.shared();
        // application is loaded here rather than in the constructor, so it stays null in the
        // request if runTask never ran.
        application = database.applicationModel().loadCheckInAdminApplication(adminGroupId);
        ContactDao contactSession = new ContactDao();
        // The user id and the admin group id are both translated into external ids using the
        // loaded application's group.
        String userName = contactSession.getExtUserId(this.userId, application.getGroupId());

        String extAdminGroupId = database.groupModel().getExtGroupId(application.getGroupId());

        try {
            hash = SignedUrlBuilder.buildTimedUrl(
                    checkInItem.getRegistrationId(),
                    checkInItem.is_flex_shift(),
                    application,
                    userName,
                    extAdminGroupId,
                    userId,
                    registrationKey);
        } catch (HashRequestException e) {
            // A signing failure is logged and leaves hash null and success false.
            Log.w(TAG, String.valueOf(e.getMessage()));
            success = false;
            return;
        }
        success = true;
    }

}
