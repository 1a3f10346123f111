package com.seltetor.cheetahdirectoryandroidlib.viewmodels

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CalendarStats

import base.DbViewModel

/**
 * The admin check-in list: the items the user runs, paged by date, and the per-day counts that
 * place the date headers.
 */
class CheckInAdminFragmentViewModel(application: Application) : DbViewModel(application) {

    val calendarAdminStats: LiveData<List<CalendarStats>>
        get() = db.checkInItemModel().adminCalendarStats

    val calendarItems: LiveData<PagedList<CheckInItem.WithCalPagingInfo>>
        get() = LivePagedListBuilder(db.checkInItemModel().allAdminItemsByDate, 50).build()
}
