/*
 * Adds two listeners to the navigation activities. A local receiver for "TOKEN_REFRESHED" calls
 * the subclass's onTokenRefreshed, and an EventBus subscriber swaps in the fragment that a
 * DeepLinkNotification names. The receiver is built and registered in onCreate, dropped in onPause
 * and registered again in onResume. EventBus events arrive only between onStart and onStop.
 */
package com.seltetor.cheetahdirectoryandroidlib

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.DeepLinkNotification
import com.orhanobut.logger.Logger

import app.contacts.NavigationState
import app.core.AppUtils
import app.core.CrashReporter

import app.task.AccountIntentCallable

import state.FragmentState2

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class PushNotificationsAwareActivity<AT : NavigationState, FT : FragmentState2> :
    BaseNavActivity<AT,FT>() {
    private lateinit var mRegistrationBroadcastReceiver: BroadcastReceiver
    /**
     * Only a successful unregister clears it, so after a failed one the next resume skips
     * registering.
     */
    private var receiverRegistered = false

    private fun registerTokenReceiver() {
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(mRegistrationBroadcastReceiver, IntentFilter("TOKEN_REFRESHED"))
            receiverRegistered = true
        }
    }

    private fun unregisterTokenReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver)
            receiverRegistered = false
        } catch (e: Exception) {
            CrashReporter.recordThrowable(e)
        }
    }

    override fun onAccountIntent(intent: Intent?) {
        // The account callable runs only when checkActivityState accepts this activity.
        if (AppUtils.checkActivityState(this)) {
            removeListener(AccountIntentCallable())
        }
        // A sync that ended (a start's refresh has no intent) reloads the shown screen.
        if (intent != null) adapter?.onSyncCompletedUIThread(intent)
    }

    /** The groups step of a sync is stored: the shown screen reloads. */
    override fun onGroupsRefresh() {
        adapter?.onGroupsSyncCompletedUIThread()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built before registerTokenReceiver, which needs this lateinit field set.
        mRegistrationBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onTokenRefreshed()
            }
        }
        registerTokenReceiver()
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DeepLinkNotification) {
        Logger.d("" + event)
        // With no navMenu or no matching fragment nothing changes; the feature's text is also the
        // fragment tag.
        val f = navMenu?.findFragment(event.feature)
        if (f != null) replaceFragment(f, "" + event.feature)
    }

    /** The push token changed: the server is told the new one. */
    abstract fun onTokenRefreshed()

    companion object {}

    override fun onPause() {
        unregisterTokenReceiver()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        try {
            // A failure here is recorded with CrashReporter instead of being thrown.
            registerTokenReceiver()
        } catch (e: Exception) {
            CrashReporter.recordThrowable(e)
        }
    }
}
