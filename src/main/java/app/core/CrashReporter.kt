/*
 * Copies the app database to external storage and sends error reports to Firebase, tagging each
 * one with the stored contact id and the device's local IPv4 and IPv6 addresses. The log methods
 * send an Analytics event named "ThrowableAsEvent" whose parameters are cut to fixed lengths. The
 * record methods instead set Crashlytics custom keys and record the exception. Those keys are set
 * on the shared Crashlytics instance, so they remain in place for later reports until they are set
 * again.
 */
package app.core

import android.os.Bundle
import app.permission.core.PreferencesManager
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.orhanobut.logger.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Centralized crash reporting with Firebase Crashlytics and Analytics.
 */
object CrashReporter {

    /**
     * Returns the copied file, or null if the external files directory is missing or not writable,
     * if the database file does not exist, or if any exception is thrown during the copy.
     */
    @JvmStatic
    fun backupDatabase(): File? {
        try {
            val externalFilesDir = DCApplication.instance.getExternalFilesDir(null)
            if (externalFilesDir?.canWrite() == true) {
                val currentDB =
                    DCApplication.instance.getDatabasePath("cheetahdirectory")

                val databaseBackup =
                    File(externalFilesDir, "cheetahdirectory_backup.db")

                // Any earlier backup is removed first, so the file always holds only the latest
                // copy; the result of the delete is logged but never checked.
                if (databaseBackup.exists()) {
                    Logger.d("Backup database existed and its deletion success= ${databaseBackup.delete()}")
                }

                if (currentDB?.exists() == true) {
                    // Both channels are closed by use, even when the copy throws; transferFrom
                    // copies src.size() bytes starting at position 0 of the destination.
                    FileInputStream(currentDB).channel.use { src ->
                        FileOutputStream(databaseBackup).channel.use { dst ->
                            dst.transferFrom(src, 0, src.size())
                        }
                    }
                    return databaseBackup
                } else {
                    Logger.e("Current database does not exist File: $currentDB")
                }
            } else {
                Logger.e("External Files Directory cannot be written into. File: $externalFilesDir")
            }
        } catch (e: Exception) {
            Logger.e(e, "During database duplication")
        }
        return null
    }

    /**
     * Captures the full printed stack trace, including causes, as a single string.
     */
    @JvmStatic
    fun stackTraceToString(throwable: Throwable): String {
        val errors = StringWriter()
        throwable.printStackTrace(PrintWriter(errors))
        return errors.toString()
    }

    /**
     * Sends an Analytics event only, not a Crashlytics exception; only the contactId custom key is
     * set in Crashlytics, and info is passed through at full length.
     */
    @JvmStatic
    fun logThrowableWithInfo(ex: Throwable, info: String) {
        val contactId = PreferencesManager().getContactId()
        FirebaseCrashlytics.getInstance().setCustomKey("contactId", contactId.toString())

        // IPv4 and IPv6
        val local_ip_v4 = AppUtils.getLocalIpAddress(true)
        val local_ip_v6 = AppUtils.getLocalIpAddress(false)

        val firebaseAnalytics = FirebaseAnalytics.getInstance(DCApplication.instance)
        val params = Bundle()
        params.putString("IPv4", local_ip_v4)
        params.putString("IPv6", local_ip_v6)
        params.putString("contactId", contactId.toString())
        // A null message becomes "" here, so the parameter is always present.
        params.putString("message", truncateMessage(ex.message, 90))
        params.putString("info", info)
        // The combined field uses the first 30 characters; a 50-character message gives
        // "ContactId: 7 Message: " followed by its first 30 characters.
        val msg30 = truncateMessage(ex.message, 30)
        params.putString("contactId_and_message", "ContactId: $contactId Message: $msg30")
        firebaseAnalytics.logEvent("ThrowableAsEvent", params)
    }

    /**
     * Like logThrowableWithInfo, but it also sends the numeric code on its own and joined with the
     * contact id, and info is cut to the default 100 characters.
     */
    @JvmStatic
    fun logThrowableWithCode(ex: Throwable, info: String, code: Int) {
        val contactId = PreferencesManager().getContactId()
        FirebaseCrashlytics.getInstance().setCustomKey("contactId", contactId.toString())

        // IPv4 and IPv6
        val local_ip_v4 = AppUtils.getLocalIpAddress(true)
        val local_ip_v6 = AppUtils.getLocalIpAddress(false)

        val msg90 = truncateMessage(ex.message, 90)
        val firebaseAnalytics = FirebaseAnalytics.getInstance(DCApplication.instance)
        val params = Bundle()
        params.putString("IPv4", local_ip_v4)
        params.putString("IPv6", local_ip_v6)
        params.putString("info", truncateMessage(info))
        params.putString("contactId", contactId.toString())
        params.putString("error_code", code.toString())
        params.putString("contactId_and_error_code", "ContactId: $contactId Code: $code")
        params.putString("message", msg90)
        // Cutting the already cut 90-character text to 30 gives the same result as cutting the
        // original message to 30.
        val msg30 = truncateMessage(msg90, 30)
        params.putString("contactId_and_message", "ContactId: $contactId Message: $msg30")
        firebaseAnalytics.logEvent("ThrowableAsEvent", params)
    }

    /**
     * The contact id and IP addresses are stored as custom keys before recordException, so they
     * are attached to this exception report.
     */
    @JvmStatic
    fun recordThrowable(ex: Throwable) {
        val contactId = PreferencesManager().getContactId()
        FirebaseCrashlytics.getInstance().setCustomKey("contactId", contactId.toString())

        // IPv4 and IPv6
        val local_ip_v4 = AppUtils.getLocalIpAddress(true)
        val local_ip_v6 = AppUtils.getLocalIpAddress(false)
        FirebaseCrashlytics.getInstance().setCustomKey("IPv4", local_ip_v4)
        FirebaseCrashlytics.getInstance().setCustomKey("IPv6", local_ip_v6)

        FirebaseCrashlytics.getInstance().recordException(ex)
    }

    @JvmStatic
    fun recordThrowableWithInfo(ex: Throwable, info: String) {
        val contactId = PreferencesManager().getContactId()
        FirebaseCrashlytics.getInstance().setCustomKey("contactId", contactId.toString())
        // info is stored unshortened and stays on later reports until it is overwritten.
        FirebaseCrashlytics.getInstance().setCustomKey("info", info)

        // IPv4 and IPv6
        val local_ip_v4 = AppUtils.getLocalIpAddress(true)
        val local_ip_v6 = AppUtils.getLocalIpAddress(false)
        FirebaseCrashlytics.getInstance().setCustomKey("IPv4", local_ip_v4)
        FirebaseCrashlytics.getInstance().setCustomKey("IPv6", local_ip_v6)

        FirebaseCrashlytics.getInstance().recordException(ex)
    }

    /**
     * Writes to the local logger only; nothing is sent to Firebase.
     */
    @JvmStatic
    fun logError(message: String, throwable: Throwable) {
        Logger.e("$message Stacktrace: ${stackTraceToString(throwable)}")
    }

    /**
     * Cuts the message to at most [maxLength] characters; a null message becomes empty.
     */
    private fun truncateMessage(msg: String?, maxLength: Int = 100): String {
        // The end index is the smaller of the length and the limit, so shorter text stays whole:
        // 120 characters with a limit of 90 keeps 0 to 89, and null gives substring(0, 0), which
        // is "".
        return "${msg.orEmpty()}".substring(0, minOf(msg?.length ?: 0, maxLength))
    }
}
