/*
 * Returns every notification channel row from the shared AppDatabase model, without locking or
 * filtering.
 */
package app.helpers;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NotificationChannel;

import java.util.List;

public class NotificationChannelQueries {

    public static List<NotificationChannel> getAllChannels() {
        return AppDatabase.shared().notificationChannelModel().getAll();
    }
}
