/*
 * Logs each stream error with its message, or "null" when there is none, and its stack trace.
 */
package app.beacon.debug

import android.util.Log
import io.reactivex.functions.Consumer

object ErrorLogger : Consumer<Throwable> {

    private const val TAG = "BeaconDebug"

    override fun accept(t: Throwable) {
        t.message.toString().let { Log.e(TAG, it, t) }
    }
}
