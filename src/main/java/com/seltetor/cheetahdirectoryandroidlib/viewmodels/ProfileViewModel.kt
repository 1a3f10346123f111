/*
 * Loads the locally stored profile-edit applications into a LiveData that the profile screen
 * observes.
 */
package com.seltetor.cheetahdirectoryandroidlib.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.types.ApplicationType
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication

/**
 * The profile-edit web applications stored locally, for the profile screen's pencil menu.
 */
class ProfileViewModel : ViewModel() {

    private val profileEditApplications = MutableLiveData<List<RApplication>>()

    fun getProfileEditApplications(): LiveData<List<RApplication>> {
        // Each call queries the database on the calling thread and replaces the value. Setting the
        // value directly needs the main thread. A null result becomes an empty list.
        profileEditApplications.value = AppDatabase.shared().applicationModel()
            .getApplicationsByAppType(ApplicationType.PROFILE_EDIT.typeName) ?: emptyList()
        return profileEditApplications
    }
}
