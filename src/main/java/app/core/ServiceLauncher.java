/*
 * Starts background services with an intent carrying a receiver name and optional data, using a
 * foreground start on Android 8.0 and later. Also registers the silent notification channel that
 * such a service can post to.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;

public class ServiceLauncher {
  private static final String TAG = DebugLog.tagFor(ServiceLauncher.class);
  @RequiresApi(api = Build.VERSION_CODES.O)
  public static String createServiceChannelId() {
    // create android channel
    String channelId = DCApplication.getInstance().getApplicationContext().getPackageName() + "_channel_id";
    int importance = NotificationManager.IMPORTANCE_NONE;
    NotificationChannel mChannel = new NotificationChannel(channelId, "background service", importance);
    // Configure the notification channel.
    mChannel.setLightColor(Color.BLUE);
    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

    NotificationManager mNotificationManager = (NotificationManager)
            DCApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.createNotificationChannel(mChannel);
    return channelId;
  }

  public static String serviceChannelName() {
    return Build.VERSION.SDK_INT >= 26 ? createServiceChannelId() : "background service";
  }

  /**
   * Extras from data are added after receiver, so a "receiver" key inside data replaces it. On API
   * 26 and later the started service must call startForeground soon, or the system raises an
   * error.
   */
  public static void startService(Context context, String receiver, Class clz, Bundle data) {
    DebugLog.warn(TAG, "Starting " + clz.getName());
    Intent intent = new Intent(context, clz);
    intent.putExtra("receiver", receiver);
    if (data != null) {
      intent.putExtras(data);
    }

    if (Build.VERSION.SDK_INT >= 26 ) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }
}
