package com.seltetor.cheetahdirectoryandroidlib.service

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.directory.sync.IntentService2
import org.altbeacon.beacon.Identifier
import java.util.UUID
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Region

/**
 * A base class for beacon background monitoring services. Holds a beacon when coming into range. Expects to be
 * subclassed needing to implement the request base class initialization
 * @param mName is a service name
 *
 * @constructor Creates a beacon monitoring service
 */
abstract class BaseBeaconAutoMonitoringService(mName: String?) : IntentService2(mName) {
    /**
     * A handler through to be posting tasks
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * A beacon manager used to monitor beacons
     */
    @JvmField
    protected val beaconManager: BeaconManager = DCApplication.instance.beaconManager

    /**
     * Only Bluetooth on/off state changes reach the subclass. Registered in onCreate and
     * unregistered in onDestroy, so events arrive only while the service exists.
     */
    private val bluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                onBluetoothStateChanged(intent)
            }
        }
    }

    /**
     * A region to be monitoring
     */
    private var region: Region? = null

    /**
     * Tells whether we are actively monitoring a region
     */
    private var monitoring = false

    /**
     * A beacon returned with the event
     */
    protected var beacon: Beacon? = null

    /**
     * An extra data intent bundle to include when dispatching the beacon received event
     */
    @JvmField
    protected var extras: Bundle? = null

    /**
     * The intent has no action. The extras bundle is attached only when a subclass has set it.
     */
    private fun dispatchIntent() {
        val intent = Intent()

        if (extras != null) {
            intent.putExtras(extras!!)
        }

        enqueueIntent(intent, 0)
    }

    /**
     * Used from static context to handle the given beacons
     *
     * @param beacons is a list of beacons
     */
    private fun selectFirstBeacon(beacons: Collection<Beacon>?) {
        // Follow only the first beacon of the given list
        if (!beacons.isNullOrEmpty()) {
            // Each non-empty batch replaces the held beacon and dispatches one more intent. Only
            // the first element in the collection's iteration order is kept.
            this.beacon = beacons.first()
            dispatchIntent()
        }
    }

    /**
     * Creates a region for the default beacon UUID
     */
    protected fun monitorDefaultRegion() {
        // Null major and minor leave those region identifiers unset.
        createRegion(DCApplication.instance.beaconUuid, null, null)
    }

    /**
     * Creates a region to monitor for beacons coming into range.
     * @param uuid is the UUID to use
     * @param major is the major number to use, if any
     * @param minor is the minor number to use, if any
     */
    protected fun createRegion(uuid: String?, major: Int?, minor: Int?) {
        // UUID.fromString throws for a null or malformed uuid, and the previous region is then
        // kept.
        this.region = Region(
            "monitored region", Identifier.fromUuid(UUID.fromString(uuid)),
            if (major != null) Identifier.fromInt(major) else null,
            if (minor != null) Identifier.fromInt(minor) else null
        )
    }

    /**
     * Initiates monitoring a beacon given its region. Marks monitoring as started, but monitors nothing if region
     * is not defined.
     */
    protected fun startMonitoring() {
        if (this.monitoring) {
            return
        }

        // The flag is set even when no region exists yet. A region created afterwards is monitored
        // only after stopMonitoring clears the flag.
        this.monitoring = true
        val region = this.region ?: return

        // Posted to the main looper because monitorRegion calls LiveData.observe, which must run
        // on the main thread.
        handler.post { BaseBeaconAutoMonitoringService.monitorRegion(this, region) }
    }

    protected abstract fun onBluetoothStateChanged(intent: Intent)

    override fun onCreate() {
        super.onCreate()

        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)

        registerReceiver(bluetoothReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(bluetoothReceiver)
    }

    /**
     * Stops an ongoing beacon monitoring session. Does nothing if region is not defined.
     */
    protected fun stopMonitoring() {
        if (!this.monitoring) {
            return
        }

        // Without a region the flag stays true, so startMonitoring keeps returning early.
        val region = this.region ?: return

        this.monitoring = false
        beaconManager.stopRangingBeacons(region)
        handler.post { beaconManager.getRegionViewModel(region).rangedBeacons.removeObservers(this) }
    }

    companion object {
        /**
         * Forwards the given beacons to the service
         *
         * @param service is a service instance holding the caller reference
         * @param beacons is a list of beacons to forward
         */
        private fun forwardBeacons(
            service: BaseBeaconAutoMonitoringService,
            beacons: Collection<Beacon>
        ) {
            service.selectFirstBeacon(beacons)
        }

        /**
         * Observes the beacons found in the given region and starts watching the region
         */
        private fun monitorRegion(
            service: BaseBeaconAutoMonitoringService,
            region: Region
        ) {
            // Every call adds another observer. The monitoring flag keeps this to one call until
            // stopMonitoring, so batches are not forwarded twice.
            val data = service.beaconManager.getRegionViewModel(region).rangedBeacons
            data.observe(service) { beacons ->
                if (beacons.isNotEmpty()) {
                    // Empty batches are skipped, so the last held beacon remains set.
                    forwardBeacons(service, beacons)
                }
            }
            service.beaconManager.startRangingBeacons(region)
        }
    }
}
