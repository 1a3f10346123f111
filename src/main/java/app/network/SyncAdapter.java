package app.network;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.regex.Pattern;

import api.ApiRequests;
import app.core.DebugLog;
import app.permission.core.PreferencesManager;

public class SyncAdapter  extends AbstractThreadedSyncAdapter {
    private static final String TAG = DebugLog.tagFor(SyncAdapter.class);
    // Masks the account e-mail address for logging
    private static final Pattern EMAIL_MASK_PATTERN = Pattern.compile("(.).*?(.?)@");

    public final String serverUrl;
    public final String accessToken;
    public final String deviceId;
    private final Context context;
    public final String clientVersion;

    /*
    This constructor creates a SyncAdapter with the given context and autoInitialize flag.
    The context is used to initialize the superclass. The serverUrl is read from the DCApplication instance; the
    accessToken (as stored), deviceId and clientVersion from PreferencesManager and ApiRequests, which keep them.
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        // The fields are final and read once here, so later changes in DCApplication are not seen
        // by this instance.
        super(context, autoInitialize);
        this.context = context;
        accessToken = PreferencesManager.getApiToken();
        serverUrl = DCApplication.getInstance().getServerUrl();
        deviceId = ApiRequests.getDeviceId();
        clientVersion = ApiRequests.getAppVersionInfo();
    }

    /*
    This method is called when a sync needs to be performed.
    It creates a SyncHelper instance and performs the sync operation.
    It also logs information about the sync operation using the DebugLog class.
     */

    @Override
    public void onPerformSync(Account account, @NonNull Bundle extras, String str, ContentProviderClient provider, SyncResult syncResult) {
        // Both flags default to false when the extra is absent.
        boolean uploadOnly = extras.getBoolean("upload", false);
        boolean initialize = extras.getBoolean("initialize", false);
        // account.name must be non-null, or the matcher throws before the sync starts.
        String logMessage = EMAIL_MASK_PATTERN.matcher(account.name).replaceAll("$1...$2@");
        DebugLog.info(TAG, "Beginning sync for account "+ logMessage +", uploadOnly="+uploadOnly+" initialize="+initialize);
        try {
            SyncHelper helper = new SyncHelper(this.context);
            helper.performSync2(syncResult, account, extras, getContext());
        } catch (Throwable t) {
            Log.e(TAG, t.toString());
            t.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }
}
