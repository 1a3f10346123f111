/*
 * Tags crash reports with the contact id, both as the user id string and as a numeric "contactId"
 * key. A null id changes neither.
 */
package app.core;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsUtils {

    public static void setCrashlyticsUser(Long contactId) {
        if(contactId != null) {
            FirebaseCrashlytics.getInstance().setUserId(contactId + "");
            FirebaseCrashlytics.getInstance().setCustomKey("contactId", contactId.longValue());
        }
    }
}
