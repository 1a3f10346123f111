/*
 * Runs one directory synchronization for the contact id and token in the bundle and reports
 * failures to the user. start creates fresh sync statistics, then handleRequest checks network,
 * maintenance state and a 15-minute throttle before calling performSync. performSync times the run
 * and marks the database busy around runSync. runSync drives the sync controller and turns the
 * outcome into a code: 0 success, 1 error, 2 no network. Nonzero codes end in a toast or a
 * notification.
 */
package app.sync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.core.AnalyticsTracker;
import app.core.AppUtils;
import app.core.CrashReporter;
import app.core.NotificationChannels;
import app.directory.ContactSyncClient;
import app.directory.SyncFlags;
import app.helpers.DataListCache;
import app.helpers.SyncStatsHelper;
import app.permission.core.DatabaseHolder;
import app.permission.core.PreferencesManager;
import app.stats.SyncStats;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.DirectoryEntryPoint;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncController;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;

public class SyncRunner {
    /**
     * Created anew by start and read by handleRequest for the last sync time, so start must run
     * before handleRequest.
     */
    private SyncStats syncState;

    private boolean syncing = false;
    private Context context;
    private Bundle bundle;
    private SyncHelper syncHelper;

    public SyncRunner(Context context, Bundle bundle, SyncHelper syncHelper){
        this.context = context;
        this.bundle = bundle;
        this.syncHelper = syncHelper;
    }


    /**
     * Returns 2 without a network, 0 when the controller finishes, and 1 when it throws; the
     * initial -1 is never returned.
     */
    private int runSync(Long myContactId, String token, boolean syncReload, boolean fullResync) {

        // Perform synchronization
        int ret = -1;
        if (!AppUtils.isNetworkAvailable()) {
            ret = 2;
            return ret;
        }

        SyncController syncController = new SyncController(myContactId, token, new ContactSyncClient(myContactId, token), syncState, DCApplication.getInstance().getApplicationContext(), syncReload, fullResync, syncHelper);

        try {
            SyncStatsHelper.startSync(syncState.getLastSyncTime());
            syncController.startSync();
            ret = 0;
            SyncFlags.setForegroundEnabled(true);
        } catch (Exception e) {
            syncState.setSuccess(false);
            SyncFlags.setForegroundEnabled(false);
            Log.e("DirectorySyncService", "Failed to run synchronization", e);

            ret = 1;

            // -6 is used for errors that carry no error code of their own
            int errorCode = (e instanceof CheetahException)?((CheetahException)e).getErrorCode():-6;
            // -116 is also the no-network code that handleRequest broadcasts, and it is kept out
            // of the crash reporter.
            if (errorCode != -116) {
                CrashReporter.logThrowableWithCode(e, "At doSync 196", errorCode);
            }

            // On failure the controller's last-sync state is reset with the error code and
            // listeners get a periodic-sync error broadcast.
            syncController.resetLastSync(errorCode);
            syncHelper.broadcastError(context, SyncHelper.SyncType.Periodic, errorCode);
            String error = e.getMessage();
            // -115 gets a fixed timeout message; other errors use the exception message, or a
            // fallback when that is null.
            if (errorCode == -115) {
                error = "API server timeout (server doesn't respond or request takes too long";
            } else if (error == null) {

                error = "unknown API request error";
            }
            AnalyticsTracker.logError("DirectorySyncService", error, e);



        }

        // Runs on both the success path and the handled-failure path, so the controller is told to
        // stop either way.
        syncController.cancelSync();
        return ret;
    }

    /**
     * The statistics are reset and started before the run and stopped in the finally, so the
     * duration is recorded even when the run throws, and the database running flag is cleared
     * either way.
     */
    private void performSync(Long myContactId, String token, boolean syncReload, boolean fullResync) {
        syncState.reset();
        syncState.start();
        int result;
        DatabaseHolder.setSyncRunning(true);
        try {
            result = runSync(myContactId, token, syncReload, fullResync);
        } finally {
            DatabaseHolder.setSyncRunning(false);
            syncState.stop();
        }


        // Failing to save statistics is only logged and does not stop the result report.
        try {
            SyncStatsHelper.saveSyncStats(syncState.getSyncData());
        } catch (Exception e) {
            Log.e("DirectorySyncService", "Failed to store synchronization data");
        }
        Log.v("DirectorySyncService", "Synchronization time: " + syncState.getDuration() + " ms");
        // Only failures are reported; success shows nothing.
        if (result != 0) {
            reportResult(result);
        }
    }


    /**
     * Runs the whole request synchronously on the caller's thread and always returns false.
     */
    public boolean start() {
        syncState = new SyncStats();
        handleRequest(bundle);
        return false;
    }

    protected Resources getResources() {
        return DCApplication.getInstance().getResources();
    }
    protected void handleRequest(Bundle extras) {
        try {
            PreferencesManager preferences = new PreferencesManager();
            // A null bundle becomes empty so every flag falls back to its default: false, and 0
            // for the contact id.
            if (extras == null) {
                extras = new Bundle();
            }
            boolean doNothing = extras.getBoolean("do-nothing", false);


            Long myContactId = extras.getLong("myContactId");
            final String token = extras.getString("token");
            boolean forceSync = extras.getBoolean("force-sync");
            boolean syncReload = extras.getBoolean("sync-reload");
            final boolean fullResync = extras.getBoolean("full-resync");
            final long lastSync = syncState.getLastSyncTime();

            // Returns before any flag is changed, though the finally still clears the initial-sync
            // flag.
            if (doNothing) {
                return;
            }
            if (!AppUtils.isNetworkAvailable()) {
                // no network connection
                syncHelper.broadcastError(context, SyncHelper.SyncType.Periodic, -116);
                return;
            }
            if (AppUtils.fetchMaintenanceInfo().maintenance) {
                // server is in maintenance mode
                syncHelper.broadcastError(context, SyncHelper.SyncType.Periodic, -117);
                return;
            }

            // These flags change only after the network and maintenance checks pass; the finally
            // clears the initial-sync flag again on every exit.
            SyncFlags.setInitialSyncDone(true);
            SyncFlags.setSyncEnabled(false);
            DataListCache.refresh();

            // 900000 ms is 15 minutes. The request is skipped only when no full-resync,
            // sync-reload or force-sync flag is set, a previous sync time exists, and that time
            // plus 15 minutes is after now. For example, with lastSync at 1,000,000, requests are
            // skipped until now passes 1,900,000.
            if (!fullResync && !syncReload && !forceSync && lastSync != 0 && lastSync + 900000L > System.currentTimeMillis()) {
                Log.i("DirectorySyncService", "Synchronization request ignored, sync up-to-date");
            } else {
                syncing = true;
                performSync(myContactId, token, syncReload, fullResync);
                syncing = false;
            }


        } finally {
            SyncFlags.setInitialSyncDone(false);
        }
    }
    protected void reportResult(int result) {
        // A result of 2, or a network lost by now, gives a connection toast; other codes give an
        // error notification.
        if (result == 2 || !AppUtils.isNetworkAvailable()) {
            showToast(getResources().getString(com.seltetor.cheetahdirectoryandroidlib.R.string.error_check_connection_toast));
        } else {
            showErrorNotification(result);

        }
    }
    protected void showErrorNotification(int errorType) {
        // Re-enables sync, which handleRequest turned off before the run.
        SyncFlags.setSyncEnabled(true);
        Resources res = getResources();
        PreferencesManager preferences = new PreferencesManager();
        Context context = DCApplication.getInstance();
        CharSequence title = res.getText(com.seltetor.cheetahdirectoryandroidlib.R.string.sync_service_error_notification_title);
        CharSequence txt;
        if (errorType == 2) {
            txt = res.getText(com.seltetor.cheetahdirectoryandroidlib.R.string.error_check_connection);
        } else  if (errorType == 3) {
            txt = preferences.getMaintenanceMsg();

        } else {
            txt = res.getText(com.seltetor.cheetahdirectoryandroidlib.R.string.sync_service_error_notification_msg);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannels.errorChannelNameCompat())
                .setSmallIcon(DCApplication.getInstance().getNotificationSmallIcon())
                .setColor(DCApplication.getInstance().getNotificationColor())
                .setContentTitle(title)
                .setContentText(txt)
                .setDefaults(6)
                .setAutoCancel(true);

        Intent resultIntent = new Intent(context, DirectoryEntryPoint.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The back stack holds the entry activity's declared parents, so Back from the opened
        // screen goes through them.
        stackBuilder.addParentStack(DirectoryEntryPoint.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent;
        // Android 12 and later require pending intents to declare mutability, so FLAG_IMMUTABLE is
        // added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(resultPendingIntent);
        // A fixed notification id of 1 means each new error replaces the one already shown.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //noinspection MissingPermission
        nm.notify(1, builder.build());
    }

    protected void showToast(final String text) {
        // Posting to the main looper lets this be called from a background thread, since a toast
        // must be shown from a looper thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(DCApplication.getInstance(), text, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
                toast.show();
            }
        });
    }


}
