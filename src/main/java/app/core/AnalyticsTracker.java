/*
 * Reports app usage events and errors to Flurry analytics through static methods. init starts the
 * Flurry session with the cached API key and any stored user id. It then marks the tracker
 * started, so later setUserId calls reach Flurry at once. Each EventType holds the label sent as
 * the event name, and the log methods pass that label, with optional parameters or error details,
 * to FlurryAgent.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import app.permission.core.ActivationHelper;

import com.flurry.android.FlurryAgent;

import java.util.Map;
import java.util.TreeMap;

public class AnalyticsTracker {
    /**
     * Its value when EventType is first loaded is built into every prefixed label; changing it
     * afterwards leaves those labels as they were.
     */
    public static String clickPrefix = "[app clicked] ";
    public enum EventType {

        FEED_ENTERED(clickPrefix + "Feed"),
        CALENDAR_ENTERED(clickPrefix + "Calendar"),
        CONTACTS_ENTERED(clickPrefix + "Contacts"),
        FAVORITES_ENTERED(clickPrefix + "Favorites"),
        GROUP_LISTING_ENTERED(clickPrefix + "GroupListing"),
        PROFILE_ENTERED(clickPrefix + "Profile"),
        WEB_APP_ENTERED(clickPrefix + "a Web App"),
        UPDATE_ATTRIBUTE("Update Profile Attribute"),
        APP_ENTERED("User Entered App"),
        REMOVE_ATTRIBUTE("Remove Profile Attribute"),
        ADD_ATTRIBUTE("Add Profile Attribute"),

        SELF_CHECK_IN(clickPrefix + "Checkin"),
        SELF_CHECK_IN_ADMIN(clickPrefix + "Checkin Admin"),
        QRCodeMC(clickPrefix + "Membership Card QR"),
        USE_SOCIAL_ATTR("Open Social Profile"),
        CALL("Phone Call"),
        SMS("Send SMS"),
        SEND_EMAIL("Send Email"),
        OPEN_CALENDAR("Open Calendar"),
        DOWNLOAD_CALENDAR_ITEMS("Download Calendar Items"),

        OPEN_FILES("Open Files"),
        DOWNLOAD_FILES("Download Files"),

        OPEN_HTML("Open html"),
        OPEN_FILE_APP("Open File app"),

        LOGIN_BY_EMAIL("Login by Email"),
        LOGIN_BY_EMAIL_FAILED("Login by Email failed"),

        LOGIN_BY_PHONE("Login by Phone"),
        LOGIN_BY_PHONE_FAILED("Login by Phone failed"),

        ACTIVATE("Activate"),
        ACTIVATION_COMPLETED("Activation Completed"),
        ACTIVATION_FAILED("Activation Failed"),
        EXIT("Exit action")
        ;

        /**
         * Sent as the event name, e.g. "[app clicked] Feed" for FEED_ENTERED.
         */
        String label;
        EventType(String label) {
            this.label = label;
        }
    }
    private static String ACTION_KEY = "ACTION";

    private static String apiKey;
    private static String userId;
    /**
     * Fetched on the first call and cached in the static field; later calls reuse it unless the
     * fetched value was null.
     */
    private static String getApiKey(Context context) {
        if (apiKey == null) {
            apiKey = ActivationHelper.getFlurryApiKey();
        }
        return apiKey;
    }
    /**
     * The stored id is set before the builder runs, so an id set before init reaches the new
     * session; sessions continue across background gaps of up to 5000 ms.
     */
    private static void startFlurry(Context context) {
        /* Start Flurry session. */
        if (userId != null) {
            FlurryAgent.setUserId(userId);
        }

        new FlurryAgent.Builder()
          .withLogEnabled(true)
          .withLogLevel(Log.INFO)
          .withContinueSessionMillis(5000)
          .withCaptureUncaughtExceptions(true)
          .build(context, getApiKey(context));
    }

    private static boolean started;

    public static void init(Context context) {
        startFlurry(context);
        started = true;
    }

    /**
     * Strips the package part from messages that start with the checked prefix. For the prefix
     * followed by ".a.BadThing: x: y", splitting on ':' gives three parts, the first shortens to
     * the text after its last dot, "BadThing", and rejoining gives "BadThing: x: y". A null
     * message becomes "no msg", and a null throwable becomes a new Exception carrying that
     * message.
     */
    public static void logError(String errorId, String msg, Throwable t) {
        if (msg != null) {
            if(msg.startsWith("com.seltetor")) {
                if (msg.indexOf(":") > 0) {
                    String[] parse = msg.split(":");
                    int dotIndex = parse[0].lastIndexOf(".");
                    if (dotIndex>0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(parse[0].substring(dotIndex+1).trim());
                        for(int i = 1; i < parse.length;i++) {
                            sb.append(":");
                            sb.append(parse[i]);
                        }
                        msg = sb.toString();
                    }
                }
            }
        } else {
            msg = "no msg";
        }
        if (t == null) {
            t = new Exception(msg);
        }
        FlurryAgent.onError(errorId, msg, t);
    }

    public static void logEvent(EventType eventType) {
        FlurryAgent.logEvent(eventType.label);
    }

    public static void logEventWithParam(EventType eventType, String param) {
        Map<String, String> params = new TreeMap<>();
        params.put(ACTION_KEY, param);
        FlurryAgent.logEvent(eventType.label, params);
    }

    public static void logEventWithParams(EventType eventType, Map<String, String> params) {
        FlurryAgent.logEvent(eventType.label, params);
    }

    /**
     * Always stores the id; it is sent to Flurry now only after init and when non-null, otherwise
     * startFlurry sends it at session start.
     */
    public static void setUserId(String userId_new) {
        AnalyticsTracker.userId = userId_new;
        if (started && userId_new != null) {
            FlurryAgent.setUserId(userId_new);
        }
    }
}
