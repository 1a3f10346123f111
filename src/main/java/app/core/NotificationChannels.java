/*
 * Registers high-importance notification channels for errors and push messages, each keyed by the
 * package name plus a suffix. The name methods return a channel id on Android 8.0 (API 26) and
 * later, registering the channel on every call. On older versions, where channels do not exist,
 * they return a fixed name string instead.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;

public class NotificationChannels {
  @RequiresApi(api = Build.VERSION_CODES.O)
  public static String errorChannelId() {
    return createChannel("_error_notification_channel_id", "Error Notifications Channel");
  }
  @RequiresApi(api = Build.VERSION_CODES.O)
  public static String createChannel(String suffix,String name) {
    // create android channel
    String channelId = DCApplication.getInstance().getApplicationContext().getPackageName() + suffix;
    int importance = NotificationManager.IMPORTANCE_HIGH;
    NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
    // Configure the notification channel.
    mChannel.setLightColor(Color.RED);
    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

    NotificationManager mNotificationManager = (NotificationManager)
            DCApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.createNotificationChannel(mChannel);
    return channelId;
  }
  @RequiresApi(api = Build.VERSION_CODES.O)
  public static String pushChannelId() {
    return createChannel("_push_channel_id","Push Notifications Channel");
  }

  public static String errorChannelName() {
    return Build.VERSION.SDK_INT >= 26 ? errorChannelId() : "Error Notifications Channel";
  }

  /**
   * Returns the same values as errorChannelName, by the same version check.
   */
  public static String errorChannelNameCompat() {
    return  Build.VERSION.SDK_INT >= 26 ? errorChannelId() : "Error Notifications Channel";
  }
  public static String pushChannelName() {
    return Build.VERSION.SDK_INT >= 26 ? pushChannelId() : "Push Notifications Channel";
  }


}
