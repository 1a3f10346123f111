package app.checkin

import android.util.Log
import androidx.lifecycle.Observer
import app.core.DebugLog
import app.fragment.BeaconLocationFragment
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region
import state.FragmentState2
import java.util.UUID

/**
 * Ranges beacons in the region held by viewModel while the fragment is started.
 */
abstract class BeaconRangingFragment<T : FragmentState2> : BeaconLocationFragment<T>() {
    private val beaconManager = DCApplication.instance.beaconManager


    /**
     * Logs the ranged beacons and passes a non-empty result
     * to [onBeaconsRanged]
     */
    private val rangeObserver = Observer<Collection<Beacon>> { list ->
        Log.d(TAG, "Ranged: ${list.size} beacons")
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val beacon = iterator.next()
            Log.d(TAG, "$beacon about ${beacon.distance} meters away")
        }
        if (list.isNotEmpty()){
            onBeaconsRanged(list)
        }
    }


    /**
     * Setting up default region
     */
    protected fun setupDefaultRegion() {
        // set up default region
        val defaultRegion = DCApplication.instance.beaconUuid
        // Null major and minor leave those identifiers unset, so the region matches any value.
        configureRegion(defaultRegion, null, null)
    }

    /**
     * Configure all region properties
     *
     * @param uuid
     * @param major
     * @param minor
     */
    protected fun configureRegion(uuid: String, major: Int?, minor: Int?) {
        // Null identifiers in a Region match any beacon value.
        beaconViewModel.region = (
            Region(
                "monitored region",
                Identifier.fromUuid(UUID.fromString(uuid)),
                if (major != null) Identifier.fromInt(major) else null,
                if (minor != null) Identifier.fromInt(minor) else null
            )
        )
    }

    /**
     * We try to obtain the region from model and if present we startRanging
     * on that region
     */
    fun startRanging() {
        // Nothing is ranged until configureRegion or setupDefaultRegion has stored a region.
        val region = beaconViewModel.region ?: return
        beaconManager.getRegionViewModel(region).rangedBeacons
            .observe(this, rangeObserver)

        beaconManager.startRangingBeacons(region)
    }

    override fun onStart() {
        super.onStart()
        // Subclasses must set a region before onStart, or this call does nothing.
        startRanging()
    }

    override fun onStop() {
        super.onStop()

        beaconViewModel.region?.let { beaconManager.stopRangingBeacons(it) }
    }

    companion object {
        /**
         * Tag for this class
         */
        private val TAG: String = DebugLog.tagFor(BeaconRangingFragment::class.java)
    }

    /**
     * Notifies fragments on beacon being ranged
     *
     * @param list list of available beacons
     */
    open fun onBeaconsRanged(list: Collection<Beacon>) {
        Log.d(TAG, "Beacons detected $list")
    }
}
