/*
 * Runs the app's entry screen. When its state is restored, it asks Google Play for an immediate
 * update. Only when that check ends without starting an update does it emit true on resultSubject,
 * and the subscription made in onStart turns that into proceedToNextStep. That step either starts
 * a logon, when a contact id and an API token are stored, or shows the registration or activation
 * fragment. Logon results come back through handleTaskResult to onLogonResult, which opens
 * NavigationActivity or shows an alert and the registration flow. The dialog, logon and check
 * flags survive recreation through RegistrationState, while the companion flags are shared by
 * every instance in the process.
 */
package com.seltetor.cheetahdirectoryandroidlib

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.util.Log
import android.view.KeyEvent
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task

import com.orhanobut.logger.Logger

import io.reactivex.disposables.Disposable

import app.contacts.RegistrationState
import app.contacts.RegistrationStep

import app.core.AnalyticsTracker
import app.core.AppUtils
import app.core.CrashReporter

import app.permission.core.ActivationHelper
import app.permission.core.PreferencesManager

import app.request.IdRequest
import app.request.RequestType
import app.request.TaskResult

import app.task.LogUserInAsyncCallable

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import dialogs.ContactSelectionDialog
import dialogs.SimpleDialog

import interfaces.ActivityCallbacks
import app.screens.EntryScreen
import callbacks.FilterListener

import app.ui.DialogType
import state.FragmentState2

class DirectoryEntryPoint :
    BaseRegistrationActivity<RegistrationState, FragmentState2>(),
    EntryScreen,
    ContactSelectionDialog.ContactSelectionListener,
    SimpleDialog.DialogListener {

    // --- State ---

    private var progressDialog: Dialog? = null
    /**
     * True while a progress dialog is wanted, even when none could be shown; it is saved as
     * hasEmail and read back by restoreState.
     */
    private var progressVisible = false
    /**
     * True only when a contact id is stored and hasApiToken is true; proceedToNextStep and
     * restoreState recompute it.
     */
    private var readyToLogon = false
    /**
     * Set by startLogon and cleared here only by an "ok" logon result or by restored state; while
     * true, proceedToNextStep returns at once.
     */
    private var logonInProgress = false

    /**
     * Created in restoreState; while it is null, checkForAppUpdate registers no listeners and
     * nothing is emitted.
     */
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Set when proceedToNextStep runs; apart from restored state, only a non-OK update result
     * clears it.
     */
    private var checkInProgress = false
    /**
     * Made in onStart and disposed in onStop, so a value emitted while the activity is stopped
     * reaches no subscriber.
     */
    private var subscription: Disposable? = null
    /**
     * A PublishSubject does not replay, so a value emitted before onStart subscribes is lost;
     * updateCheckFailed covers that case.
     */
    val resultSubject: Subject<Boolean> = PublishSubject.create<Boolean>()
    private val logonWaitingMessageRes: Int = R.string.logon_waiting

    // --- In-app updates ---

    /**
     * Starts the immediate in-app update flow when an update is available.
     * When no update is available or the check fails, the normal logon flow
     * is released through [resultSubject].
     */
    private fun checkForAppUpdate() {
        // Set before the request so that restoreState never starts a second check; nothing in this
        // class clears it.
        updateFlowActive = true
        val appUpdateInfoTask: Task<AppUpdateInfo>? = appUpdateManager?.getAppUpdateInfo()
        try {

            // Every branch that does not start the update flow sets updateCheckFailed before
            // emitting true, so an onStart that runs later proceeds without waiting.
            appUpdateInfoTask?.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                ) {
                    try {
                        // Request code 103 matches the check in onActivityResult, where a non-OK
                        // result lets the logon flow go on.
                        appUpdateManager?.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            this,
                            103
                        )
                    } catch (e: Exception) {
                        Log.e("IN_APP_UPDATE", "Exception: $e")
                        updateCheckFailed = true
                        resultSubject.onNext(true)
                    }
                } else {
                    // Reached when no update is available or an immediate update is not allowed.
                    updateCheckFailed = true
                    resultSubject.onNext(true)
                }
            }?.addOnFailureListener { e ->
                Log.e("IN_APP_UPDATE", "Exception: $e")
                updateCheckFailed = true
                resultSubject.onNext(true)
            }
        } catch (e: RuntimeException) {
            // Covers exceptions thrown while the listeners themselves are registered.
            Log.e("IN_APP_UPDATE", "RuntimeException: $e");
            updateCheckFailed = true
            resultSubject.onNext(true)
        }
    }


    /**
     * Restarts the immediate update flow when an update started by the app
     * is still in progress.
     */
    private fun resumeInProgressUpdate() {
        if (appUpdateManager == null) return
        if (appUpdateManager?.getAppUpdateInfo() == null) return;
        val appUpdateInfoTask: Task<AppUpdateInfo>? = appUpdateManager?.getAppUpdateInfo()
        // Only an update this app already started (DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) is
        // shown again; a SendIntentException is only logged.
        appUpdateInfoTask?.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() ==
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            ) {
                try {
                    updateFlowActive = true
                    appUpdateManager?.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        103
                    )
                } catch (e: IntentSender.SendIntentException) {
                    Log.e("IN_APP_UPDATE", "Exception: $e", e)

                }
            }
        }
    }

    private fun dismissProgressDialog() {
        // Clearing the flag means packNonConfigurationData afterwards saves the dialog as hidden.
        progressVisible = false
        progressDialog?.dismiss()
        progressDialog = null
    }


    /**
     * A null authToken sends the user back to registration; otherwise the collected extras go to
     * NavigationActivity and this activity finishes.
     */
    private fun navigateToMain() {
        val bundle = collectExtras()
        val t = authToken
        if (t == null) {
            dismissProgressDialog()
            showRegistrationFlow()
            return
        }
        val intent = Intent(applicationContext, NavigationActivity::class.java)
        intent.putExtras(bundle)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        finish()
    }

    private fun showRegistrationFlow() {
        flowMode = RegistrationStep.Registration
        // After finish() or during a configuration change no fragment is replaced, which lets
        // onLogonResult call this right after navigateToMain.
        if (!isFinishing && !isChangingConfigurations) {
            replaceFragment(createInitialFragment(), getFlowTag())
        }
    }

    /**
     * An "ok" status opens the main screen. With a network and any status but "not_online", an
     * alert is chosen, and an unlisted status shows none. Offline or on "not_online", a token that
     * has not expired still opens the main screen.
     */
    private fun onLogonResult(status: String, newContactId: Long?, newToken: String?, errorCode: Int) {
        // Both values are stored before the status is checked, so the offline path's
        // navigateToMain uses this result's token; a null token there returns the user to
        // registration.
        contactId = newContactId
        authToken = newToken
        if ("ok" == status) {
            preferences().setLoginType(PreferencesManager.LoginType.ANONYMOUS)
            logonInProgress = false
            DCApplication.instance.resetSession()
            navigateToMain()
        } else {
            if (AppUtils.isNetworkAvailable() && "not_online" != status) {
                when {
                    // Checked first, so errorCode -8 wins over any status text.
                    errorCode == -8 -> showAlert(
                        getString(R.string.need_to_relogin2))

                    "need_to_relogin" == status -> showAlert(
                        getString(R.string.need_to_relogin))

                    "server_error" == status -> showAlert(
                        getString(R.string.apache_down_msg) + AppUtils.buildErrorReport(errorCode))

                    "exception" == status -> showAlert(
                        getString(R.string.apache_down_msg) + AppUtils.buildErrorReport(errorCode))

                    "token_error" == status -> showAlert(
                        getString(R.string.verify_token_err))

                    "maintenance" == status -> showAlert(appSettings.getMaintenanceMsg())
                }
            } else {
                if (!appSettings.isTokenExpired()) {
                    navigateToMain()
                } else {
                    setLabel(getString(R.string.error_check_connection))
                }
            }
            // Runs on every path that is not "ok", even after navigateToMain has finished the
            // activity.
            dismissProgressDialog()
            showRegistrationFlow()
        }
    }

    private fun showProgressDialog(activity: Activity?) {
        // Set before the checks so that the wish for a dialog is remembered even when this
        // activity cannot show one now.
        progressVisible = true
        if (activity == null || activity.isFinishing) return
        if (activity.isDestroyed) return
        // At most one dialog exists; a call while one is shown changes nothing else.
        if (progressDialog == null) {
            try {
                val builder = AlertDialog.Builder(activity)
                builder.setView(R.layout.progress_dialog)
                progressDialog = builder.create()
                progressDialog?.show()
            } catch (t: Throwable) {
                CrashReporter.recordThrowable(t)
            }
        }
    }

    private fun proceedToNextStep() {
        // A running logon or a check already made stops here; checkInProgress is not cleared on
        // the paths below.
        if (logonInProgress || checkInProgress) return
        checkInProgress = true
        contactId = appSettings.getContactId()
        hasApiToken = appSettings.hasApiToken()
        // Example: a contact id of 42 with a stored token starts a logon, while a null id or no
        // token falls through to the form.
        readyToLogon = contactId != null && hasApiToken
        if (readyToLogon) {
            startLogon()
        } else if (formChanged) {
            replaceFragment(createInitialFragment(), getFlowTag())
            formChanged = false
        }
    }

    private fun startLogon() {
        // Set first so that proceedToNextStep cannot start a second logon.
        logonInProgress = true
        try {
            // A CheetahException from ActivationHelper is only printed, and the logon continues.
            ActivationHelper.start(this)
        } catch (e1: CheetahException) {
            e1.printStackTrace()
        }
        val task = LogUserInAsyncCallable(name)
        showProgressDialog(this)
        removeListener(task)
    }



    override fun getActivity(): AppCompatActivity {
        return this
    }

    override fun indexOfItem(name: String): Int {
        return -1
    }

    override fun setContactId(myContactId: Long?) {
        this.contactId = myContactId
    }

    override fun setAuthToken(token: String?) {
        this.authToken = token
        // A null token leaves hasApiToken as it was.
        if (token != null) hasApiToken = true
    }

    override fun onProceed() {
        navigateToMain()
    }

    /**
     * Overrides that return a value between here and setPosition return a fixed null or false;
     * apart from the state lookups and the dialog callbacks, the rest have empty bodies.
     */
    override fun getSubtitle(): String? {
        return null
    }

    override fun getLabel(): String? {
        return null
    }

    override fun findState(name: String): FragmentState2? {
        return ScreenStateStore.find(name)
    }

    /**
     * ScreenStateStore.put takes the state before the tag.
     */
    override fun putState(nameTag: String, state: FragmentState2) {
        ScreenStateStore.put(state, nameTag)
    }

    override fun getState2(): FilterListener? {
        return null
    }

    override fun finishScreen() {

    }

    override fun getState(name: String): FragmentState2? {
        return ScreenStateStore.get(name)
    }

    override fun getAdapter(): ActivityCallbacks? {
        return null
    }

    override fun setExpanded(b: Boolean) {}

    override fun clearItems() {

    }

    override fun showMessage(title: String, msg: String) {

    }

    override fun reload() {

    }

    override fun onShow() {

    }

    override fun onHide() {

    }

    override fun showFragment(f: Fragment?) {

    }

    override fun isEnabled(): Boolean {
        return false
    }

    override fun updateFilters(
        filter1: String?,
        filter2: String?,
        filter3: String?,
        filter4: String?,
        filter5: String?,
        type: DialogType?,
    ) {
    }

    override fun showError(name: String, type: Int) {
    }

    override fun onRefresh() {
    }

    /**
     * Dialog choices are forwarded to actionTaker, which decides what OK, help or a chosen item
     * does.
     */
    override fun onDialogDismissed(dialog: DialogFragment, ok: Boolean) {
        actionTaker.onInfoDialogOkClick(ok)
    }

    override fun openHelpAddress(dialog: DialogFragment, p: Boolean) {
        actionTaker.onInfoDialogGetHelpClick()
    }

    override fun onDialogItemSelected(dialog: DialogFragment, i: Int) {
        actionTaker.onUserSelected(i)
    }

    override fun openSubItem(item: AppSubItem?, cachedJson: String?) {
    }


    override fun setLoading(loading: Boolean) {
    }

    override fun setPosition(pos: Int) {
    }

    override fun onDialogOkClick(dialog: DialogFragment, userInput: String): Boolean {
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val callbacks = actionTaker
        // A key that actionTaker handles is consumed; otherwise, including when actionTaker is
        // null, default handling runs.
        if (callbacks != null && callbacks.onKeyDown(keyCode, event)) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPositiveButtonClicked(dialog: DialogInterface, type: DialogType) {
        when (type) {
            // Only CODE_EXPIRED acts; other types here, and all negative and neutral clicks, do
            // nothing.
            DialogType.CODE_EXPIRED -> onDestroy2()
            else -> {}
        }
    }

    override fun onNegativeButtonClicked(dialog: DialogInterface, type: DialogType) {
        when (type) {
            else -> {}
        }
    }

    override fun onNeutralButtonClicked(dialog: DialogInterface, type: DialogType) {
        when (type) {
            else -> {}
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }


    /**
     * Handles the result of a submitted logon task.
     */
    override fun handleTaskResult(result: TaskResult) {
        when (result.requestType) {
            RequestType.Logging -> {
                // A Logging result must be an IdRequest, or this cast throws.
                val res = result as IdRequest
                // Title is the status, name the contact id, count2 the token and count the error
                // code, in onLogonResult's order.
                onLogonResult(res.getTitle(), res.getName(), res.getCount2(), res.getCount())
            }
            else -> {}
        }


    }

    override fun createNonConfigurationData(): RegistrationState {
        return RegistrationState()
    }

    /**
     * The state's fields carry this activity's flags: step holds flowMode, hasEmail holds
     * progressVisible, hasPhone holds logonInProgress and verified holds checkInProgress;
     * restoreState reads them back in the same pairing.
     */
    override fun packNonConfigurationData(): RegistrationState {
        val data = super.packNonConfigurationData() as RegistrationState
        data.step = flowMode
        data.hasEmail = progressVisible
        data.hasPhone = logonInProgress
        data.verified = checkInProgress
        return data
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 103) {
            // A cancelled or failed update clears checkInProgress so the guard in
            // proceedToNextStep lets the logon flow go on.
            if (resultCode != RESULT_OK) {
                checkInProgress = false
                updateCheckFailed = true
                resultSubject.onNext(true)
            }
        }
    }

    override fun restoreState(state: RegistrationState?) {
        super.restoreState(state)
        // Created before checkForAppUpdate at the end of this method uses it.
        appUpdateManager = AppUpdateManagerFactory.create(this)
        DCApplication.instance.prepareSession()
        // With a NavigationActivity back stack, a contact id and a pending token, the entry flow
        // is skipped and the main screen opens.
        if (NavigationActivity.backStackCount() > 0 && contactId != null) {

            val pendingToken: String? = BaseCheetahHostActivity.pendingToken
            if (pendingToken != null) {
                authToken = pendingToken
                navigateToMain()
                return
            }
        }
        AnalyticsTracker.setUserId(null)
        if (state != null) {
            // Restores the flags using the pairing from packNonConfigurationData.
            checkInProgress = state.verified
            flowMode = state.step
            progressVisible = state.hasEmail
            logonInProgress = state.hasPhone

        }
        contactId = appSettings.getContactId()
        hasApiToken = appSettings.hasApiToken()
        if (contactId != null && hasApiToken) {
            // This only records readiness; the logon itself waits for proceedToNextStep after the
            // update check.
            readyToLogon = true

        } else {
            // Without stored credentials the form is rebuilt unless a check had already run. A
            // fresh start always rebuilds it and picks Activation when hasActivation() is true.
            formChanged = !checkInProgress
            if (state == null) {
                formChanged = true
                flowMode = if (appSettings.hasActivation()) RegistrationStep.Activation
                else RegistrationStep.Registration
            }
        }
        if (progressVisible) showProgressDialog(this)
        appPackageName = applicationContext.packageName
        DCApplication.instance.bindSession(getActivity())
        // The update check runs once per process.
        if (!updateFlowActive) {
            checkForAppUpdate()
        }
    }

    override fun onStart() {
        super.onStart()

        if (!updateCheckFailed) {
            // Only a true value triggers proceedToNextStep; the value passes through unchanged and
            // the subscriber ignores it.
            subscription = resultSubject.map { result ->
                if (result) {
                    proceedToNextStep()
                }
                result
            }.subscribe({
                // NO-OP
            }, { throwable ->
                Log.e("", throwable.message.toString())
                Logger.e(throwable, "")
                CrashReporter.recordThrowable(throwable)
            })
        } else {
            // The check already ended before this start, so there is nothing to wait for.
            proceedToNextStep()
        }
    }

    companion object {
        /**
         * Shared by all instances in the process, so a recreated activity sees a check that an
         * earlier instance started or ended.
         */
        private var updateFlowActive = false
        private var appPackageName: String? = null
        /**
         * Nothing in this class resets it, so once it is set every later onStart proceeds at once.
         */
        private var updateCheckFailed = false
    }

    override fun onStop() {
        subscription?.dispose()
        subscription = null
        if (isChangingConfigurations) {
            // On a configuration change the background image drawable is released.
            findViewById<ImageView>(R.id.ep_bg)?.setImageDrawable(null)
        }
        super.onStop()
        dismissProgressDialog()
    }
    override fun onPause() {
        super.onPause()
        dismissProgressDialog()
    }


    override fun onResume() {
        super.onResume()
        // Resume an immediate update that is still in progress.
        resumeInProgressUpdate()
    }

    override fun getName(): String {
        return "DirectoryEntryPoint"
    }
}
