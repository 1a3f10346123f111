package messaging

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import api.DirectoryService
import app.core.CrashReporter
import app.core.DebugLog
import app.core.NotificationChannels
import app.permission.core.PreferencesManager
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/**
 * What the push service does with a new token and an incoming message: the token goes to the
 * directory server for the signed-in user and the open screens hear "TOKEN_REFRESHED"; a message
 * is posted as a notification whose tap opens the app with its "deep_link" (read by BaseNavActivity).
 */
object MessagingDelegate {

    private val TAG = DebugLog.tagFor(MessagingDelegate::class.java)

    /** Notification id of push messages; BaseNavActivity cancels (tag, 3). */
    private const val PUSH_NOTIFICATION_ID = 3

    @JvmStatic
    fun onNewToken(context: Context, token: String) {
        val user = UserAccountData.instance()
        if (!user.isEmpty && user.getMyContactId() != null && user.getEncryptedToken() != null) {
            val myContactId = user.getMyContactId()
            val sessionToken = PreferencesManager.decryptToken(user.getEncryptedToken())
            // Registers the token as the sync does (ContactSyncClient.sendFirebaseToken): in DirectoryService,
            // sendNotificationTokenOff sends it without "act=delete", while sendNotificationToken removes it (logout).
            Completable.fromAction { DirectoryService.sendNotificationTokenOff(myContactId, sessionToken, token) }
                .subscribeOn(Schedulers.io())
                .subscribe({ }, { throwable ->
                    Log.e(TAG, throwable.toString())
                    CrashReporter.recordThrowableWithInfo(throwable, "while sending new push token")
                })
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("TOKEN_REFRESHED"))
    }

    @JvmStatic
    fun onMessageReceived(context: Context, message: RemoteMessage) {
        val data = message.data
        val title = message.notification?.title ?: data["title"] ?: DCApplication.getSession().getAppName()
        val body = message.notification?.body ?: data["body"] ?: data["message"] ?: ""
        val deepLink = data["deep_link"]

        val preferences = PreferencesManager()
        preferences.setLastNotificationData(Gson().toJson(data))
        if (deepLink != null) {
            preferences.setLastDeepLinkData(deepLink)
        }

        // The launcher (splash, then sign-in or the main screen) opens with the deep link.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (deepLink != null) {
            intent.putExtra("deep_link", deepLink)
        }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT
        val tag = message.messageId ?: System.currentTimeMillis().toString()
        val pendingIntent = PendingIntent.getActivity(context, tag.hashCode(), intent, flags)

        val notification = NotificationCompat.Builder(context, NotificationChannels.pushChannelName())
            .setSmallIcon(DCApplication.instance.getNotificationSmallIcon())
            .setColor(DCApplication.instance.getNotificationColor())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(tag, PUSH_NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            Log.e(TAG, "no permission to post the push notification", e)
        }
    }
}
