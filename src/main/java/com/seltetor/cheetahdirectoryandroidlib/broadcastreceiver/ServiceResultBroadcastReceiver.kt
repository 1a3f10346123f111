/*
 * Forwards the extras of each received broadcast to a result listener. The listener is held
 * through a weak reference, and is skipped when none was given or it has been collected.
 */
package com.seltetor.cheetahdirectoryandroidlib.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.core.DebugLog
import java.lang.ref.WeakReference

class ServiceResultBroadcastReceiver( resultReceiver: ResultListener?) : BroadcastReceiver() {
    interface ResultListener {
        fun onResult(resultData: Bundle?)
    }

    private val receiverRef: WeakReference<ResultListener?>?

    init {
        this.receiverRef = if (resultReceiver == null) null else WeakReference(resultReceiver)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A null or collected reference drops the broadcast without any callback.
        val receiver: ResultListener? = if (receiverRef == null) null else receiverRef.get()
        receiver?.onResult(intent.extras)
    }

    companion object {
        private val LOG_TAG: String = DebugLog.tagFor(ServiceResultBroadcastReceiver::class.java)
    }
}
