/*
 * Keeps beacon-scan and location state for a check-in screen in one view model, so it outlives
 * configuration changes; callers read and write the public fields directly, and the location
 * request is built once when the object is created.
 */
package com.seltetor.cheetahdirectoryandroidlib.viewmodels

import android.app.Application
import android.location.Location

import androidx.lifecycle.MutableLiveData

import com.google.android.gms.location.LocationRequest

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.Region

import base.DbViewModel

class BeaconCheckinViewModel(application: Application) : DbViewModel(application) {
    var debugCheckOn = true

    var region: Region? = null

    // Holds the most recent location update
    var lastLocation: Location? = null
    var locationRequest = createLocationRequest()

    // Anything beacon related
    var closestBeacon: MutableLiveData<Beacon> = MutableLiveData(null)
    var currBeaconsDetected: MutableLiveData<Collection<Beacon>> = MutableLiveData(null)
    /**
     * Starts as an empty list, while the two fields above start with a null value.
     */
    var allBeaconsDetected: MutableLiveData<List<Beacon>> = MutableLiveData(emptyList())

    /**
     * Asks for high-accuracy updates about every 5000 ms, and never more often than every 3000 ms.
     */
    private fun createLocationRequest(): LocationRequest {
        return LocationRequest.create().apply {
            interval = 5000
            fastestInterval = 3000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }
}
