/*
 * Keeps the activity-scoped BeaconCheckinViewModel's lastLocation current while a subclass dialog
 * fragment is in use. On create, on resume or after a permission result, startLocationUpdates
 * registers locationCallback with the fused location client and checks the device location
 * settings once, showing the system resolution dialog when the settings can be fixed. Each
 * delivered location passes through onLocationChanged into the view model. onPause removes the
 * callback and onResume registers it again on the same client, so locationClient and
 * settingsChecked are the state these lifecycle calls share.
 */
package app.fragment

import android.content.IntentSender
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.fragment.app.activityViewModels
import state.FragmentState2
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.BeaconCheckinViewModel
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task

abstract class BeaconLocationFragment<T : FragmentState2> : BaseCheetahDialogFragment<T>(), LocationListener {
    val beaconViewModel: BeaconCheckinViewModel by activityViewModels()
    /**
     * Becomes true after the first start that has permission; from then on startLocationUpdates
     * does nothing, so client creation and the settings check run at most once per fragment
     * instance.
     */
    private var settingsChecked: Boolean = false
    /**
     * Stays null until a start ran with permission present; resumeLocationUpdates and
     * stopLocationUpdates do nothing while it is null.
     */
    private var locationClient: FusedLocationProviderClient? = null

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result may hold several fixes; they are passed on in list order, so the last one
            // in the list ends up as lastLocation.
            for (location: Location in result.locations) {
                onLocationChanged(location)
            }
        }
    }

    /**
     * When false, hasLocationPermission reports false and no updates are ever requested.
     */
    open val locationRequired: Boolean = true

    private fun hasLocationPermission(): Boolean {
        // The result is true only when location is required and ACCESS_FINE_LOCATION is granted.
        var isLocationRequired: Boolean = this.locationRequired

        if (isLocationRequired) {
            isLocationRequired = ((requireActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED))
        }

        return isLocationRequired
    }

    override fun onPermissionResult(permission: String?, granted: Boolean) {
        super.onPermissionResult(permission, granted)

        // Runs whatever the outcome; startLocationUpdates checks the permission itself, so a
        // denial leaves updates off.
        startLocationUpdates()
    }

    private fun startLocationUpdates() {
        if (hasLocationPermission() && !this.settingsChecked) {
            locationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
            // Updates arrive on the main looper, so onLocationChanged writes the view model on the
            // UI thread.
            locationClient?.requestLocationUpdates(beaconViewModel.locationRequest, locationCallback, Looper.getMainLooper())

            val builder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder().addLocationRequest(beaconViewModel.locationRequest)
            val client: SettingsClient = LocationServices.getSettingsClient(requireActivity())

            val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())

            task.addOnCompleteListener { task -> handleSettingsResult(this, task) }

            // Set as soon as the check is queued, not when it completes, so another start while
            // the check is pending does not repeat it.
            this@BeaconLocationFragment.settingsChecked = true
        }
    }

    private fun handleSettingsResult(fragment: BeaconLocationFragment<*>, task: Task<LocationSettingsResponse>) {
        try {
            // getResult throws the ApiException when the settings check failed, which sends
            // control to the catch below.
            val response: LocationSettingsResponse = task.getResult(ApiException::class.java)

            //All location settings are satisfied.
            Log.d("Location", response.toString())
        } catch (exception: ApiException) {
            when (exception.statusCode) {
                // Status codes other than RESOLUTION_REQUIRED are dropped without any action.
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->                                     // Location settings are not satisfied. But could be fixed by showing the
                    // user a dialog.
                    try {
                        // Cast to a resolvable exception.
                        val resolvable = exception as ResolvableApiException
                        // Show the dialog by calling startResolutionForResult().
                        if (fragment.isAdded) {
                            // The task can complete after the fragment has been detached, so the
                            // dialog is only started while the fragment is added and still has an
                            // activity.
                            val activity = fragment.activity
                            if (activity != null) {
                                resolvable.startResolutionForResult(activity,
                                        112)
                            }
                        }
                    } catch (ex: IntentSender.SendIntentException) {
                        // Ignore the error.
                    } catch (ex: ClassCastException) {
                        // Ignore, should be an impossible error.
                    }

            }
        }
    }

    private fun resumeLocationUpdates() {
        try {
            // Registers the callback again after onPause removed it; a SecurityException, such as
            // after the permission was revoked, is swallowed and updates stay off.
            locationClient?.requestLocationUpdates(beaconViewModel.locationRequest, locationCallback, Looper.getMainLooper())
        } catch (ignored: SecurityException) {}
    }

    private fun stopLocationUpdates() {
        locationClient?.removeLocationUpdates(locationCallback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startLocationUpdates()
    }

    override fun onDestroy() {
        stopLocationUpdates()
        super.onDestroy()
    }

    override fun onLocationChanged(location: Location) {
        beaconViewModel.lastLocation = location
    }

    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    override fun onResume() {
        super.onResume()

        // Does work only on the first call that has permission; on later resumes only
        // resumeLocationUpdates re-registers the callback.
        startLocationUpdates()

        resumeLocationUpdates()
    }

    companion object
}
