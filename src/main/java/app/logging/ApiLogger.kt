/*
 * Sends each call to android.util.Log at the matching level and also keeps, in memory, raw
 * messages that begin with "API". Every level method records the unformatted message first, then
 * formats it with its arguments for Log.
 */
package app.logging

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.MissingFormatArgumentException

/**
 * Forwards every call to android.util.Log and also keeps in memory the latest raw messages starting
 * with "API", prefixed by a millisecond timestamp.
 */
class ApiLogger : Logger2 {
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
    private var entries = ArrayList<String>()

    /**
     * Synchronized so concurrent calls cannot interleave the size check, the removal and the add,
     * and so the shared SimpleDateFormat is used by one thread at a time.
     */
    @Synchronized
    private fun recordApiMessage(message: String?){
        // The check is case-sensitive: "API call" is recorded, "api call" is not.
        if(message!==null && message.indexOf("API")==0){
            val timestamp: String = timestampFormat.format(Date())
            // Only the latest 500 are kept.
            if (entries.size >= 500) entries.removeAt(0)
            entries.add("$timestamp $message")
        }
    }
    override fun warn(tag: String, message: String?, vararg arguments: Any) {
        recordApiMessage(message)
        Log.w(tag,formatMessage(message, *arguments))
    }

    override fun info(tag: String, message: String?, vararg arguments: Any) {
        recordApiMessage(message)
        Log.i(tag,formatMessage(message, *arguments))
    }

    override fun errorWithCause(cause: Throwable?, tag: String, message:String?, vararg arguments: Any) {
        recordApiMessage(message)
        Log.e(tag,formatMessage(message, *arguments),cause)
    }

    override fun warnWithCause(cause: Throwable?, tag: String, message: String?, vararg arguments: Any) {
        recordApiMessage(message)
        Log.w(tag,formatMessage(message, *arguments), cause)
    }

    override fun debug(tag: String, message: String?, vararg arguments: Any) {
        recordApiMessage(message)
        Log.d(tag,formatMessage(message, *arguments))
    }

    override fun error(tag: String, message: String?, vararg arguments: Any) {
        recordApiMessage(message)
        Log.e(tag,formatMessage(message, *arguments))
    }

    protected fun formatMessage(message:String?, vararg arguments: Any): String {
        try {
            // Formatting runs only when there are arguments, so "API 50%" logged without arguments
            // is returned as is.
            return if (arguments.isNotEmpty() && message != null) String.format(message, *arguments) else message!!
        } catch (e: MissingFormatArgumentException) {
            return message!!
        }
    }


}
