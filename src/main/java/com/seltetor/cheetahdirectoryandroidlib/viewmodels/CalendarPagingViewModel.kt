/*
 * Turns optional calendar filters into queries on the app sub-item model: the paged item list and
 * the stats query normalise their arguments the same way, so for the same inputs both see the same
 * filters.
 */
package com.seltetor.cheetahdirectoryandroidlib.viewmodels

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CalendarStats

import base.DbViewModel

class CalendarPagingViewModel(application: Application) : DbViewModel(application) {

    var contactList: LiveData<PagedList<AppSubItem>>? = null

    /**
     * Each call builds a separate LiveData of PagedList pages of 50 items, so observers of an
     * earlier result are not moved to the new one.
     */
    fun getCalendarItems(
        groupId: Long?,
        subType: String?,
        dateFrom: String?,
        dateTo: String?,
        mineOnly: Boolean
    ): LiveData<PagedList<AppSubItem.WithCalPagingInfo>> {

        // Nulls are replaced before the query: a null groupId becomes -1L, and each text filter is
        // lowercased or, when null, becomes an empty string, e.g. subType "Meeting" gives
        // "meeting".
        val _groupId = groupId ?: -1L
        val _subType = subType?.lowercase() ?: ""
        val _dateFrom = dateFrom?.lowercase() ?: ""
        val _dateTo = dateTo?.lowercase() ?: ""
        val liveDataSource =
            db.appSubItemModel().getAllItemsByDate(
                _groupId,
                _subType,
                _dateFrom,
                _dateTo,
                mineOnly)
        val pagedList = LivePagedListBuilder(liveDataSource, 50).build()
        return pagedList
    }

    fun getCalendarStats(
        groupId: Long?,
        subType: String?,
        dateFrom: String?,
        dateTo: String?,
        mineOnly: Boolean
    ): LiveData<List<CalendarStats>> {
        // Same normalisation as getCalendarItems; if one changes and the other does not, the list
        // and its stats will be filtered differently.
        val _groupId = groupId ?: -1L
        val _subType = subType?.lowercase() ?: ""
        val _dateFrom = dateFrom?.lowercase() ?: ""
        val _dateTo = dateTo?.lowercase() ?: ""
        return db.appSubItemModel().getCalendarStats(
                _groupId,
                _subType,
                _dateFrom,
                _dateTo,
            mineOnly)
    }
}
