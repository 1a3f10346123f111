/*
 * Displays one check-in item on a Google Map inside a check-in fragment and starts check-in or
 * check-out tasks for it. The MapView only works because each fragment lifecycle call (create,
 * start, resume, pause, stop, low memory, save state, destroy) is passed on to it. onMapReady
 * stores the map that getMapAsync delivers. Both onMapReady and bindCheckInItem call
 * showCheckInLocation, so the marker and circle are drawn whichever of the map or the item arrives
 * second. Before starting a task without a manual code, the device's last location is checked
 * against the item's coordinates and radius when GPS is required.
 */
package app.checkin

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.core.AppUtils
import app.core.CheckInAction
import app.core.CrashReporter
import app.task.CheckInTask
import app.ui.DialogType
import state.FragmentState2
import state.FragmentType
import util.DensityUtil
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

/**
 * Implementing OnMapReadyCallback lets onCreateView pass this fragment to getMapAsync, which later
 * calls onMapReady.
 */
class CheckInMapFragment : BaseCheckInFragment<CheckInMapFragment.CheckInMapState>(), OnMapReadyCallback {
    companion object CheckInMapFactory {
        /**
         * The ids go into the arguments Bundle rather than fields, so they survive when the
         * framework recreates the fragment.
         */
        fun newInstance(applicationId: Long, registrationId: Long): CheckInMapFragment {
            val bundle = Bundle()
            bundle.putLong("registrationId", registrationId)
            bundle.putLong("applicationId", applicationId)
            val fragment = CheckInMapFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
    private var mapView: MapView? = null
    private var googleMap: GoogleMap? = null
    /**
     * Becomes true once the marker, camera and circle have been drawn, so they are not added
     * again. onDestroyView clears it so a new map view is drawn again.
     */
    private var cameraPositioned = false
    private var permsBanner: TextView? = null
    private var topBar2: View? = null

    /**
     * Returns true only when the item, the last location, the latitude and the longitude are all
     * non-null and the distance in metres is at most item.radius. Any missing value or thrown
     * exception gives false. For example, with radius 100, a distance of 80 gives true and 120
     * gives false.
     */
    private fun isWithinCheckInRange(): Boolean {
        checkInItem?.let { item ->
            beaconViewModel.lastLocation?.let { lastLocation ->
                item.latitude?.let { latitude ->
                    item.longitude?.let { longitude ->
                        try {
                            // distanceBetween writes the distance into index 0 of the results
                            // array, so one slot is enough when only the distance is read.
                            val distanceTmp = FloatArray(1)
                            Location.distanceBetween(latitude.toDouble(), longitude.toDouble(),
                                    lastLocation.latitude, lastLocation.longitude, distanceTmp)
                            if (distanceTmp[0] <= item.radius) return true
                        } catch (ex: Exception) {
                            CrashReporter.recordThrowableWithInfo(ex, "Probably one coordinate is null")
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Each location update re-evaluates the status, because being in range depends on the latest
     * location.
     */
    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        updateStatus()
    }

    // Holding the top bar for three seconds triggers vibrateAndCheckIn()
    private var touchHeld = false
    /**
     * Bound to the main looper, so the delayed callback runs on the UI thread where views and the
     * activity can be touched.
     */
    private val longPressHandler = Handler(Looper.getMainLooper())
    private val longPressRunnable = Runnable { vibrateAndCheckIn() }
    /**
     * Returning true consumes ACTION_DOWN, which is what makes ACTION_UP reach this listener. The
     * delayed callback is removed when the touch ends; it also reads touchHeld when it fires.
     */
    private fun onTopBarTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            touchHeld = true
            // Removing first means a repeated ACTION_DOWN restarts the three-second wait instead
            // of leaving two callbacks pending.
            longPressHandler.removeCallbacks(longPressRunnable)
            longPressHandler.postDelayed(longPressRunnable, 3000)
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            touchHeld = false
            longPressHandler.removeCallbacks(longPressRunnable)
        }
        return true
    }

    private fun vibrateAndCheckIn() {
        // requireActivity would throw if the fragment were detached, so it must still be added.
        // touchHeld must also still be true.
        if (touchHeld && isAdded && activity != null) {
            // From API 31 the vibrator is obtained through VibratorManager. Older versions use the
            // Vibrator service and the long-based vibrate call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = requireActivity().getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                val vibrator = vibratorManager.defaultVibrator
                vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                val vibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(300)
            }
            showBeaconDebugSheet()
        }
    }

    /**
     * If the item, its latitude or its longitude is null, nothing is drawn and cameraPositioned
     * stays false, so a later call can still draw.
     */
    private fun showCheckInLocation() {
        checkInItem?.let { item ->
            item.latitude?.let { latitude ->
                item.longitude?.let { longitude ->
                    if (!cameraPositioned) {
                        // The camera centres on the item's coordinates at zoom 16.
                        val cameraPosition = CameraPosition.Builder()
                                .target(LatLng(latitude.toDouble(), longitude.toDouble()))
                                .zoom(16f)
                                .build()
                        googleMap?.addMarker(MarkerOptions().position(LatLng(latitude.toDouble(), longitude.toDouble())).title(item.name))
                        googleMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                        // The circle's radius is item.radius in metres. This is the same threshold
                        // isWithinCheckInRange compares against, so the shaded area matches the
                        // range check.
                        googleMap?.addCircle(CircleOptions()
                                .center(LatLng(latitude.toDouble(), longitude.toDouble()))
                                .radius(item.radius.toDouble())
                                .strokeWidth(3.0f)
                                .strokeColor(Color.parseColor("#715EA9"))
                                .fillColor(Color.parseColor("#88BEB4CF")))
                        cameraPositioned = true
                    }
                }
            }
        }
    }

    /**
     * A null item navigates back. A new item, unequal by equals, replaces checkInItem, may restart
     * beacon scanning, fills in the time texts and status, and draws the map. An equal item only
     * refreshes the title and the views.
     */
    override fun bindCheckInItem(item: CheckInItem?) {
        activity?.let { activity ->
            controller?.let { controller ->
                if (item == null) {
                    controller.goBack()
                } else {
                    topText?.text = item.name
                    if (checkInItem != item) {
                        checkInItem = item
                        startBeaconScanIfNeeded()
                        subText1?.text = getString(R.string.checkin_opens_at, formatTime(item.check_in_time_utc))
                        subText2?.text = getString(R.string.checkin_closes_at, formatTime(item.check_in_end_time_utc))
                        updateStatus()
                        // The map is drawn here only if it is already ready. Otherwise onMapReady
                        // draws it once the map arrives.
                        googleMap?.let {
                            showCheckInLocation()
                        }
                    }
                    // Runs on every bind, even when the item is unchanged, so its views follow
                    // changes in the item's state.
                    updateCheckInViews(checkInItem)
                }
            }
        }
    }

    /**
     * Starts a check-in or check-out for the current item.
     * @param beaconCode a manually entered beacon code, or null.
     */
    override fun onManualCodeEntered(beaconCode: String?) {
        val item = checkInItem ?: return
        val checkInAction = CheckInAction.fromCheckInItem(item)
        // A manually entered code skips the GPS range check entirely.
        if (beaconCode == null) {
            if (item.isGPSRequired(checkInAction, beaconViewModel.closestBeacon.value != null, noGpsEnabled)) {
                // The not-in-range dialog blocks the task only when the device is outside the
                // radius and no beacon is nearby. Either condition alone lets it proceed.
                if (!isWithinCheckInRange() && beaconViewModel.closestBeacon.value == null) {
                    controller?.updateFilters(getString(R.string.not_in_range_title),
                            getString(R.string.not_in_range_msg),
                            getString(R.string.dialog_get_ok_btn),
                            null, null, DialogType.CHECKIN_INFO)
                    return
                }
            }
        }
        // The dialog is set up before the task is queued on the controller.
        initDialog()
        // The action sent follows is_checked_in: true sends CheckOut, false sends CheckIn.
        // checkInAction above is used only for the GPS requirement test.
        controller?.let { controller ->
            controller.addListener(CheckInTask(getName(),
                    item, beaconViewModel.lastLocation, beaconViewModel.closestBeacon.value, beaconCode, controller.getMyContactId(),
                    controller.token, if (item.is_checked_in) CheckInAction.CheckOut else CheckInAction.CheckIn,
                    item.type, null, getLastCheckInCode()))
        }
    }

    override fun showStatus(color: BaseCheckInFragment.BeaconStatusColor?, status: String) {
        // The bottom map padding is 50dp converted to pixels, applied before each status is shown,
        // which insets the map's own controls from the bottom edge.
        googleMap?.setPadding(0, 0, 0, DensityUtil.dpToPx(50))
        super.showStatus(color, status)
    }

    public override fun getScreenTitle(): String {
        return "Check In Details"
    }

    override fun getFragmentType(): FragmentType {
        return FragmentType.CheckInMap
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_checkin_map
    }

    /**
     * Saved map state is read from the nested "MapViewBundle" key that onSaveInstanceState writes.
     * MapView.onCreate must run before the other MapView lifecycle calls.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = super.onCreateView(inflater, container, savedInstanceState)
        val mapViewBundle: Bundle? = savedInstanceState?.getBundle("MapViewBundleKey")
        permsBanner = view.findViewById(R.id.tv_perms_banner)
        mapView = view.findViewById(R.id.map)
        mapView?.onCreate(mapViewBundle)
        mapView?.getMapAsync(this)
        return view
    }

    /**
     * Clearing googleMap and cameraPositioned makes the next view's map get drawn again in
     * onMapReady.
     */
    override fun onDestroyView() {
        mapView?.onDestroy()
        mapView = null
        googleMap = null
        cameraPositioned = false
        super.onDestroyView()
    }

    override fun onDestroy() {
        mapView?.onDestroy()
        super.onDestroy()
    }

    /**
     * Returns false so key events are not consumed here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    /**
     * The my-location layer is turned on only when fine-location permission is already held. Later
     * grants are handled in onPermissionResult and onResume.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        googleMap?.isMyLocationEnabled = AppUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        val uiSettings = googleMap?.uiSettings
        uiSettings?.isZoomControlsEnabled = true
        uiSettings?.isZoomGesturesEnabled = true
        uiSettings?.isCompassEnabled = true
        uiSettings?.isMyLocationButtonEnabled = true
        uiSettings?.setAllGesturesEnabled(true)
        uiSettings?.isMapToolbarEnabled = true
        updateStatus()
        showCheckInLocation()
    }

    /**
     * Does nothing when detached. Otherwise the panel state is mirrored into the controller's
     * refreshing flag.
     */
    override fun onPanelClosed() {
        if (activity == null) return
        controller?.setRefreshing(false)
    }

    override fun onPanelOpened() {
        if (activity == null) return
        controller?.setRefreshing(true)
    }

    override fun onPause() {
        mapView?.onPause()
        super.onPause()
    }

    /**
     * Only a fine-location result matters here. A grant hides the banner and turns on the
     * my-location layer, and a denial shows the banner.
     */
    override fun onPermissionResult(permission: String?, granted: Boolean) {
        super.onPermissionResult(permission, granted)
        if (Manifest.permission.ACCESS_FINE_LOCATION == permission) {
            if (granted) {
                permsBanner?.visibility = View.GONE
                googleMap?.isMyLocationEnabled = true
            } else {
                permsBanner?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Permission is checked again on each resume because it can change while the fragment is in
     * the background.
     */
    override fun onResume() {
        super.onResume()
        if (AppUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permsBanner?.visibility = View.GONE
            googleMap?.isMyLocationEnabled = true
        } else {
            permsBanner?.visibility = View.VISIBLE
        }
        mapView?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A nested bundle already present from the superclass call is reused, so the map's state
        // is added to it rather than replacing it.
        var mapViewBundle = outState.getBundle("MapViewBundleKey")
        if (mapViewBundle == null) {
            mapViewBundle = Bundle()
            outState.putBundle("MapViewBundleKey", mapViewBundle)
        }
        mapView?.onSaveInstanceState(mapViewBundle)
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    override fun createStateWrapper(): CheckInMapState {
        return CheckInMapState()
    }

    /**
     * The top-bar touch listener is attached here, after the base class restores state. The lint
     * check is suppressed because the listener does not call performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun restoreState(state: CheckInMapState?) {
        super.restoreState(state)
        topBar2 = requireView().findViewById(R.id.top_bar)
        topBar2?.setOnTouchListener { v, event -> onTopBarTouch(v, event) }
    }

    class CheckInMapState : FragmentState2()
}
