package notifier;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.DirectoryEntryPoint;

import app.core.NotificationChannels;

/**
 * Posts a reminder notification (a check-in reminder or an item's reminder) from the bundle keys
 * title, subtitle, reminder_type, registrationId and applicationId. Tapping it opens the app with
 * the same keys as extras, which the navigation screen reads back.
 */
public class ReminderDispatcher {

    public static void showReminder(Bundle bundle) {
        Context context = DCApplication.getInstance().getApplicationContext();

        Intent intent = new Intent(context, DirectoryEntryPoint.class);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // One notification per registration: a newer reminder for the same one replaces it.
        int id = (int) bundle.getLong("registrationId", System.currentTimeMillis());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannels.pushChannelName())
                .setSmallIcon(DCApplication.getInstance().getNotificationSmallIcon())
                .setColor(DCApplication.getInstance().getNotificationColor())
                .setContentTitle(bundle.getString("title"))
                .setContentText(bundle.getString("subtitle"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }
}
