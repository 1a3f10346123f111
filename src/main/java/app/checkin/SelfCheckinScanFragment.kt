/*
 * Runs a self check-in screen that reads barcodes from the camera and submits the scanned code as
 * a check-in. CameraX preview and image-analysis use cases are bound once CameraXViewModel
 * delivers the camera provider and camera permission is held. Each frame goes to an ML Kit barcode
 * scanner on one background thread, and a valid new code is stored in scannedValue, beeped,
 * flashed and passed to onManualCodeEntered, which queues a CheckInTask with the controller.
 * handleCheckInResult then shows a green or red frame or switches to an accounts fragment, and
 * ResetScanRunnable clears a successful result five seconds after the scan. The observed
 * CheckInItem's check-in, check-in-end and check-out times decide the button's mode and
 * visibility, and a button only appears while a code is held.
 */
package app.checkin

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import com.seltetor.cheetahdirectoryandroidlib.BasePermissionsAwareActivity
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem.ServerCheckInType
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.CameraXViewModel
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import app.core.CheckInAction
import app.core.CrashReporter
import app.core.ErrorMessages
import app.request.CheckInRequest
import app.task.CheckInTask
import validation.BarcodeValidator
import app.ui.DialogType
import state.FragmentState2
import state.FragmentType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The type argument is the holder that packNonConfigurationData fills and loadNonConfigurationData
 * reads back, carrying scannedValue across recreation alongside the Bundle-saved result fields.
 */
class SelfCheckinScanFragment : BaseCheckInFragment<SelfCheckinScanFragment.NonConfigurationState>() {

    companion object {
        /**
         * SimpleDateFormat is not thread-safe, so this shared instance must be used from one
         * thread at a time.
         */
        private val utcFormat2: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            this.timeZone = TimeZone.getTimeZone("UTC")
        }

        /**
         * FOREGROUND_SERVICE is reported as granted without a check; any other permission goes
         * through ContextCompat, and ctx must be non-null or the !! throws.
         */
        private fun checkPermission(ctx: Context?, perm: String): Boolean {
            return if (Manifest.permission.FOREGROUND_SERVICE == perm) {
                true
            } else if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx!!, perm)) {
                Log.i("SelfCheckinAdminScan", "Permission granted: $perm")
                true
            } else {
                Log.i("SelfCheckinAdminScan", "Permission NOT granted: $perm")
                false
            }
        }

        /**
         * The id keys must match the ones readArguments reads, which falls back to -1 for a
         * missing id.
         */
        fun createInstance(registrationId: Long, applicationId: Long, title: String?): SelfCheckinScanFragment {
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putLong("registrationId", registrationId)
            bundle.putLong("applicationId", applicationId)
            val fragment = SelfCheckinScanFragment()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Formats month abbreviation, day, 12-hour time and AM/PM in the device's default time
         * zone, since none is set; shares the thread rule of utcFormat2.
         */
        private val timeFormat: SimpleDateFormat = SimpleDateFormat("MMM dd h:mm a", Locale.US)
    }

    /**
     * Clears a successful result once 5 s have passed since scannedTimestamp; if it runs earlier
     * it re-posts itself for the remainder, e.g. run 3200 ms after the scan gives diff 3200 and a
     * re-post after 1800 ms.
     */
    inner class ResetScanRunnable : Runnable {
        override fun run() {
            // When not resumed it stops without re-posting, so the chain only resumes when
            // scheduleRefreshTasks or handleCheckInResult posts it again.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                return
            }

            // There is nothing to clear unless a successful result and a held code both exist; a
            // failed result stays on screen until cleared by hand or by a new scan.
            if (scannedTimestamp == null || !success || resultText == null || this@SelfCheckinScanFragment.getLastCheckInCode().isNullOrEmpty()) {
                return
            }

            val now = System.currentTimeMillis()
            val endFlashTime = scannedTimestamp!!
            // Clamping to 0 keeps the re-post delay at or below 5000 ms when the timestamp lies
            // ahead of the clock, such as after a restore from saved state.
            val diff = max(0L, now - endFlashTime)
            if (diff >= 5000L) {
                clearScanResult()
            } else {
                mainHandler.postDelayed(this, 5000L - diff)
            }
        }
    }

    /**
     * A single instance lets removeCallbacks cancel any pending post before a new one is queued.
     */
    private val resetScanRunnable = ResetScanRunnable()
    private val cameraViewModel: CameraXViewModel by viewModels()
    private val checkMarkEmojiNumber = '\u2714'.code
    private val checkMarkEmoji = String(Character.toChars(checkMarkEmojiNumber))
    private var beepPlayer: MediaPlayer? = null
    /**
     * Cycles through 0, 1, 2 to pick the scanTimestamps slot for each tap on the result field.
     */
    private var scanIndex = 0
    private var resultText: String? = null
    /**
     * resultText, errorCode, success and progressShowing mirror the result on screen and are saved
     * in onSaveInstanceState so onViewStateRestored can redraw it.
     */
    private var errorCode = 0
    private var success = false
    private var progressShowing = false
    /**
     * Wall-clock milliseconds of the last accepted scan, or null when there is none.
     */
    private var scannedTimestamp: Long? = null
    private var registrationId2 = 0L
    private var applicationId2 = 0L
    private var previewView: PreviewView? = null // preview container

    /**
     * The code currently held; getLastCheckInCode returns it, CheckInTask receives it, and the
     * button overrides hide both buttons while it is null or empty.
     */
    private var scannedValue: String? = null

    private var scanResultField: EditText? = null
    private var clearButton: Button? = null
    private var checkmarkView: ImageView? = null

    private var progressBar: ProgressBar? = null
    private var greenText2: TextView? = null
    private var redText2: TextView? = null
    private var redFrame: View? = null
    private var greenFrame: View? = null

    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * The three most recent tap times on the result field, written round-robin; a slot that was
     * never written stays 0.
     */
    private val scanTimestamps = longArrayOf(0, 0, 0)
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    private var cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
    private var checkMode: CheckInAction = CheckInAction.CheckIn

    /**
     * One thread means frames are analysed one at a time in arrival order; it is shut down in
     * onDestroy.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private val requiredPermissions: Array<String> = arrayOf(Manifest.permission.CAMERA)

    private var preview: Preview? = null
    private var analysis: ImageAnalysis? = null
    private var barcodeScanner: BarcodeScanner? = null
    private var scanEnabled = false

    /**
     * True only if every entry of requiredPermissions is granted; it passes activity to
     * checkPermission, whose !! throws while the fragment is detached.
     */
    private val hasCameraPermission: Boolean get() {
        for (perm in requiredPermissions) {
            if (!checkPermission(activity, perm)) {
                return false
            }
        }
        return true
    }

    /**
     * Compares the long side divided by the short side with 4:3 and 16:9 and picks the nearer one,
     * ties going to 4:3. 1080x2400 gives 2.22, 0.89 from 1.33 and 0.44 from 1.78, so RATIO_16_9;
     * 0x0 gives NaN, every comparison fails, so RATIO_16_9.
     */
    private fun chooseAspectRatio(width: Int, height: Int): Int{
        val ratioRatio = max(width, height).toDouble() / min(width, height).toDouble()

        val diffRatio4_3 = kotlin.math.abs(ratioRatio - (4.0 / 3.0))
        val diffRatio16_9 = kotlin.math.abs(ratioRatio - (16.0/9.0))

        return if (diffRatio4_3 <= diffRatio16_9) AspectRatio.RATIO_4_3 else AspectRatio.RATIO_16_9
    }

    /**
     * The scanner is created once and reused across rebinds. Without a preview view, provider or
     * attached display it returns with nothing bound. The previous analysis use case is unbound
     * first so only one analyzer feeds scanImage, and binding to this fragment's lifecycle lets
     * CameraX start and stop it with the fragment; a bind error is logged and leaves analysis
     * unbound.
     */
    private fun bindImageAnalysis() {
        val barcodeScanner = this.barcodeScanner ?: BarcodeScanning.getClient().also { this.barcodeScanner = it }
        val view = previewView ?: return
        val cameraProvider = cameraProvider ?: return
        val rotation = view.display?.rotation ?: return

        analysis?.let {cameraProvider.unbind(it)}

        analysis = ImageAnalysis.Builder()
            .setTargetAspectRatio(targetAspectRatio)
            .setTargetRotation(rotation)
            .build()

        analysis?.setAnalyzer(
            analysisExecutor,
            { imageProxy -> scanImage(barcodeScanner, imageProxy) }
        )

        try {
            cameraProvider.bindToLifecycle(this, cameraSelector, analysis)
        } catch (e: IllegalStateException) {
            Log.e("SelfCheckinAdminScan", e.message ?: "IllegalStateException")
        } catch (e: IllegalArgumentException) {
            Log.e("SelfCheckinAdminScan", e.message ?: "IllegalArgumentException")
        }
    }

    /**
     * Preview first, then analysis; each one silently skips itself when its prerequisites are not
     * there yet.
     */
    private fun bindCamera() {
        bindPreview()
        bindImageAnalysis()
    }

    /**
     * preview stays null until bindPreview gets past its display check, so calls from onResume and
     * each onPeriodicRefresh keep retrying until the camera is bound and then do nothing.
     */
    private fun startCameraIfReady() {
        if (hasCameraPermission && preview == null && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            bindCamera()
        }
    }

    /**
     * Same steps as bindImageAnalysis: unbind the old use case, build one matching the display's
     * aspect ratio and rotation, attach the PreviewView's surface provider, then bind to this
     * fragment's lifecycle, logging a bind error.
     */
    private fun bindPreview() {
        val cameraProvider = cameraProvider ?: return
        val view = previewView ?: return
        val rotation = view.display?.rotation ?: return

        preview?.let { cameraProvider.unbind(it) }

        preview = Preview.Builder()
            .setTargetAspectRatio(targetAspectRatio)
            .setTargetRotation(rotation)
            .build()

        preview!!.setSurfaceProvider(view.surfaceProvider)

        try {
            cameraProvider.bindToLifecycle(this, cameraSelector, preview)
        } catch (e: IllegalStateException) {
            Log.e("SelfCheckinAdminScan", "" + e.message)
        } catch (e: IllegalArgumentException) {
            Log.e("SelfCheckinAdminScan", "" + e.message)
        }
    }

    /**
     * Alternates fade-in and fade-out over six 100 ms passes (repeatCount 5 plus the first) after
     * a 20 ms offset; fillAfter is left unset, so the field draws normally once it ends.
     */
    private fun flashScanResult() {
        val textField = scanResultField ?: return
        val anim = AlphaAnimation(0.0f, 1.0f)

        anim.duration = 100
        anim.startOffset = 20
        anim.repeatMode = Animation.REVERSE
        anim.repeatCount = 5

        textField.startAnimation(anim)
    }

    /**
     * Maximum of the three slots; with untouched slots still 0 this is simply the newest tap.
     */
    private val lastValidScanTimestamp: Long
        get() = max(max(scanTimestamps[0], scanTimestamps[1]), scanTimestamps[2])

    /**
     * Minimum of the three slots; while any slot is still 0 this is 0, so the spread in
     * handleRepeatedScan is far above 0.5 s until three taps are recorded.
     */
    private val firstValidScanTimestamp: Long
        get() = min(min(scanTimestamps[0], scanTimestamps[1]), scanTimestamps[2])

    private fun resetScanTimestamps() {
        scanTimestamps[0] = 0
        scanTimestamps[1] = 0
        scanTimestamps[2] = 0
    }

    /**
     * Uses the real display size, including system bars; with no attached display the metrics stay
     * 0x0 and chooseAspectRatio returns RATIO_16_9.
     */
    private val targetAspectRatio: Int get() {
        val metrics = DisplayMetrics()
        previewView?.display?.getRealMetrics(metrics)
        return chooseAspectRatio(metrics.widthPixels, metrics.heightPixels)
    }

    private fun isValidCode(code: String?): Boolean {
        if (code.isNullOrEmpty()) {
            return false
        }

        return BarcodeValidator.isValid(code)
    }

    /**
     * Runs from the Task success listener, which without an executor is called on the main thread.
     * Only the first barcode of a frame counts. A valid code equal to the held one is not
     * resubmitted, so holding the camera over one code sends a single check-in. clearScanResult
     * runs before the assignment because it nulls scannedValue, and scannedTimestamp is set before
     * submission so ResetScanRunnable can time the result. Passing null means no typed code; the
     * scanned one travels through getLastCheckInCode.
     */
    private fun onBarcodesDetected(result: List<Barcode>) {
        if (result.isEmpty()) {
            return
        }

        val rawValue = result[0].rawValue
        val valid = isValidCode(rawValue)

        if (rawValue != null && valid && rawValue != getLastCheckInCode()) {
            clearScanResult()
            scannedValue = rawValue
            playBeep()
            flashScanResult()
            scannedTimestamp = System.currentTimeMillis()
            onManualCodeEntered(null)
        }
        // Any valid code, repeats included, refreshes the field and buttons on every frame it
        // appears in.
        if (valid) {
            updateScanUi(rawValue)
        }
    }

    /**
     * scannedValue is dropped even when views are not bound; with views bound both frames are
     * hidden and updateScanUi(null) empties the field, hides the checkmark and hides the button.
     */
    private fun clearScanResult() {
        scannedValue = null
        if (scanResultField == null) {
            return
        }
        greenFrame?.visibility = View.GONE
        redFrame?.visibility = View.GONE
        resultText = null
        updateScanUi(null)
    }

    override fun getApplicationId(): Long = applicationId2

    override fun getRegistrationId(): Long = registrationId2

    override fun createStateWrapper(): NonConfigurationState {
        return NonConfigurationState()
    }

    /**
     * Also read by ResetScanRunnable and passed to CheckInTask, so this is the single source of
     * the current code.
     */
    override fun getLastCheckInCode(): String? {
        return scannedValue
    }

    /**
     * beepPlayer is null from onPause until onResume creates it again, and MediaPlayer.create
     * returns null on failure; in both cases no sound plays.
     */
    private fun playBeep() {
        beepPlayer?.start()
    }

    @SuppressLint("UnsafeExperimentalUsageError", "UnsafeOptInUsageError")
    private fun scanImage(barcodeScanner: BarcodeScanner, imageProxy: ImageProxy) {
        val inputImage = InputImage.fromMediaImage(imageProxy.image!!, imageProxy.imageInfo.rotationDegrees)
        barcodeScanner.process(inputImage)
            .addOnSuccessListener {result -> onBarcodesDetected(result)}
            .addOnFailureListener {ex -> onScanFailure(ex)}
            .addOnCompleteListener {task -> closeImageProxy(imageProxy, task)}
    }

    private fun onScanFailure(ex: Exception) {
        CrashReporter.recordThrowable(ex)
        Log.e("SelfCheckinAdminScan", ex.message ?: "$ex")
    }

    private fun closeImageProxy(imageProxy: ImageProxy, task: Task<*>) {
        imageProxy.close()
    }

    /**
     * Called from onPause so the player does not outlive the visible screen; onResume creates a
     * new one.
     */
    private fun releaseBeep() {
        beepPlayer?.release()
        beepPlayer = null
    }

    /**
     * The stored mode picks the dialog wording in confirmCheckInOrOut and is passed to
     * CheckInAccountsFragment; both button variants get the matching label.
     */
    private fun setCheckMode(checkInMode: Boolean) {
        checkMode = if (checkInMode) CheckInAction.CheckIn else CheckInAction.CheckOut
        checkInButton?.setText(if (checkInMode) R.string.check_in_button else R.string.check_out_button)
        checkInButtonGray?.setText(if (checkInMode) R.string.check_in_button else R.string.check_out_button)
    }

    /**
     * Loaded fresh on each onResume; see playBeep for the null case.
     */
    private fun createBeep() {
        beepPlayer = MediaPlayer.create(activity, R.raw.beep_short)
    }

    /**
     * Reports scanEnabled, which nothing here sets to true.
     */
    override val locationRequired: Boolean
        get() = scanEnabled

    /**
     * True while start <= now < end, or after end once now has reached the check-out time and the
     * type is not IN_ONLY. It is false before start, when start or end is missing, and between end
     * and check-out or after end with no check-out time. Reaching check-out switches the button to
     * check-out mode even when IN_ONLY then returns false.
     */
    private val isCheckInWindowOpen: Boolean
        get() {
            val item = this.checkInItem ?: return false
            val now = Date()

            val checkInStart = item.getCheckInTimeUTC(timeUtils.yyyy_MM_dd__HHmmss__UTC) ?: return false
            val checkInEnd = item.getCheckInEndTimeUTC(timeUtils.yyyy_MM_dd__HHmmss__UTC) ?: return false
            val checkOut = item.getCheckOutTimeUTC(timeUtils.yyyy_MM_dd__HHmmss__UTC)

            if (now.before(checkInStart)) {
                return false
            }
            if (!now.before(checkInEnd)) {
                if (checkOut == null || now.before(checkOut)) {
                    return false // nothing to do now
                }
                setCheckMode(checkInMode = false)

                if (item.type == ServerCheckInType.IN_ONLY) {
                    return false
                }
            }

            return true
        }

    /**
     * Needs all three views; marks the result failed, swaps the frames and appends the wrapped
     * message for errorCode to the status text.
     */
    private fun showResult(statusMessage: String, errorCode: Int) {
        if (greenFrame == null) {
            return
        }
        else if (redFrame == null) {
            return
        }
        else if (redText2 == null) {
            return
        }

        success = false
        greenFrame?.visibility = View.GONE
        redFrame?.visibility = View.VISIBLE
        redText2?.text = statusMessage + ErrorMessages.getErrorMessageWrapped(errorCode)
    }

    /**
     * progressShowing changes only when the bar exists, so the saved flag matches what was drawn.
     */
    private fun showProgressBar() {
        if (progressBar == null) {
            return
        }

        progressBar?.visibility = View.VISIBLE
        progressShowing = true
    }

    private fun hideProgressBar() {
        if (progressBar == null) {
            return
        }

        progressBar?.visibility = View.GONE
        progressShowing = false
    }

    /**
     * Mirror of showResult: marks success, which ResetScanRunnable requires before it clears
     * anything.
     */
    private fun showSuccess(statusMessage: String) {
        if (redFrame == null) {
            return
        }
        else if (greenFrame == null) {
            return
        }
        else if (greenText2 == null) {
            return
        }

        success = true
        redFrame?.visibility = View.GONE
        greenFrame?.visibility = View.VISIBLE
        greenText2?.text = statusMessage
    }

    /**
     * A request is made only when the host is a BasePermissionsAwareActivity; the answer comes
     * back through onPermissionResult.
     */
    private fun requestCameraPermission(permission: String) {
        val port = controller
        val activity = port?.activity
        if (activity is BasePermissionsAwareActivity<*, *>) {
            activity.requestPermission(permission)
        }
    }

    /**
     * Three taps on the result field within 0.5 s from first to last show the held code in a toast
     * and reset the slots. Taps at 1000, 1200 and 1400 ms give 0.4 s and a toast; 1000, 1200 and
     * 1700 ms give 0.7 s and nothing.
     */
    private fun handleRepeatedScan() {
        val first = firstValidScanTimestamp
        val last = lastValidScanTimestamp
        val deltaSeconds = abs(last - first) / 1000.0

        if (deltaSeconds < 0.5) {
            resetScanTimestamps()
            Toast.makeText(activity, "" + getLastCheckInCode(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * scannedValue is written first because the button overrides read it. The field shows the
     * success string, not the code. With a code held, the check-in button appears while the window
     * is open and the check-out button otherwise, each labelled by the current mode.
     */
    private fun updateScanUi(value: String?) {
        scannedValue = value
        val scanMessage = getString(R.string.success)
        if (value.isNullOrEmpty()) {
            scanResultField?.setText(null)
            checkmarkView?.visibility = View.INVISIBLE
            showCheckOutButton(false)
        } else {
            scanResultField?.setText(scanMessage)
            checkmarkView?.visibility = View.VISIBLE

            if (isCheckInWindowOpen) {
                showCheckInButton(true)
            }
            else {
                showCheckOutButton(true)
            }
        }
    }

    /**
     * Each periodic refresh retries camera binding until it succeeds.
     */
    override fun onPeriodicRefresh() {
        super.onPeriodicRefresh()
        startCameraIfReady()
    }

    /**
     * Restores the code kept across recreation; a null holder leaves no code.
     */
    override fun loadNonConfigurationData(state: NonConfigurationState?) {
        super.loadNonConfigurationData(state)
        // non configuration data restored here
        scannedValue = state?.scannedValue
    }

    /**
     * Locks the activity to sensor portrait while this screen lives; onDestroy releases the lock.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun restoreState(state: NonConfigurationState?) {
        super.restoreState(state)
        val activity = requireActivity()
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }

    /**
     * Acts only while the controller is resumed. Without a held code it just shows the scan
     * prompt; otherwise it asks the controller for a CHECKIN_SURE dialog worded for the current
     * check-in or check-out mode.
     */
    override fun confirmCheckInOrOut() {
        val activityScreen = controller ?: return

        if (!activityScreen.isResumed) {
            return
        } else if (scannedValue.isNullOrEmpty()) {
            controller?.setLabel(getString(R.string.self_checkin_scan_info))
            return
        }

        controller?.updateFilters(
            getString(if (checkMode == CheckInAction.CheckIn)
                R.string.checkin_title
            else
                R.string.checkout_title),
            getString(if (checkMode == CheckInAction.CheckIn)
                R.string.checkin_are_you_sure
            else
                R.string.checkout_are_you_sure),
            getString(R.string.dialog_get_ok_btn),
            null,
            getString(R.string.dialog_get_cancel_btn),
            DialogType.CHECKIN_SURE
        )
    }

    /**
     * Fed by the LiveData observer; a null item sends the controller back. The item is stored,
     * beacon scanning started and the open and close texts set only when the item differs by
     * equals, so repeated equal emissions just refresh the views, where updateCheckInViews may
     * still override subText1.
     */
    override fun bindCheckInItem(checkInItem: CheckInItem?) {
        if (activity == null) {
            return
        }
        val itemScreen = controller ?: return

        if (checkInItem == null) {
            itemScreen.goBack()
            return
        }
        else {
            topText?.text = checkInItem.name

            val currentCheckInItem = this.checkInItem // may be null
            if (currentCheckInItem == null || currentCheckInItem != checkInItem) {
                this.checkInItem = checkInItem
                startBeaconScanIfNeeded()
                subText1?.text = getString(R.string.checkin_opens_at, formatTime(checkInItem.check_in_time_utc))
                subText2?.text = getString(R.string.checkin_closes_at, formatTime(checkInItem.check_in_end_time_utc))
            }
            updateCheckInViews(checkInItem)
        }
    }

    /**
     * Three outcomes: success shows green and restarts the 5 s reset; a non-null items list hands
     * over to CheckInAccountsFragment, only while an item is bound and the controller is resumed;
     * anything else shows red with result.count as the error code. Scanned at t with the result at
     * t+800, the runnable runs at t+5800, sees diff 5800 and clears at once.
     */
    override fun handleCheckInResult(result: CheckInRequest) {
        hideProgressBar()
        resultText = result.name
        errorCode = result.count
        if (result.isSuccess) {
            updateCheckInViews(this.checkInItem)
            showSuccess(result.name)
            mainHandler.removeCallbacks(resetScanRunnable)
            mainHandler.postDelayed(resetScanRunnable, 5000L)
        }
        else if (result.items != null) {
            val checkInItem = this.checkInItem
            if (checkInItem == null || controller?.isResumed != true) {
                return
            }
            val settings = result.settings
            val itemScreen = controller ?: return
            itemScreen.replaceFragment(CheckInAccountsFragment.newInstance(result.itemArray,
                result.code,
                checkInItem.applicationId,
                checkInItem.registrationId,
                result.beacon,
                result.note,
                checkMode,
                settings.isCheckedIn,
                settings.isCheckedOut,
                true), "")
        }
        else {
            showResult(result.name, result.count)
        }
    }

    /**
     * The cast relies on the base state coming from createStateWrapper, which returns this
     * fragment's holder.
     */
    override fun packNonConfigurationData(): NonConfigurationState {
        val state = super.packNonConfigurationData() as NonConfigurationState
        state.scannedValue = getLastCheckInCode()
        return state
    }

    /**
     * Queues a CheckInTask on the controller with action Auto; camera scans pass null as
     * enteredCode and the scanned code as the last argument, and the result arrives in
     * handleCheckInResult.
     */
    override fun onManualCodeEntered(enteredCode: String?) {
        val item = this.checkInItem ?: return
        showProgressBar()
        val itemScreen = controller ?: return

        itemScreen.addListener(
            CheckInTask(
                name,
                item,
                null,
                null,
                enteredCode,
                itemScreen.getMyContactId(),
                itemScreen.getToken(),
                CheckInAction.Auto,
                item.type,
                null,
                getLastCheckInCode()
            )
        )
    }

    override fun setApplicationId(value: Long) {
        applicationId2 = value
    }

    override fun setRegistrationId(value: Long) {
        registrationId2 = value
    }

    /**
     * Before start the mode is check-in with the check-out button; inside the window the mode is
     * check-in with the check-in button; after end with no check-out time or before it, check-out
     * mode, check-out button and closed text; after check-out, IN_ONLY hides the button, other
     * types get the check-in button and the check-out-now text. At the exact check-out millisecond
     * no branch runs and the views stay as they were.
     */
    override fun updateCheckInViews(checkInItem: CheckInItem?) {
        if (checkInItem == null) {
            return
        }

        val now = Date()

        val checkInStart = checkInItem.getCheckInTimeUTC(timeUtils.yyyy_MM_dd__HHmmss__UTC) ?: return
        val checkInEnd = checkInItem.getCheckInEndTimeUTC(timeUtils.yyyy_MM_dd__HHmmss__UTC) ?: return
        val checkOut = checkInItem.getCheckOutTimeUTC(timeUtils.yyyy_MM_dd__HHmmss__UTC)

        if (now.before(checkInStart)) {
            setCheckMode(checkInMode = true)
            showCheckOutButton(true)
        } else if (now.before(checkInEnd)) {
            setCheckMode(checkInMode = true)
            showCheckInButton(true)
        } else if (checkOut == null || now.before(checkOut)) {
            setCheckMode(checkInMode = false)
            showCheckOutButton(true)
            subText1?.text = getString(R.string.checkin_closed_at, formatTime(checkInItem.check_in_end_time_utc))
            subText2?.text = null
        } else if (checkOut.before(now)) {
            setCheckMode(checkInMode = false)

            if (checkInItem.type == ServerCheckInType.IN_ONLY) {
                subText1?.text = getString(R.string.checkin_closed_at, formatTime(checkInItem.check_in_end_time_utc))
                showCheckOutButton(false)
            }
            else {
                subText1?.text = getString(R.string.checkin_checkout_now)
                showCheckInButton(true)
            }
            subText2?.text = null
        }
    }

    /**
     * Sets the code without updateScanUi, so the field and buttons are not redrawn.
     */
    fun setScannedValue(value: String?) {
        scannedValue = value
    }

    /**
     * Observing with viewLifecycleOwner stops updates when the view is destroyed and resumes them
     * with the next view.
     */
    override fun observeViewModel() {
        val itemViewModel: LiveData<CheckInItem>? = viewModel.getCheckInAdminItem(getRegistrationId(), getApplicationId())
        itemViewModel?.observe(viewLifecycleOwner) {checkInItem -> bindCheckInItem(checkInItem)}
    }

    /**
     * This fragment handles clicks on the clear button and result field. The camera provider
     * observer binds the camera or asks for permission, and the last line redraws the field and
     * buttons from any restored code.
     */
    override fun bindViews() {
        super.bindViews()

        clearButton = requireView().findViewById(R.id.clear)
        clearButton?.setOnClickListener(this)

        greenFrame = requireView().findViewById(R.id.green_frame)
        greenText2 = requireView().findViewById(R.id.green_text)
        redFrame = requireView().findViewById(R.id.red_frame)
        redText2 = requireView().findViewById(R.id.red_text)
        progressBar = requireView().findViewById(R.id.progress_bar)
        checkmarkView = requireView().findViewById(R.id.checkmark)
        scanResultField = requireView().findViewById(R.id.scan_result)
        scanResultField?.setOnClickListener(this)
        previewView = requireView().findViewById(R.id.firePreview)

        cameraViewModel.processCameraProvider.observe(viewLifecycleOwner) {cameraProvider ->
            this.cameraProvider = cameraProvider

            if (hasCameraPermission) {
                bindCamera()
            }
            else {
                requestCameraPermission(Manifest.permission.CAMERA)
            }
        }

        updateScanUi(getLastCheckInCode())
    }

    override fun getFragmentType(): FragmentType = FragmentType.SelfAdminScan

    override fun getName(): String = "SelfCheckinAdminScanFragment"

    override fun getLayoutId(): Int = R.layout.fragment_checkin_scan

    /**
     * Without a held code, or when asked to hide, both buttons are routed through
     * showCheckOutButton(false).
     */
    override fun showCheckInButton(value: Boolean) {
        if (this.scannedValue.isNullOrEmpty() || !value) {
            showCheckOutButton(false)
        }
        else {
            super.showCheckInButton(true)
        }
    }

    /**
     * Shows the check-out button only when asked and a code is held.
     */
    override fun showCheckOutButton(value: Boolean) {
        super.showCheckOutButton(!this.scannedValue.isNullOrEmpty() && value)
    }

    override fun scheduleRefreshTasks() {
        super.scheduleRefreshTasks()
        // Starts the repeating ResetScanRunnable check 1 s after refresh tasks are scheduled,
        // replacing any pending one.
        mainHandler.removeCallbacks(resetScanRunnable)
        mainHandler.postDelayed(resetScanRunnable, 1000)
    }

    /**
     * A missing id is stored as -1.
     */
    override fun readArguments(args: Bundle?) {
        super.readArguments(args)
        if (args != null) {
            setRegistrationId(args.getLong("registrationId", -1L))
            setApplicationId(args.getLong("applicationId", -1L))
        }
    }

    /**
     * scanIndex starts at 0, so the first tap fills slot 1, then 2, then 0.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        val id = v.id

        if (id == R.id.clear) {
            clearScanResult()
        } else if (id == R.id.scan_result) {
            scanIndex = (scanIndex + 1) % 3
            scanTimestamps[scanIndex] = System.currentTimeMillis()
            handleRepeatedScan()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.withoutsearch, menu)
    }

    /**
     * Restores free orientation, stops the analysis thread from taking new frames and closes the
     * scanner; nulling it makes a later bind create a new one.
     */
    override fun onDestroy() {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        analysisExecutor.shutdown()
        barcodeScanner?.close()
        barcodeScanner = null
        super.onDestroy()
    }

    /**
     * Returning false leaves every key event unconsumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    override fun onNegativeButtonClicked(dialog: DialogInterface, type: DialogType) {
        super.onNegativeButtonClicked(dialog, type)
        dialog.dismiss()
    }

    override fun onPause() {
        super.onPause()
        releaseBeep()
    }

    /**
     * A grant binds the camera at once. A denial shows a CAMERA_RATIONALE dialog when the platform
     * says a rationale should be shown, and a CAMERA_GO_TO_SETTINGS dialog otherwise.
     */
    override fun onPermissionResult(permission: String?, granted: Boolean) {
        super.onPermissionResult(permission, granted)

        if (permission == Manifest.permission.CAMERA) {
            if (granted) {
                bindCamera()
            }
            else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                controller?.updateFilters(
                    getString(R.string.permission_title_rationale),
                    getString(R.string.perm_dialog_message_camera_permission),
                    getString(R.string.dialog_get_ok_btn),
                    null,
                    getString(R.string.dialog_get_cancel_btn),
                    DialogType.CAMERA_RATIONALE
                )
            } else {
                controller?.updateFilters(
                    getString(R.string.permission_title_rationale),
                    getString(R.string.permission_camera_settings),
                    getString(R.string.action_settings),
                    null,
                    getString(R.string.dialog_get_cancel_btn),
                    DialogType.CAMERA_GO_TO_SETTINGS
                )
            }
        }
    }

    /**
     * CAMERA_RATIONALE asks again; CAMERA_GO_TO_SETTINGS opens this app's details screen through a
     * package URI, with request code 3; other types need nothing here.
     */
    override fun onPositiveButtonClicked(dialog: DialogInterface, type: DialogType) {
        super.onPositiveButtonClicked(dialog, type)

        when (type) {
            DialogType.CAMERA_RATIONALE -> {
                dialog.dismiss()
                requestCameraPermission(Manifest.permission.CAMERA)
                return
            }
            DialogType.CAMERA_GO_TO_SETTINGS -> {
                dialog.dismiss()
                val context = activity ?: return
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", context.packageName, null)
                intent.data = uri
                Toast.makeText(activity, R.string.perm_settings_camera, Toast.LENGTH_LONG).show()
                startActivityForResult(intent, 3)
            }
            else -> {
            }
        }
    }

    /**
     * A new player is created on every resume because onPause releases the previous one.
     */
    override fun onResume() {
        super.onResume()
        Log.d("SelfCheckinAdminScan", "onResume")

        createBeep()
        startCameraIfReady()
    }

    /**
     * scannedTimestamp is written only when set; onViewStateRestored reads its absence as -1.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("check_in_task_result_str", resultText)
        outState.putInt("check_in_task_result_error_code", errorCode)
        outState.putBoolean("check_in_task_success", success)
        outState.putBoolean("pbar_showing", progressShowing)
        if (scannedTimestamp != null) {
            outState.putLong("scanned_timestamp", scannedTimestamp!!)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Asks for camera permission on each start while it is missing.
     */
    override fun onStart() {
        super.onStart()

        if (!hasCameraPermission) {
            requestCameraPermission(Manifest.permission.CAMERA)
        }
    }

    /**
     * Redraws the progress bar and the last result; a restored success, together with
     * scannedTimestamp and a held code, lets ResetScanRunnable clear it later.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            resultText = savedInstanceState.getString("check_in_task_result_str")
            errorCode = savedInstanceState.getInt("check_in_task_result_error_code", 0)
            success = savedInstanceState.getBoolean("check_in_task_success")
            progressShowing = savedInstanceState.getBoolean("pbar_showing")
            scannedTimestamp = savedInstanceState.getLong("scanned_timestamp", -1)
            // Maps the -1 default back to null, meaning no scan time.
            scannedTimestamp = if (scannedTimestamp!! < 0) null else scannedTimestamp

            if (progressShowing) {
                showProgressBar()
            } else {
                hideProgressBar()
            }

            if (resultText != null) {
                if (success) {
                    showSuccess(resultText!!)
                } else {
                    showResult(resultText!!, errorCode)
                }
            }
        }
    }

    /**
     * Carries the held code across configuration changes; the result fields use the saved-instance
     * Bundle.
     */
    class NonConfigurationState : FragmentState2() {
        var scannedValue: String? = null
    }
}
