/*
 * Implements a directory sync contract for one contact by calling the remote directory service
 * with the contact id and session token given to the constructor. Most getters make one
 * DirectoryService call that returns a result object. On success they return its value; otherwise
 * they throw CheetahException carrying the result key. Two methods register the device messaging
 * token: each waits for a Firebase token task, then posts the token on an RxJava io thread and
 * routes failures to a Consumer that logs and reports them. syncContacts also prunes local
 * contacts that are absent from the given sync.
 */
package app.directory

import android.util.Log
import api.DirectoryService
import app.core.CrashReporter
import app.core.DebugLog
import app.data.ContactInfo
import app.data.QueryResult
import app.sync.store.GroupDataWriter
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AttributeType
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Favorite
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Feature
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NewSpot
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NotificationChannel
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Status
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CTU
import com.seltetor.cheetahdirectoryandroidlib.reminders.ReminderUtils
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.orhanobut.logger.Logger
import io.reactivex.Completable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Date

class ContactSyncClient(private val contactId: Long, private val token: String) : DirectorySync {

	/**
	 * Formats the lastSync date that syncUpdatedSince sends to the service.
	 */
	private val timeUtil = CTU()

    override fun execute() {
        // The token send runs only after this task succeeds. Unlike sendFirebaseToken, no failure
        // listener is attached here.
        val firstTokenTask: Task<String> = FirebaseMessaging.getInstance().token

        firstTokenTask.addOnSuccessListener { firstToken ->

            try {
                // The surrounding try only covers building and subscribing. Errors thrown inside
                // the action arrive later, on the io thread, at TokenFailureLogger.
                Completable.fromAction { DirectoryService.sendNotificationToken(contactId, token, firstToken) }
                        .subscribeOn(Schedulers.io())
                        .subscribe({ },
                                TokenFailureLogger
                        )

            } catch (ex: Exception) {
                Log.e("Token", ex.message.toString())
            }
        }
    }

    /**
     * Error consumer for execute that reports the throwable with no extra context. It can read
     * logTag because the companion's private members are visible inside the class.
     */
    private object TokenFailureLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
			Log.e(logTag, throwable.message.toString())
            Logger.e(throwable, "")
			CrashReporter.recordThrowable(throwable)
        }
    }

    /**
     * Error consumer for sendFirebaseToken. It differs from TokenFailureLogger only in attaching a
     * context string to the crash report.
     */
    private object SendTokenFailureLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
			Log.e(logTag, throwable.message.toString())
            Logger.e(throwable, "")
			CrashReporter.recordThrowableWithInfo(throwable, "while sending fir token")
        }
    }


    fun reset() {

    }

    @Throws(CheetahException::class)
    override fun getNewGroups(): List<NewSpot> {
        val spotsNewResult = DirectoryService.getNewSpots(contactId, token)
        // Every getter below follows this shape: a failed result becomes a CheetahException whose
        // message ends with the result key.
        return if (!spotsNewResult.isSuccess) {
            throw CheetahException("Invalid finding new groups request: " + spotsNewResult.key)
        } else spotsNewResult.value
    }

    @Throws(CheetahException::class)
    override fun getAttributeTypes(): List<AttributeType> {
        val attributeTypeResult = DirectoryService.getAttributeTypes(contactId, token)
        return if (!attributeTypeResult.isSuccess) {
            throw CheetahException("Invalid attribute types request: " + attributeTypeResult.key)
        } else attributeTypeResult.value
    }

    @Throws(CheetahException::class)
    override fun syncContacts(syncId: Long): Int {
        var contactResult: QueryResult<Int>? = null
        try {

            // A failure whose key contains "no contacts found", ignoring case, counts as an empty
            // sync rather than an error. For example, a key of "No Contacts Found" returns 0. A
            // null key becomes "" through orEmpty, so it falls through to the throw.
            contactResult = DirectoryService.getFavoriteCount(syncId, contactId, token)
            if (!contactResult.isSuccess) {
                if (contactResult.key?.lowercase().orEmpty().contains("no contacts found")) {
                    return 0
                }
                throw CheetahException("Invalid contact request: " + contactResult.key)
            }
            // Local contacts missing from this sync are deleted only after a successful result.
            // The zero-contacts return and the failure paths leave the local database untouched.
            AppDatabase.shared().contactModel().deleteByAbsentFromSync(syncId)
        } catch (e: CheetahException) {
            throw e
        } catch (e: Exception) {

			// Any other exception is recorded and rethrown as a CheetahException.
			CrashReporter.recordThrowableWithInfo(e, "While getting contacts");
			throw CheetahException("Invalid contact request: " + e.message)
        }

        // contactResult is non-null here, because reaching this line means the try assigned it and
        // did not throw.
        return contactResult!!.value
    }

    @Throws(CheetahException::class)
    override fun syncUpdatedSince(lastSync: Date, callback: ProfileSynchronizer): Boolean {
        // lastSync is sent as text in the timeUtil pattern. The callback is passed straight to the
        // service, and the Boolean value is returned on success.
        val featureResult = DirectoryService.checkFeatureEnabled(contactId, token,
                timeUtil.yyyy_MM_dd__HHmmss__NoTZ.format(lastSync), callback)
        return if (!featureResult.isSuccess) {
            throw CheetahException("Invalid updated since request: " + featureResult.key)
        } else featureResult.value
    }

    @Throws(CheetahException::class)
    override fun getFavorites(): List<Favorite> {
        val favoriteResult = DirectoryService.getFavorites(contactId, token)
        return if (!favoriteResult.isSuccess) {
            throw CheetahException("Invalid favorite contact request: " + favoriteResult.key)
        } else favoriteResult.value
    }

    @Throws(CheetahException::class)
    override fun getFeatures(): List<Feature> {
        val featureResult = DirectoryService.getFeatures(contactId, token)
        return if (!featureResult.isSuccess) {
            throw CheetahException("Invalid features request: " + featureResult.key)
        } else featureResult.value
    }

    @Throws(CheetahException::class)
    override fun getGroupStatuses(): List<Status> {
        val groupStatusResult = DirectoryService.getStatuses(contactId, token)
        return if (!groupStatusResult.isSuccess) {
            throw CheetahException("Invalid group status request: " + groupStatusResult.key)
        } else groupStatusResult.value
    }

    @Throws(CheetahException::class)
    override fun subscribeEvents(callback: GroupDataWriter) {
        // There is no result check here. Data reaches the caller through the callback, and any
        // failure depends on the service call itself.
        DirectoryService.getGroupList(contactId, token, callback)
    }

    @Throws(CheetahException::class)
    override fun getNotificationChannels(): List<NotificationChannel> {
        val notificationChannelResult = DirectoryService.getNotificationChannels(
                contactId, token)
        return if (!notificationChannelResult.isSuccess) {
            throw CheetahException(
                    "Invalid notification channel request: " + notificationChannelResult.key
            )
        } else notificationChannelResult.value
    }

    @Throws(CheetahException::class)
    override fun getProfile(): androidx.core.util.Pair<ContactAndProps, ContactInfo?> {
        val profileResult = DirectoryService.getContactPropsById(contactId, token)
        if (!profileResult.isSuccess) {
            throw CheetahException("Invalid Profile request: " + profileResult.key)
        }
        return profileResult.value
    }

    override fun sendFirebaseToken() {
        // Without Play Services there is no token to fetch, so the method returns without
        // registering anything.
        val isGoogleAvailable = ReminderUtils.isPlayServicesAvailable()

        //if no google services exit
        if (!isGoogleAvailable) {
            return
        }

        val tokenTask = DCApplication.instance.getFirebaseToken()

        tokenTask.addOnSuccessListener { firebaseToken ->
            try {
                Completable.fromAction {
                    // The debug log is written only if the send above returned without throwing.
                    DirectoryService.sendNotificationTokenOff(contactId, token, firebaseToken)
                    Log.d(logTag, "Sending firebase token: $firebaseToken to the server")
                }
                        .subscribeOn(Schedulers.io())
                        .subscribe({ },
                                SendTokenFailureLogger)
            } catch (ex: Exception) {
                Log.e(logTag, ex.message.toString())
            }
        }
        // A failed token fetch is logged and reported, but no send is attempted.
        tokenTask.addOnFailureListener { ex -> logException(ex) }
    }

    private fun logException(ex: Exception) {
        Logger.d(ex.toString())
		CrashReporter.recordThrowable(ex)
        ex.printStackTrace()
    }

	companion object {

		/**
		 * Shared tag used by the instance methods and by both nested logger objects.
		 */
		private val logTag: String = DebugLog.tagFor(ContactSyncClient::class.java)
	}
}
