/*
 * Same three-step error sink as ErrorLogger: logs each Throwable's message to Logcat, then Logger,
 * then CrashReporter.
 */
package app.checkin

import android.util.Log
import app.core.CrashReporter
import com.orhanobut.logger.Logger

object ErrorReporter : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Log.e("", throwable.message.toString())
        Logger.e(throwable, "")
        CrashReporter.recordThrowable(throwable)
    }
}
