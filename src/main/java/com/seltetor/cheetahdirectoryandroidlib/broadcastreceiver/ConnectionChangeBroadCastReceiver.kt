/*
 * Tells a listener when network availability flips, comparing each broadcast with the last state
 * it saw. The listener is held weakly, so it can be garbage collected while the receiver is still
 * registered.
 */
package com.seltetor.cheetahdirectoryandroidlib.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.core.AppUtils
import java.lang.ref.WeakReference

class ConnectionChangeBroadCastReceiver( listener: ConnectionListener?) : BroadcastReceiver() {
    interface ConnectionListener {
        fun onConnectionChanged(isConnected: Boolean)
    }

    private val listenerRef: WeakReference<ConnectionListener?>?

    init {
        this.listenerRef = if (listener == null) null else WeakReference(listener)
        wasConnected = AppUtils.isNetworkAvailable() //initial state
    }

    override fun onReceive(context: Context, intent: Intent) {
        val stateChanged: Boolean = AppUtils.isNetworkAvailable()
        if (stateChanged != wasConnected) {
            wasConnected = stateChanged
            if (listenerRef != null) {
                val listener: ConnectionListener? = listenerRef.get()
                listener?.onConnectionChanged(wasConnected)
            }
        }
    }

    companion object {
        /**
         * Shared by all instances; each new receiver resets it to the current network state.
         */
        private var wasConnected = false
    }
}
