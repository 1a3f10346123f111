/*
 * Function object used as an Rx error handler; writes each Throwable to Logcat, Logger and
 * CrashReporter.
 */
package app.checkin

import android.util.Log
import app.core.CrashReporter
import com.orhanobut.logger.Logger

object ErrorLogger : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        Log.e("", t.message.toString())
        Logger.e(t, "")
        CrashReporter.recordThrowable(t)
    }
}
