package com.seltetor.cheetahdirectoryandroidlib

import android.content.Intent
import android.os.Bundle
import app.alerts.AlertDialogFragment
import app.alerts.AlertManager
import app.contacts.NavigationState
import app.permission.core.PreferencesManager
import app.request.RequestType
import app.request.TaskResult
import app.task.LogoutTask
import com.seltetor.cheetahdirectoryandroidlib.realmdata.AlertRM
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper
import state.FragmentState2

/**
 * The main screen: the navigation host opened after sign-in, with the signed-in contact id and
 * token in its launch extras.
 */
class NavigationActivity : PushNotificationsAwareActivity<NavigationState, FragmentState2>(),
    AlertDialogFragment.AlertActionListener {

    /** A popup alert's OK: recorded, and the next alert may show. */
    override fun onOk(alert: AlertRM) = AlertManager.onOk(alert)

    /** A popup alert's Snooze: it waits its interval, and the next alert may show. */
    override fun onSnooze(alert: AlertRM) = AlertManager.onSnooze(alert)

    override fun onCreate(savedInstanceState: Bundle?) {
        openScreens++
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        openScreens--
        super.onDestroy()
    }

    override fun restoreState(state: NavigationState?) {
        initActivity(state)
        mOnCreate(state ?: createState())
    }

    override fun createState(): NavigationState {
        return NavigationState()
    }

    override fun getMyContactId(): Long? {
        val extras = launchExtras
        return if (extras != null && extras.containsKey("myContactId")) extras.getLong("myContactId") else PreferencesManager().getContactId()
    }

    override fun getToken(): String? {
        return launchExtras?.getString("token") ?: BaseCheetahHostActivity.token
    }

    override fun getExtras(): Bundle {
        return launchExtras ?: Bundle()
    }

    override fun setTitle(title: String?) {
        super.setTitle(title as CharSequence?)
    }

    override fun clearSelection() {
    }

    override fun onRefresh() {
        refresh()
    }

    override fun onStart2() {
    }

    override fun onStop2() {
    }

    override fun onBack() {
        simulateBackPress()
    }

    /** A screen that is done (e.g. the chosen accounts checked in) closes: back to the screen before it. */
    override fun finishScreen() {
        simulateBackPress()
    }

    /** Leaves the current screen (e.g. the form's back button, or an item that is gone) for the one before it. */
    override fun goBack() {
        simulateBackPress()
    }

    /**
     * Signs out on the server and clears the stored sign-in; the result opens the sign-in screen.
     */
    override fun logout() {
        val userId = getMyContactId() ?: return
        startTask(LogoutTask(name, userId, getToken() ?: ""))
    }

    /**
     * Asks for a sync of the signed-in contact's data.
     */
    override fun refresh() {
        val userId = getMyContactId() ?: return
        val token = getToken() ?: return
        SyncHelper.requestSyncForContact(userId, token, true, true)
    }

    override fun onTokenRefreshed() {
        refresh()
    }

    override fun onTaskCompleted(taskResult: TaskResult) {
        when (taskResult.requestType) {
            RequestType.LogoutUser -> {
                BaseCheetahHostActivity.token = null
                BaseCheetahHostActivity.pendingToken = null
                val intent = Intent(applicationContext, DirectoryEntryPoint::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            }
            else -> {}
        }
    }

    companion object {
        /** Main screens created and not yet destroyed in this process. */
        private var openScreens = 0

        @JvmStatic
        fun backStackCount(): Int = openScreens

        /** The receiver name under which services started for this screen report back. */
        @JvmStatic
        fun MyPersistentServiceChannelId(): String = NavigationActivity::class.java.name
    }
}
