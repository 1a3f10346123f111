/*
 * Loads one check-in record and the registration's features as LiveData for a map screen; both
 * item getters store their result in checkInItemLiveData, so that field holds whichever item was
 * requested last, admin or regular.
 */
package com.seltetor.cheetahdirectoryandroidlib.viewmodels

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Feature

import java.util.HashMap

import base.DbViewModel

class CheckInMapViewModel(application: Application) : DbViewModel(application) {

    var checkInItemLiveData: LiveData<CheckInItem>? = null
    /**
     * Starts false and is kept here, so it survives configuration changes along with the view
     * model.
     */
    var askedSystemForBluetooth = false

    fun getCheckInAdminItem(registrationId: Long, applicationId: Long) : LiveData<CheckInItem> {
        val liveData =
            db.checkInItemModel()
                .getCheckInAdminItemLD(registrationId, applicationId)
        checkInItemLiveData = liveData
        return liveData
    }

    /**
     * Same as getCheckInAdminItem but through getCheckInItemLD; it also overwrites
     * checkInItemLiveData.
     */
    fun getCheckInItem(registrationId: Long, applicationId: Long) : LiveData<CheckInItem> {
        val liveData = db.checkInItemModel()
            .getCheckInItemLD(registrationId, applicationId)
        checkInItemLiveData = liveData
        return liveData
    }

    // Maps the registration's features by their name
    fun getFeaturesByFeatureName(registrationId: Long, applicationId: Long): LiveData<Map<String, Feature>> {
         // The mapping runs on each emission of the feature list and rebuilds the map from
         // scratch; when two features share a name the later one in the list wins, e.g. [A "x", B
         // "y", C "x"] gives {"x" to C, "y" to B}.
         val data = Transformations.map<List<Feature>, Map<String, Feature>>(db.featureModel().getFeaturesByRegistrationIdLiveData(registrationId, applicationId)) { featuresList  ->
            val mapOfFeatures: HashMap<String, Feature> =  HashMap<String, Feature>()
            for (feature in featuresList) {
                val featureName = feature.name
                mapOfFeatures[featureName] = feature
            }
        mapOfFeatures
        }
        return data
    }
}
