/*
 * Gates Android logging behind a global enabled switch and builds log tags that carry the
 * "exampleapp_" prefix.
 */
package app.core;

import android.util.Log;

public class DebugLog {

  /**
   * Room left for the tag after the 11-character prefix within Android's 23-character tag limit,
   * giving 12.
   */
  private static final int MAX_TAG_LENGTH = 23 - "exampleapp_".length();

  public static boolean enabled = true;

  public static void debug(String tag, String msg) {
    if (enabled && Log.isLoggable(tag, Log.DEBUG)) {
      Log.d(tag, msg);
    }
  }

  public static void error(String tag, String msg) {
    if (enabled) {
      Log.e(tag, msg);
    }
  }

  public static void info(String tag, String msg) {
    if (enabled) {
      Log.i(tag, msg);
    }
  }

  public static void warn(String tag, String msg) {
    if (enabled) {
      Log.w(tag, msg);
    }
  }

  public static String tagFor(Class clz) {
    String tag = clz.getSimpleName();
    return prefixTag(tag);
  }

  /**
   * Tags longer than 12 characters keep only their first 11, so "NotificationChannels" becomes
   * "exampleapp_Notificatio".
   */
  public static String prefixTag(String tag) {
    if (tag.length() > MAX_TAG_LENGTH) {
      String result = "exampleapp_" + tag.substring(0, MAX_TAG_LENGTH - 1);
      return result;
    }
    return "exampleapp_" + tag;
  }
}
