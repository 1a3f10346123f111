/*
 * Drives a check-in screen for a single CheckInItem, showing its open and close times, a check-in
 * or check-out button, and a coloured status bar for beacon and GPS readiness. readArguments
 * stores the registration and application ids. restoreState then loads the no-GPS flag, binds
 * views and starts observing the view model, and each item the view model emits flows through
 * bindCheckInItem into the texts, the Bluetooth request, updateStatus and updateCheckInViews. The
 * status is refreshed by beacon ranging callbacks, by Bluetooth state broadcasts and by a 3 s
 * handler loop that each onResume restarts. Confirmation dialogs end in the abstract
 * onManualCodeEntered, and request results come back through onTaskCompleted into
 * handleCheckInResult.
 */
package app.checkin

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import android.widget.ViewSwitcher
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import app.beacon.debug.BeaconDebugDialogFragment
import app.core.BluetoothHelper
import app.core.CheckInAction
import app.core.CheckInDialogs
import app.request.CheckInRequest
import app.request.RequestType
import app.request.TaskResult
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Feature
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CTU
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.CheckInMapViewModel
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.altbeacon.beacon.Beacon
import app.ui.ColorResolver
import app.ui.DialogType
import state.FragmentState2

/**
 * Base class for check-in fragments that use beacons and/or location.
 * Shows the beacon/GPS status and refreshes it periodically.
 */
abstract class BaseCheckInFragment<T : FragmentState2> : BeaconRangingFragment<T>(), View.OnClickListener {

    /**
     * Both formats are shared by every instance. utcFormat reads server timestamps as UTC, while
     * displayFormat has no zone set, so formatTime shows times in the device's default zone.
     */
    companion object {
        private val displayFormat = SimpleDateFormat("MMM dd h:mm a", Locale.US)
        private val utcFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        val mainHandler: Handler = Handler(Looper.myLooper()!!)
    }

    /**
     * The order of the constants does not matter; showStatus maps each colour to a fixed child
     * index of the status flipper.
     */
    enum class BeaconStatusColor { Green, Red, Yellow }

    /**
     * The item currently bound. bindCheckInItem compares it with each new emission to decide
     * whether texts and the beacon request must be redone, and nearly every status and button
     * method returns early while it is null.
     */
    protected var checkInItem: CheckInItem? = null

    protected var topText: TextView? = null
    protected var subText1: TextView? = null
    protected var subText2: TextView? = null

    private var snackbarSwitcher: ViewFlipper? = null
    private var greenText: TextView? = null
    private var yellowText: TextView? = null
    private var redText: TextView? = null
    protected var checkInButton: Button? = null
    protected var checkInButtonGray: Button? = null
    private var checkButtonFrame: ViewSwitcher? = null

    /**
     * True only between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on the top bar. The delayed
     * runnable checks it again before vibrating, so a released press never opens the debug sheet.
     */
    private var isTouchHeld = false
    private val longPressDelayMs = 5000L
    private val longPressHandler = Handler(Looper.getMainLooper())
    private val longPressRunnable = Runnable { vibrateAndOpenDebug() }
    private val periodicRefreshTask = PeriodicRefreshTask()
    private val noBeaconFallbackTask = NoBeaconFallbackTask()
    private var lastCheckInCode: String? = null
    private var topBar: View? = null

    /**
     * Read from the database in restoreState and passed to isGPSRequired in updateStatus.
     */
    var noGpsEnabled = false
    val timeUtils = CTU()
    /**
     * Records that this fragment has called setBluetoothRequested(true), so that onStop withdraws
     * exactly the one request it made.
     */
    private var beaconScanActive = false

    private var applicationId: Long = 0
        private set

    private var registrationId: Long = 0
        private set

    /**
     * Cleared by onReplace, after which onBluetoothStateChanged ignores every broadcast.
     */
    private var lifecycleListening = true

    val viewModel: CheckInMapViewModel by activityViewModels()

    // -------- lifecycle & setup --------
    @SuppressLint("ClickableViewAccessibility")
    override fun restoreState(myState: T?) {
        super.restoreState(myState)
        // The no-GPS flag is loaded first so that it is already set when the observers below
        // deliver an item and updateStatus runs. The lookup uses the application id, so
        // readArguments must have run before this.
        loadNoGpsFeature()
        bindViews()
        observeViewModel()

        // Holding the top bar opens the beacon debug sheet
        topBar = requireView().findViewById(R.id.top_bar)
        // Returning true consumes every touch on the bar, which is what keeps the UP and CANCEL
        // events arriving for the timer logic below.
        topBar?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                isTouchHeld = true
                // The pending call is removed on release or cancel, so lifting the finger before
                // 5000 ms opens nothing.
                longPressHandler.removeCallbacks(longPressRunnable)
                longPressHandler.postDelayed(longPressRunnable, longPressDelayMs)
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                isTouchHeld = false
                longPressHandler.removeCallbacks(longPressRunnable)
            }
            true
        }
    }

    override fun readArguments(args: Bundle?) {
        super.readArguments(args)
        // Missing keys in the bundle yield 0 from getLong. A null bundle leaves both ids at their
        // default of 0.
        args?.let {
            setRegistrationId(it.getLong("registrationId"))
            setApplicationId(it.getLong("applicationId"))
        }
    }

    override fun getName(): String = "CheckInMapFragment"
    override fun getSubtitle(): String = getString(R.string.checkin_title)

    // -------- Bluetooth bridge --------
    override fun onBluetoothStateChanged(intent: Intent) {
        // Broadcasts can arrive after the fragment is detached or replaced. These guards stop the
        // callback from touching views or the view model in that state.
        if (activity == null || controller == null) return
        if (!lifecycleListening) return

        // Off and turning-off both mark the view model as having asked for Bluetooth when the item
        // needs a beacon, and then redraw the red status. Turning-on changes nothing, and on only
        // redraws the status.
        when (BluetoothHelper.getAdapterState(intent)) {
            BluetoothAdapter.STATE_OFF,
            BluetoothAdapter.STATE_TURNING_OFF -> {
                // The flag is set at most once, because the condition checks that it is still
                // false. It lives in the activity-scoped view model, so it outlasts this fragment.
                checkInItem?.let {
                    val isBeaconRequired = it.isBeaconRequired(CheckInAction.fromCheckInItem(it))
                    if (isBeaconRequired && !viewModel.askedSystemForBluetooth) {
                        viewModel.askedSystemForBluetooth = true
                    }
                }
                updateStatus()
            }
            BluetoothAdapter.STATE_TURNING_ON -> { }
            BluetoothAdapter.STATE_ON -> updateStatus()
            else -> {
                checkInItem?.let {
                    val isBeaconRequired = it.isBeaconRequired(CheckInAction.fromCheckInItem(it))
                    if (isBeaconRequired && !viewModel.askedSystemForBluetooth) {
                        viewModel.askedSystemForBluetooth = true
                    }
                }
            }
        }
    }

    // -------- monitor session lifecycle --------
    override fun onReplace() {
        super.onReplace()
        lifecycleListening = false
    }

    override fun onResume() {
        super.onResume()
        // The Bluetooth request is made again here because onStop withdrew it. The refresh loop
        // restarts because it stops re-posting itself once the fragment is no longer resumed.
        startBeaconScanIfNeeded()
        scheduleRefreshTasks()
    }

    override fun onStop() {
        super.onStop()
        // Only the request this fragment made is withdrawn, so a stop without an earlier request
        // has no effect on BluetoothHelper.
        if (beaconScanActive) {
            BluetoothHelper.setBluetoothRequested(false)
            beaconScanActive = false
        }
    }

    /**
     * Called on every tick of PeriodicRefreshTask, before the status and button views are
     * refreshed.
     */
    protected open fun onPeriodicRefresh() {
        // no-op; child can override if needed
    }

    override fun onTaskCompleted(taskResult: TaskResult) {
        dismissPDialog()
        val request = taskResult.requestType
        // Only results of the CheckUserInOut type are handled, and those are cast to
        // CheckInRequest. The progress dialog is dismissed for every result, whatever its type.
        if (request == RequestType.CheckUserInOut) {
            val checkRequest = taskResult as CheckInRequest
            handleCheckInResult(checkRequest)
        }
    }

    override fun onClick(v: View) {
        // The views are recomputed before the dialog appears, so the button state reflects the
        // current time and not the last 3 s tick.
        updateCheckInViews(checkInItem)
        when (v.id) {
            R.id.check_in_button, R.id.check_in_button_gray -> confirmCheckInOrOut()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared unless it already holds the code item, and the code menu is inflated
        // in either case.
        if (menu.findItem(R.id.checkin_code) == null) menu.clear()
        inflater.inflate(R.menu.checkin_code_menu, menu)

        // tint title icons
        val attrs = intArrayOf(R.attr.title_img_color)
        // The colour comes from a theme attribute. If the theme does not define it, getResourceId
        // returns -1, and that value is what ColorResolver receives.
        val ta = requireActivity().theme.obtainStyledAttributes(attrs)
        val color = ta.getResourceId(0, -1)
        ta.recycle()

        // Every item in the menu is tinted, including items that other code added before this
        // inflate.
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.icon?.colorFilter = BlendModeColorFilterCompat
                .createBlendModeColorFilterCompat(
                    ColorResolver.resolve(this, color),
                    BlendModeCompat.SRC_ATOP
                )
        }
    }

    override fun onDialogOkClick(dialog: DialogFragment, userInput: String): Boolean {
        // Empty input shows a toast and returns false without calling onManualCodeEntered. Any
        // non-empty text is passed on as it is.
        if (TextUtils.isEmpty(userInput)) {
            Toast.makeText(activity, R.string.manual_code_empty, Toast.LENGTH_SHORT).show()
            return false
        }
        onManualCodeEntered(userInput)
        return true
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.checkin_code) {
            // The status dialog is shown only while the controller is resumed. In every other case
            // the selection is reported as not handled.
            val ctl = controller ?: return false
            if (!ctl.isResumed) return false
            updateCheckInViews(checkInItem)
            showCheckInStatusDialog()
            return true
        }
        return false
    }

    /**
     * Called with the entered manual code, or with null when the user confirmed check-in/out.
     */
    abstract fun onManualCodeEntered(code: String?)

    /**
     * Shows standard check-in/out confirmation dialogs.
     */
    protected open fun confirmCheckInOrOut() {
        val myController = this.controller ?: return
        if (!myController.isResumed) return

        // Both branches use DialogType.CHECKIN_SURE, so confirming either one reaches
        // onPositiveButtonClicked and then onManualCodeEntered(null).
        if (checkInItem?.is_checked_in == true) {
            controller?.updateFilters(
                getString(R.string.checkout_title),
                getString(R.string.checkout_are_you_sure),
                getString(R.string.dialog_get_ok_btn),
                null,
                getString(R.string.dialog_get_cancel_btn),
                DialogType.CHECKIN_SURE
            )
        } else {
            controller?.updateFilters(
                getString(R.string.checkin_title),
                getString(R.string.checkin_are_you_sure),
                getString(R.string.dialog_get_ok_btn),
                null,
                getString(R.string.dialog_get_cancel_btn),
                DialogType.CHECKIN_SURE
            )
        }
    }

    // -------- bindings into the view & viewModel --------
    open fun bindCheckInItem(item: CheckInItem?) {
        if (activity == null) return
        val c = this.controller ?: return
        // A null emission means there is no item for these ids, so the screen navigates back
        // instead of showing empty texts.
        item ?: run {
            c.goBack()
            return
        }

        topText?.text = item.name
        // The comparison uses CheckInItem's equals. An equal re-emission skips the text rebuild
        // and the scan request and only refreshes the button views.
        if (checkInItem == null || checkInItem != item) {
            checkInItem = item
            startBeaconScanIfNeeded()
            subText1?.text = getString(R.string.checkin_opens_at, formatTime(item.check_in_time_utc))
            subText2?.text = getString(R.string.checkin_closes_at, formatTime(item.check_in_end_time_utc))
            updateStatus()
        }
        updateCheckInViews(item)
    }

    open fun handleCheckInResult(checkInRequest: CheckInRequest) {
        val c = controller ?: return
        // A successful check-out also asks SyncHelper for a check-in sync, passing the contact id
        // and token in the bundle. Every success then shows the success dialog for the request's
        // action.
        if (checkInRequest.isSuccess) {
            updateCheckInViews(checkInItem)
            if (checkInRequest.location == CheckInAction.CheckOut) {
                val bundle = Bundle().apply {
                    putLong("myContactId", c.getMyContactId().toLong())
                    putString("token", c.getToken())
                }
                SyncHelper.requestCheckInSync(activity, bundle)
            }
            CheckInDialogs.showCheckInSuccess(c, checkInRequest.location, checkInRequest.type)
        } else if (checkInRequest.items != null) {
            val bound = checkInItem ?: return
            if (!c.isResumed) return
            val settings = checkInRequest.settings
            c.replaceFragment(
                CheckInAccountsFragment.newInstance(
                    checkInRequest.itemArray,
                    checkInRequest.code,
                    bound.applicationId,
                    bound.registrationId,
                    checkInRequest.beacon,
                    getLastCheckInCode(),
                    if (bound.is_checked_in) CheckInAction.CheckOut else CheckInAction.CheckIn,
                    settings.isCheckedIn,
                    settings.isCheckedOut,
                    false
                ), ""
            )
        } else {
            // The remaining case, a failure with no items, goes to the error dialog.
            CheckInDialogs.showErrorDialog(c, checkInRequest.location, checkInRequest.name, checkInRequest.count)
        }
    }

    /** Status snackbar control. */
    protected open fun showStatus(color: BeaconStatusColor?, status: String) {
        // The status bar is optional in the layout. Without it, calls are ignored and the bar
        // stays in its XML visibility.
        if (snackbarSwitcher == null) return
        snackbarSwitcher?.visibility = View.VISIBLE
        // Red shows child 0, Yellow shows child 1, and Green or a null colour shows child 2. Each
        // colour writes its own text view, so the hidden children keep their old text.
        when (color) {
            BeaconStatusColor.Red -> {
                snackbarSwitcher?.displayedChild = 0
                redText?.text = status
            }
            BeaconStatusColor.Yellow -> {
                snackbarSwitcher?.displayedChild = 1
                yellowText?.text = status
            }
            else -> {
                snackbarSwitcher?.displayedChild = 2
                greenText?.text = status
            }
        }
    }

    protected open fun updateCheckInViews(item: CheckInItem?) {
        if (item == null) return
        val now = Date()
        // If either the start time or the end time cannot be read, the method returns and the
        // buttons keep their last state. The check-out time is allowed to be null.
        val checkInStart = item.getCheckInTimeUTC(timeUtils.yyyy_MM_dd__HHmmss__UTC) ?: return
        val checkInEnd = item.getCheckInEndTimeUTC(timeUtils.yyyy_MM_dd__HHmmss__UTC) ?: return
        val checkOut = item.getCheckOutTimeUTC(timeUtils.yyyy_MM_dd__HHmmss__UTC)

        // The time checks run in order. Before the start, the gray button is shown enabled. Before
        // the end, the main button is enabled. After the end, the main button stays enabled only
        // for an item that is already checked in.
        if (!item.is_checked_out) {
            when {
                now.before(checkInStart) -> showCheckOutButton(true)
                now.before(checkInEnd) -> {
                    showCheckInButton(true)
                    if (item.is_checked_in) {
                        subText1?.text = if (item.type == CheckInItem.ServerCheckInType.IN_ONLY)
                            getString(R.string.checkin_attendance_recorded)
                        else
                            getString(R.string.checkin_checkout_at_the_end)
                        subText2?.text = null
                    }
                }
                // A missing check-out time counts as still open. For example, with now past the
                // end and checkOut null, an item that is not checked in gets a disabled button and
                // the text showing when check-in closed.
                checkOut == null || now.before(checkOut) -> {
                    if (item.is_checked_in) {
                        showCheckInButton(true)
                        subText1?.text = if (item.type == CheckInItem.ServerCheckInType.IN_ONLY)
                            getString(R.string.checkin_attendance_recorded)
                        else
                            getString(R.string.checkin_checkout_at_the_end)
                    } else {
                        showCheckInButton(false)
                        subText1?.text = getString(R.string.checkin_closed_at, formatTime(item.check_in_end_time_utc))
                    }
                    subText2?.text = null
                }
                // Smart-cast leaves checkOut non-null here. This branch gives the same result as
                // the one above and is reached only when the check-out time is not after now.
                checkOut.before(now) -> {
                    if (item.is_checked_in) {
                        showCheckInButton(true)
                        subText1?.text = if (item.type == CheckInItem.ServerCheckInType.IN_ONLY)
                            getString(R.string.checkin_attendance_recorded)
                        else
                            getString(R.string.checkin_checkout_at_the_end)
                    } else {
                        showCheckInButton(false)
                        subText1?.text = getString(R.string.checkin_closed_at, formatTime(item.check_in_end_time_utc))
                    }
                    subText2?.text = null
                }
            }

            // For IN_ONLY items, a completed check-in hides both buttons because there is nothing
            // left to do. Other types switch the label from check-in to check-out once the item is
            // checked in.
            if (item.type != CheckInItem.ServerCheckInType.IN_ONLY) {
                val resId = if (item.is_checked_in) R.string.check_out_button else R.string.check_in_button
                checkInButton?.setText(resId)
                checkInButtonGray?.setText(resId)
            } else {
                if (item.is_checked_in) {
                    subText1?.text = getString(R.string.checkin_you_already_checked_in)
                    subText2?.text = null
                    checkInButton?.visibility = View.GONE
                    checkInButtonGray?.visibility = View.GONE
                } else {
                    checkInButton?.setText(R.string.check_in_button)
                    checkInButtonGray?.setText(R.string.check_in_button)
                }
            }
        } else {
            // A checked-out item hides both buttons whatever the time, and none of the time
            // comparisons above run.
            checkInButton?.visibility = View.GONE
            checkInButtonGray?.visibility = View.GONE
            subText1?.text = getString(R.string.checkin_you_already_checked_out)
            subText2?.text = null
        }
    }

    protected fun formatTime(time: String?): String? {
        // A null time gives null. A string that cannot be parsed is returned unchanged, so the raw
        // server text is shown rather than an empty field.
        if (time == null) return null
        return try {
            val date = utcFormat.parse(time)
            if (date != null) displayFormat.format(date) else null
        } catch (e: ParseException) {
            time
        }
    }

    fun updateStatus() {
        checkInItem ?: return
        if (snackbarSwitcher == null) return

        var statusMessage: String
        var statusColor: BeaconStatusColor
        val checkInAction = CheckInAction.fromCheckInItem(checkInItem!!)

        // The checks go in priority order. A ranged beacon always means Green, even when GPS is
        // required. A required beacon that is missing means Red, with the text depending on
        // whether Bluetooth is on. Only after that is GPS accuracy considered.
        if (beaconViewModel.closestBeacon.value != null) {
            statusMessage = getString(R.string.checkin_beacon_connected)
            statusColor = BeaconStatusColor.Green
        } else if (checkInItem?.isBeaconRequired(checkInAction) == true) {
            statusMessage = if (BluetoothHelper.isBluetoothOn()) {
                getString(R.string.checkin_beacon_searching)
            } else {
                getString(R.string.checkin_beacon_required_bluetooth_off)
            }
            statusColor = BeaconStatusColor.Red
        } else if (
            checkInItem?.isGPSRequired(
                checkInAction,
                beaconViewModel.closestBeacon.value != null,
                noGpsEnabled == true
            ) == true
        ) {
            // The 0F default never decides the result, because a null location is caught by the
            // first branch.
            val accuracy = beaconViewModel.lastLocation?.accuracy ?: 0F
            when {
                beaconViewModel.lastLocation == null -> {
                    statusMessage = getString(R.string.checkin_no_gps_location)
                    statusColor = BeaconStatusColor.Red
                }
                // Higher values fall into worse bands. For example, an accuracy of 100 fails the
                // 163 test, passes the 48 test and shows the average-GPS text in Yellow, while 30
                // shows Green.
                accuracy > 163f -> {
                    statusMessage = getString(R.string.checkin_poor_gps)
                    statusColor = BeaconStatusColor.Red
                }
                accuracy > 48f -> {
                    statusMessage = getString(R.string.checkin_average_gps)
                    statusColor = BeaconStatusColor.Yellow
                }
                else -> {
                    statusMessage = getString(R.string.checkin_strong_gps)
                    statusColor = BeaconStatusColor.Green
                }
            }
        } else {
            // The item needs neither a beacon nor GPS, so the bar simply reports OK in green.
            statusMessage = getString(R.string.label_ok)
            statusColor = BeaconStatusColor.Green
        }

        showStatus(statusColor, statusMessage)
    }

    /** Looks up the views and sets the button click listeners. */
    protected open fun bindViews() {
        topText = requireView().findViewById(R.id.top_text)
        subText1 = requireView().findViewById(R.id.sub_text1)
        subText2 = requireView().findViewById(R.id.sub_text2)

        checkInButton = requireView().findViewById<Button>(R.id.check_in_button)?.apply {
            // Both buttons share this fragment as their click listener, and onClick tells them
            // apart by view id.
            setOnClickListener(this@BaseCheckInFragment)
        }
        checkInButtonGray = requireView().findViewById<Button>(R.id.check_in_button_gray)?.apply {
            setOnClickListener(this@BaseCheckInFragment)
        }
        checkButtonFrame = requireView().findViewById(R.id.check_button_frame)

        redText = requireView().findViewById(R.id.red_text)
        greenText = requireView().findViewById(R.id.green_text)
        yellowText = requireView().findViewById(R.id.yellow_text)
        snackbarSwitcher = requireView().findViewById(R.id.snackbar_switcher)
    }

    /** Observe related view models. */
    protected open fun observeViewModel() {
        // The observers are tied to viewLifecycleOwner, so they stop when the view is destroyed.
        // The first item delivered triggers bindCheckInItem and the scan request.
        viewModel.getCheckInItem(getRegistrationId(), getApplicationId())?.observe(viewLifecycleOwner) { item ->
            bindCheckInItem(item)
        }
        viewModel.getFeaturesByFeatureName(getRegistrationId(), getApplicationId()).also { list ->
            list.removeObservers(this)
            list.observe(viewLifecycleOwner) { map -> handleFeatures(map) }
        }
    }

    // -------- helpers --------

    private fun loadNoGpsFeature() {
        val appId = getApplicationId()
        // This is a synchronous query on the calling thread. A missing feature row leaves GPS
        // handling at its default, with the flag false.
        val noGPS = AppDatabase.shared().featureModel().getNoGPSFeatureByApplicationId(appId.toString())
        noGpsEnabled = noGPS?.isEnabled ?: false
    }

    private fun vibrateAndOpenDebug() {
        // The flag is checked again because the runnable may run after a release that came too
        // late to cancel it.
        if (isTouchHeld) {
            // VibratorManager exists only from API 31 (S). Older releases use the Vibrator
            // service, and both paths vibrate for 300 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager =
                    requireActivity().getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                val vibrator = vibratorManager.defaultVibrator
                vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                val vibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                @Suppress("DEPRECATION")
                vibrator.vibrate(300)
            }
            showBeaconDebugSheet()
        }
    }

    fun showBeaconDebugSheet() {
        val sheet = BeaconDebugDialogFragment()
        sheet.show(parentFragmentManager, "BeaconDebugBottomSheet")
    }

    protected fun startBeaconScanIfNeeded() {
        val item = checkInItem ?: return
        // Either beacon requirement, check-in or check-out, turns on the Bluetooth request. It is
        // made once until onStop withdraws it, so the counted request stays paired.
        val shouldScan = item.isRequire_check_out_beacon || item.isRequire_check_in_beacon
        if (shouldScan && !beaconScanActive) {
            BluetoothHelper.setBluetoothRequested(true)
            beaconScanActive = true
        }
    }

    protected open fun scheduleRefreshTasks() {
        val handler = mainHandler
        // The first status refresh comes after 3 s and then repeats every 3 s. The no-beacon
        // fallback fires only once, after 10 s. Every onResume replaces any pending pair.
        handler.removeCallbacks(periodicRefreshTask)
        handler.removeCallbacks(noBeaconFallbackTask)
        handler.postDelayed(periodicRefreshTask, 3000)
        handler.postDelayed(noBeaconFallbackTask, 10_000)
    }

    protected inner class PeriodicRefreshTask : Runnable {
        override fun run() {
            // The task re-posts itself only while RESUMED. The first tick after a pause ends the
            // loop, and onResume starts it again.
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                onPeriodicRefresh()
                updateStatus()
                updateCheckInViews(checkInItem)
                mainHandler.postDelayed(this, 3000)
            }
        }
    }

    protected inner class NoBeaconFallbackTask : Runnable {
        override fun run() {
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                // A second startRanging is attempted only if no beacon has been found within 10 s
                // of resuming.
                if (beaconViewModel.closestBeacon.value == null) {
                    startRanging()
                }
            }
        }
    }

    override fun onBeaconsRanged(beacons: Collection<Beacon>) {
        super.onBeaconsRanged(beacons)
        beaconViewModel.currBeaconsDetected.value = beacons
        // An empty collection sets closestBeacon to null, so the next updateStatus falls back to
        // the beacon-required or GPS checks.
        val closest = beacons.minByOrNull { it.distance }
        beaconViewModel.closestBeacon.value = closest
        // The view model values are updated even when the lifecycle is below CREATED. Only the
        // view refresh is skipped in that state.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
        updateStatus()
    }

    private fun handleFeatures(features: Map<String, Feature>?) {
        // A custom region is configured only when all three self-check-in features are present;
        // otherwise the default region is used. Ranging starts in both cases.
        if (features != null &&
            features["selfCheckInUUID"] != null &&
            features["selfCheckInMajor"] != null &&
            features["selfCheckInMinor"] != null
        ) {
            val uuidFeature = features["selfCheckInUUID"] ?: return
            val majorFeature = features["selfCheckInMajor"] ?: return
            val minorFeature = features["selfCheckInMinor"] ?: return
            // Major and minor values that are not numeric reach configureRegion as null.
            configureRegion(uuidFeature.value, majorFeature.value?.toIntOrNull(), minorFeature.value?.toIntOrNull())
            startRanging()
        } else {
            setupDefaultRegion()
            startRanging()
        }
    }

    private fun showCheckInStatusDialog() {
        val item = checkInItem ?: return

        // A checked-out item always gets the already-checked-out dialog, whatever the time.
        if (item.is_checked_out) {
            controller?.updateFilters(
                getString(R.string.checkin_manual_title),
                getString(R.string.checkin_you_already_checked_out),
                null,
                null,
                getString(R.string.dialog_get_ok_btn),
                DialogType.CHECKIN_ALREADY_CHECKED_OUT
            )
            return
        }

        val currentDate = Date()
        val checkInEnd = item.getCheckInEndTimeUTC(timeUtils.yyyy_MM_dd__HHmmss__UTC)

        // Before the end time, only an informational message is shown. After it, a CHECKIN_SURE
        // dialog is shown with the closing time, and its positive button still reaches
        // onManualCodeEntered(null).
        if (currentDate.before(checkInEnd)) {
            controller?.showMessage(getString(R.string.checkin_manual_title), getString(R.string.checkin_msg))
        } else {
            controller?.updateFilters(
                getString(R.string.checkin_manual_title),
                getString(R.string.checkin_has_closed_at, formatTime(item.check_in_end_time_utc)),
                null,
                null,
                getString(R.string.dialog_get_ok_btn),
                DialogType.CHECKIN_SURE
            )
        }
    }

    override fun onNegativeButtonClicked(dialog: DialogInterface, type: DialogType) {
        when (type) {
            // Only CHECKIN_SURE dialogs are dismissed here. Other dialog types are left to
            // whatever else handles them.
            DialogType.CHECKIN_SURE -> dialog.dismiss()
            else -> { /* no-op */ }
        }
    }

    override fun onPositiveButtonClicked(dialog: DialogInterface, type: DialogType) {
        when (type) {
            DialogType.CHECKIN_SURE -> {
                dialog.dismiss()
                // The dialog is dismissed before onManualCodeEntered runs, and null tells the
                // subclass that this is a confirmation and not a typed code.
                onManualCodeEntered(null)
            }
            else -> { /* no-op */ }
        }
    }

    protected open fun showCheckInButton(show: Boolean) {
        // Child 0 of the frame holds the main button. Enabling it and switching its text colour
        // are done together, so the label colour follows the enabled state.
        checkButtonFrame?.displayedChild = 0
        checkInButton?.isEnabled = show
        if (show) {
            checkInButton?.setTextColor(Color.parseColor("#FFFFFF"))
        } else {
            checkInButton?.setTextColor(Color.parseColor("#AAFFFFFF"))
        }
    }

    protected open fun showCheckOutButton(show: Boolean) {
        // Child 1 of the frame holds the gray button. updateCheckInViews uses it before the
        // check-in window opens.
        checkButtonFrame?.displayedChild = 1
        checkInButtonGray?.isEnabled = show
        if (show) {
            checkInButtonGray?.setTextColor(Color.parseColor("#FFFFFF"))
        } else {
            checkInButtonGray?.setTextColor(Color.parseColor("#AAFFFFFF"))
        }
    }

    protected open fun setRegistrationId(registrationId: Long) {
        this.registrationId = registrationId
    }

    protected open fun setApplicationId(applicationId: Long) {
        this.applicationId = applicationId
    }

    protected open fun getApplicationId(): Long = applicationId

    protected open fun getRegistrationId(): Long = registrationId

    protected open fun getLastCheckInCode(): String? = lastCheckInCode
}
