/*
 * Base for queued background tasks. Each onHandleIntent resets success and errorMessage, reads the
 * "receiver" extra, runs the subclass's doWork and broadcasts a local result intent. If doWork
 * throws, the message is kept and a failure result goes out instead. The result carries the
 * session's broadcast action, the success flag, the subclass's task type, the class name and the
 * receiver, plus error_msg when one is set. From API 26, onCreate starts a foreground notification
 * under the subclass's notification id.
 */
package com.seltetor.cheetahdirectoryandroidlib.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;

import app.core.DebugLog;
import app.core.ServiceLauncher;
import app.request.RequestType;

public abstract class BaseDCIntentService extends IntentService {

    protected Context context;

    protected static final String TAG = DebugLog.tagFor(BaseDCIntentService.class);

    /**
     * Copied from each intent's "receiver" extra and echoed back in the result intent; it keeps
     * its earlier value when the intent is null.
     */
    protected String receiver;

    protected String errorMessage;

    /**
     * Reset to true, with errorMessage cleared, at the start of each queued intent.
     */
    protected boolean success = true;

    public BaseDCIntentService(String name) {
        super(name);
    }

    protected abstract RequestType getTaskType();

    protected abstract void doWork(Intent intent);

    protected abstract int getNotificationId();

    public Intent createResultIntent() {
        Intent resultIntent = new Intent();

        resultIntent.setAction(DCApplication.getSession().getBroadcastAction());
        resultIntent.putExtra("is_success", success);
        resultIntent.putExtra("task_type", getTaskType());
        resultIntent.putExtra("service_name", this.getServiceName());
        resultIntent.putExtra("receiver", receiver);
        if (errorMessage != null) {
            resultIntent.putExtra("error_msg", errorMessage);
        }
        return resultIntent;
    }

    protected String getServiceName() {
        return this.getClass().getName();
    }

    /**
     * success is forced to false before the intent is built, so the broadcast reports failure
     * along with any errorMessage the caller set.
     */
    protected void broadcastFailure(Exception ex) {
        this.success = false;
        Intent resultIntent = createResultIntent();
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    protected void broadcastResult() {
        Intent resultIntent = createResultIntent();
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= 26) {
            int notifyId = this.getNotificationId();
            String channelId = ServiceLauncher.serviceChannelName();
            Notification noti = new Notification.Builder(this, channelId)
                    .setContentTitle(DCApplication.getSession().getAppName())
                    .setContentText(null)
                    .setSmallIcon(DCApplication.getSession().getSmallIconRes())
                    .setTicker(DCApplication.getSession().getAppName())
                    .build();
            this.startForeground(notifyId, noti);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.context = getApplicationContext();
        this.success = true;
        this.errorMessage = null;
        if (intent != null) {
            receiver = intent.getStringExtra("receiver");
        }
        try {
            doWork(intent);
            // If broadcastResult itself throws, the catch sends a failure broadcast as well.
            broadcastResult();
        } catch (Exception e) {
            this.errorMessage = e.getMessage();
            broadcastFailure(e);
        }
    }
}
