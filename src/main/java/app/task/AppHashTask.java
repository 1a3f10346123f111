/*
 * Resolves the user name for an application, builds a signed item URL for it, and dispatches the
 * outcome as an AppSubRequest. runTask must run before postResult, because postResult reads the
 * hash and success flag that runTask leaves in the fields. buildResult turns those two fields into
 * the request.
 */
package app.task;

import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException;

import app.core.SignedUrlBuilder;
import app.items.ContactDao;
import app.request.AppSubRequest;
import app.request.RequestType;

public class AppHashTask extends BaseTask {
    private RApplication application;
    private String dataKey;
    private AppSubItem subItem;
    private Long groupId;
    private String extra;
    /**
     * Holds the signed URL built by runTask and stays null until a build succeeds.
     */
    String hash = null;
    private boolean useCache = false;

    private static String TAG = "GetAppHashAsyncCallable";

    public AppHashTask(String taskName, RApplication application,
                       String dataKey,
                       Long groupId,
                       String extra){
        super(taskName);
        this.application = application;
        this.dataKey = dataKey;
        this.groupId =groupId;
        this.extra = extra;
        // No sub item is passed in, so the URL build and the request both receive a null subItem.
        this.subItem = null;
    }

    @Override
    public void postResult(){
        AppSubRequest result = buildResult();
        if(dispatcher!=null)
            dispatcher.dispatch(result);
    }

    @Override
    public RequestType getType(){
        return RequestType.WebGetHash;
    }

    @Override
    public void runTask() {
        success = false;
        ContactDao contactService = new ContactDao();
        String userName;
        // An application with its own uid uses it directly; otherwise the external user id is
        // looked up from the task's groupId and the application's group.
        if (application.getUid() == null)
            userName = contactService.getExtUserId( groupId, application.getGroupID());
        else
            userName = application.getUid();

        try {
            hash = SignedUrlBuilder.buildSignedItemUrl(subItem, application, userName, dataKey, groupId,extra);
        } catch (HashRequestException e) {
            Log.w(TAG, String.valueOf(e.getMessage()));
            success = false;
            return;
        }
        success = true;
    }

    public AppSubRequest  buildResult(){
        // Either condition alone produces the failure form: a null hash and a false flag.
        if(!success || hash==null){
            return new AppSubRequest(receiver, getTaskName(), null, application ,subItem, useCache, false);
        } else{
            AppSubRequest result = new AppSubRequest(receiver, getTaskName(), hash, application ,subItem, useCache, true);
            return result;
        }
    }
}
