/*
 * Serves the check-in list screen: two methods query the admin applications for a group and cache
 * the resulting LiveData in lateinit fields, while the calendar methods read check-in items and
 * their stats with no filters.
 */
package com.seltetor.cheetahdirectoryandroidlib.viewmodels

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.seltetor.cheetahdirectoryandroidlib.dbarch.columnsubset.AdminAppNumTuple
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CalendarStats

import base.DbViewModel

class CheckInFragmentViewModel(application: Application) : DbViewModel(application) {

    /**
     * Replaces adminAppIds on each call; reading that field before the first call throws
     * UninitializedPropertyAccessException.
     */
    fun geAdminApplicationIds(groupId: Long): LiveData<List<Long>> {
        adminAppIds = db.applicationModel()
            .loadCheckInAdminApplications(groupId)
        return adminAppIds
    }

    // Useful variables to know if logged in user has admin apps
    lateinit var adminAppIds: LiveData<List<Long>>

    lateinit var adminAppsCount: LiveData<AdminAppNumTuple>

    /**
     * Same pattern for adminAppsCount: this must run before the field is read, and a later call
     * leaves earlier observers on the old LiveData.
     */
    fun getHasAdminApplication(groupId: Long): LiveData<AdminAppNumTuple> {
        adminAppsCount = db.applicationModel()
            .countCheckInAdminApplications(groupId)
        return adminAppsCount
    }

    /**
     * Builds a new paged LiveData with pages of 50 on every call.
     */
    fun getCalendarItems(): LiveData<PagedList<CheckInItem.WithCalPagingInfo>> {
        val pagedList =
            LivePagedListBuilder(db.checkInItemModel().allItemsByDate, 50).build()
        return pagedList
    }

    fun getCalendarStats(): LiveData<List<CalendarStats>> {
        return db.checkInItemModel().calendarStats
    }
}
