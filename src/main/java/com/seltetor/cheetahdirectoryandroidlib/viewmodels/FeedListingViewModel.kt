package com.seltetor.cheetahdirectoryandroidlib.viewmodels

import android.app.Application
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.paging.PagedList
import base.DbViewModel
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.util.concurrent.Executors

/**
 * The activity feed's paged items, shared by the feed screens of one activity. Each change of the
 * cached items emits a new paged list.
 */
class FeedListingViewModel(application: Application) : DbViewModel(application) {

    /** Set while a pull-to-refresh sync runs. */
    var isRefreshing: Boolean = false

    private val fetchExecutor = Executors.newSingleThreadExecutor()

    /**
     * The feed items of the applications (all feed items when appIds is null) of the group, posted
     * to groupFilter and of typeFilter; a null filter means any.
     */
    fun getAppSubItems(appIds: LongArray?, groupId: Long?, groupFilter: String?, typeFilter: String?): Flowable<PagedList<AppSubItem>>? {
        val factory = db.appSubItemModel().getFeedItems(appIds == null, appIds ?: LongArray(0),
            groupId ?: -1L, groupFilter ?: "", typeFilter ?: "")
        val config = PagedList.Config.Builder().setPageSize(50).build()
        return Flowable.create({ emitter ->
            var current: androidx.paging.DataSource<Int, AppSubItem>? = null
            val onInvalidated = object : androidx.paging.DataSource.InvalidatedCallback {
                override fun onInvalidated() {
                    if (!emitter.isCancelled) {
                        fetchExecutor.execute { emit(this) }
                    }
                }

                fun emit(callback: androidx.paging.DataSource.InvalidatedCallback) {
                    current?.removeInvalidatedCallback(callback)
                    val source = factory.create()
                    current = source
                    source.addInvalidatedCallback(callback)
                    emitter.onNext(
                        PagedList.Builder(source, config)
                            .setFetchExecutor(fetchExecutor)
                            .setNotifyExecutor(ArchTaskExecutor.getMainThreadExecutor())
                            .build()
                    )
                }
            }
            emitter.setCancellable { current?.removeInvalidatedCallback(onInvalidated) }
            fetchExecutor.execute { onInvalidated.emit(onInvalidated) }
        }, BackpressureStrategy.LATEST)
    }

    override fun onCleared() {
        fetchExecutor.shutdown()
        super.onCleared()
    }
}
