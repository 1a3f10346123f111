/*
 * Runs the login-code step. The user types a code, and Enter, the IME Next action or submit builds
 * a RegisterUserTask that is handed to the controller. Results arrive in onTaskCompleted, where
 * handleActivationResult does one of three things: stores the session and starts a full sync,
 * offers a chooser when several contacts match, or shows an error. onUserSelected takes the index
 * of a listed contact and reruns activation with the stored code plus that contact's id and first
 * group id. The code and the contact list survive configuration changes through
 * packNonConfigurationData and loadNonConfigurationData, so a choice made after a rotation still
 * finds both.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException
import app.core.AlertDialogs
import app.core.AnalyticsTracker
import dialogs.ContactSelectionDialog
import dialogs.SimpleDialog
import app.model.contact.ContactSnapshot
import app.request.ProfileRequest
import app.request.RequestType
import app.request.TaskResult
import app.permission.core.ActivationHelper
import app.permission.core.PreferencesManager
import app.task.RegisterUserTask
import app.ui.ColorResolver
import app.ui.DialogType
import state.FragmentType
import ui.NonConfigState

class ActivationFragment : BaseLoginFragment(), View.OnKeyListener {

    private var inputField: EditText? = null
    private val prefs = PreferencesManager()
    /**
     * Kept so that a later failed result can dismiss the contact chooser before the retry dialog
     * appears.
     */
    private var dialog: ContactSelectionDialog? = null
    /**
     * Filled when the code matches more than one contact; onUserSelected indexes into this list by
     * position.
     */
    private var contacts: List<ContactAndProps>? = null
    /**
     * The last code passed to activate. It must be set before the chooser appears, because a
     * contact choice reuses it.
     */
    private var code: String? = null
    /**
     * Looked up again in onStart and used only as the condition for adding and removing the
     * watcher; inputField is the field that actually gets the watcher.
     */
    private var editText: EditText? = null

    override fun createStateWrapper(): NonConfigState {
        return NonConfigState()
    }

    override fun getTitle(): String {
        return "Login Code"
    }

    override fun getFragmentType(): FragmentType {
        return FragmentType.Activation
    }

    override fun getName() = "ActivationFragment"

    override fun getLayoutId() = R.layout.fragment_authorization

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        inputField = view.findViewById(R.id.edit_auth)
        view.setOnClickListener(null)
        return view
    }

    override fun onInfoDialogGetHelpClick() {

    }

    override fun onInfoDialogOkClick(isNetworkConnected: Boolean) {

    }

    /**
     * Only key-down is handled, so one press submits once. Enter and D-pad center are consumed;
     * any other key returns false and falls through to the field.
     */
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    submit()
                    return true
                }
                else -> {
                }
            }
        }
        return false
    }

    /**
     * Always returns true, so every key that reaches this method counts as handled. Only Back
     * moves the screen back.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityScreen.onBack()
        }
        return true
    }

    override fun onStart() {
        super.onStart()

        editText = requireView().findViewById<View>(R.id.edit_auth) as EditText

        // The watcher is added here and removed in onStop, so it is attached only while the
        // fragment is started.
        if (editText != null) {
            inputField?.addTextChangedListener(textWatcher)
        }
    }

    override fun onStop() {
        if (editText != null) {
            inputField?.removeTextChangedListener(textWatcher)
        }
        super.onStop()
    }

    /**
     * Only activation results are handled; results of any other request type are ignored.
     */
    override fun onTaskCompleted(result: TaskResult) {
        when (result.getRequestType()) {
            RequestType.Activation -> handleActivationResult(result as ProfileRequest)
            else -> {
            }
        }
    }

    /**
     * With no stored list or no stored code, nothing happens. Example: a contact in groups [g5,
     * g9] reactivates with g5's groupId; a contact with no groups reactivates with groupId null.
     */
    override fun onUserSelected(contactIndex: Int) {
        contacts?.let {
            val contact = it[contactIndex]
            var groupId: Long? = null
            if (contact.groups != null && contact.groups!!.size > 0) {
                groupId = contact.groups!![0]!!.groupId
            }

            //now we have all info to reactivate
            code?.let {
                activate(it, contact.contactId, groupId)
            }
        }
    }

    override fun getWaitingMessageId() = R.string.register_waiting

    /**
     * Restores what packNonConfigurationData stored, so a chooser opened before a configuration
     * change can still resolve a choice.
     */
    override fun loadNonConfigurationData(data: NonConfigState?) {
        super.loadNonConfigurationData(data)
        data?.run {
            contacts = this.contactList
            code = this.activationCode
        }
    }

    override fun onViewReady(savedInstanceState: NonConfigState?) {
        super.onViewReady(savedInstanceState)

        // Without a stored activation, a finish dialog is shown and no key, editor or back
        // listeners are attached.
        if (!checkActivationNeeded()) {
            return
        }

        inputField?.setOnKeyListener(this)
        inputField?.setOnEditorActionListener(this::onEditorAction)

        val btPrev = requireView().findViewById<View>(R.id.bt_prev) as Button
        btPrev.setOnClickListener(this::onPrevClick)
    }

    /**
     * The keyboard is hidden only when the submit button is clickable, but submitIfNotBlank runs
     * either way.
     */
    override fun submit() {
        if (submitButton.isClickable) {
            //hide the soft keyboard
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(inputField?.windowToken, 0)
        }
        submitIfNotBlank()
    }

    override fun packNonConfigurationData(): NonConfigState {
        val data = super.packNonConfigurationData()
        data.activationCode = code
        data.contactList = contacts
        return data
    }

    /**
     * Only recolors the submit button: the enabled color for any non-empty text, the disabled
     * color when the field is empty. It does not change whether the button can be clicked.
     */
    private val textWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            if (submitButton == null) return
            if (s.isNullOrEmpty().not()) {
                submitButton.setTextColor(ColorResolver.resolve(this@ActivationFragment, R.color.enabled_button))
            } else {
                submitButton.setTextColor(ColorResolver.resolve(this@ActivationFragment, R.color.disabled_button))
            }
        }
    }

    /**
     * A null source gives a retry dialog. A success with the flag unset either opens the contact
     * chooser or saves the session. Anything else goes to the failure branch. Every path returns
     * false, and onTaskCompleted discards the value.
     */
    private fun handleActivationResult(result: ProfileRequest): Boolean {
        val activationData = result.getSource()
        if (activationData == null) {
            val text = resources.getText(R.string.activation_err)
            AlertDialogs.showRetryDialog(activity, text, "ActivationActivity")
            submitButtonEnabled(false)
            AnalyticsTracker.logEvent(AnalyticsTracker.EventType.ACTIVATION_FAILED)
            return false
        }

        // A set flag is treated below as an expired code. A non-null contact list means the code
        // matched several contacts and the user must pick one, which re-enters through
        // onUserSelected.
        if (activationData.isSuccess() && !(activationData.getValue() as ContactSnapshot).isFlag()) {
            if ((activationData.getValue() as ContactSnapshot).getContacts() != null) {
                contacts = (activationData.getValue() as ContactSnapshot).getContacts()
                val activationMethod = prefs.getActivationMethod()
                dialog = ContactSelectionDialog.newInstance(contacts as List<ContactAndProps>, activationMethod)
                submitButtonEnabled(false)
                dialog?.show(parentFragmentManager, null)
            } else {
                //set activation prefs
                if (result.isEnabled()) {
                    val contactId = result.getUserId()
                    val token = result.getLabel()
                    // A contact id different from the stored one clears the stored sync state
                    // before the new id is saved. The same id, or a null id, keeps the state.
                    if (contactId != null && contactId != activityScreen.getMyContactId()) {
                        prefs.clearSyncState()
                    }

                    // The id and token are stored even when null. Proceeding and syncing happen
                    // only when both are present; otherwise the screen stays and no message is
                    // shown.
                    activityScreen.setContactId(contactId)
                    activityScreen.setAuthToken(token)
                    AnalyticsTracker.logEvent(AnalyticsTracker.EventType.ACTIVATION_COMPLETED)

                    if (contactId != null && token != null) {
                        prefs.clearActivationMethod()
                        DCApplication.instance.onActivated()
                        val extras = activityScreen.extras
                        val data = Bundle()
                        data.putString("token", token)
                        data.putLong("myContactId", contactId)
                        // The sync-reload value is carried over from the screen's extras and
                        // defaults to false.
                        data.putBoolean("sync-reload", extras.getBoolean("sync-reload", false))
                        SyncHelper.requestFullSync(requireActivity().applicationContext, data)
                        activityScreen.onProceed()
                    }
                }
                else {
                    val text = resources.getText(R.string.activation_prefs_err)
                    AlertDialogs.showRetryDialog(activity, text, "ActivationActivity")
                    submitButtonEnabled(false)
                    AnalyticsTracker.logEvent(AnalyticsTracker.EventType.ACTIVATION_FAILED)
                    return false
                }
            }
        } else {
            // Starts as the server message; the expired-code case below returns before this value
            // is used.
            var text: CharSequence? = activationData.getKey()
            // An expired code gets its own dialog and returns early (the server's answers carry a
            // nonzero code, -7, too). Otherwise a nonzero error code keeps the server message.
            when {
                activationData.getValue() != null && (activationData.getValue() as ContactSnapshot).isFlag() -> {
                    val text = resources.getText(R.string.login_code_expired)
                    submitButtonEnabled(false)
                    val dialog = SimpleDialog.newInstance(null, text.toString(), "OK", null, null, DialogType.CODE_EXPIRED)
                    dialog.show(parentFragmentManager, "simple")
                    return false
                }
                activationData.getCode() != 0 -> {
                    text = activationData.getKey()
                }
            }
            // Falls back to a generic message when the server sent none.
            if (text == null) {
                text = resources.getText(R.string.feed_parser_unknown_err)
            }
            submitButtonEnabled(false)
            AnalyticsTracker.logEvent(AnalyticsTracker.EventType.ACTIVATION_FAILED)
            // Error code -117 puts the message inline through the controller and keeps the screen.
            // Any other failure dismisses the chooser, goes back if the request itself reported
            // success, and then offers a retry.
            if (activationData.getCode() == -117) {
                controller?.setError(text.toString())
            } else {
                dialog?.dismiss()
                if (activationData.isSuccess()) activityScreen.onBack()
                AlertDialogs.showRetryDialog(activity, text, "ActivationActivity")
            }
        }

        return false
    }

    //Returns false if the application is not registered yet
    private fun checkActivationNeeded(): Boolean {
        if (prefs.hasActivation()) {
            return true
        } else {
            val text = resources.getText(R.string.activation_need_reg)
            AlertDialogs.showFinishDialog(activity, text, "ActivationActivity")
            return false
        }
    }

    /**
     * The code is stored first so that a later contact choice can reuse it. A failure in
     * ActivationHelper.prepare is only printed, and activation goes on. The task carries the saved
     * activation number and method plus the optional contact and group ids.
     */
    private fun activate(auth: String, userId: Long?, groupId: Long?) {
        code = auth
        try {
            ActivationHelper.prepare(activity)
        } catch (e: CheetahException) {
            e.printStackTrace()
        }

        val activationNumber = prefs.getActivationCode()
        val activationMethod = prefs.getActivationMethod()
        clearFocusState()
        val name = name
        val task = RegisterUserTask(name, auth, activationNumber, activationMethod, userId, groupId)
        controller?.addListener(task)
        AnalyticsTracker.logEvent(AnalyticsTracker.EventType.ACTIVATE)
    }

    private fun onPrevClick(v: View) {
        // Returns early when no screen is attached.
        val activityScreen = activityScreen ?: return
        //ignore clicks while the screen is not resumed
        if (!activityScreen.isResumed()) return
        this.activityScreen.onBack()
    }

    /**
     * Only IME Next is consumed. It submits when the button is clickable and the fragment is
     * attached, and returns true even when nothing is sent. Other actions return false, so the
     * field's default handling runs.
     */
    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        when (actionId) {
            EditorInfo.IME_ACTION_NEXT -> {
                if (submitButton.isClickable && activity != null && isAdded) {
                    //hide the soft keyboard
                    val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(inputField?.windowToken, 0)

                    submit()
                }
                return true
            }
            else -> return false
        }
    }

    private fun submitIfNotBlank() {
        val auth = inputField?.text.toString()
        // Trimming drops spaces and control characters only for this check. For example, a tab
        // plus two spaces sends nothing, while " 1234 " is sent with its spaces intact.
        if (auth.trim { it <= ' ' }.isEmpty()) {
            return
        }
        activate(auth, null, null)
    }

    companion object
}
