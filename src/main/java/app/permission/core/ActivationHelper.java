package app.permission.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;

import app.core.AnalyticsTracker;

/**
 * The app's build-time settings (meta-data of the application in the manifest) and the services
 * started around activation and logon.
 */
public class ActivationHelper {

    /**
     * @return the application's meta-data value under key, or null when it has none
     * @throws CheetahException when the application's own package cannot be read
     */
    public static String getConfigValue(Context context, String key) throws CheetahException {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || metaData.get(key) == null) {
                return null;
            }
            return String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            throw new CheetahException("Cannot read the application's settings", e);
        }
    }

    public static String getFlurryApiKey() {
        try {
            return getConfigValue(DCApplication.getInstance(), "flurry_api_key");
        } catch (CheetahException e) {
            return null;
        }
    }

    /** Before activation with a code: the analytics session starts, so activation is reported. */
    public static void prepare(Activity activity) throws CheetahException {
        startAnalytics(activity);
    }

    /** Before logon with stored credentials. */
    public static void start(Activity activity) throws CheetahException {
        startAnalytics(activity);
    }

    private static void startAnalytics(Activity activity) throws CheetahException {
        if (getConfigValue(activity, "flurry_api_key") != null) {
            AnalyticsTracker.init(activity.getApplicationContext());
        }
    }
}
