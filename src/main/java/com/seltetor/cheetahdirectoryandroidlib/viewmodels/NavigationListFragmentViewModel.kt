package com.seltetor.cheetahdirectoryandroidlib.viewmodels

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import base.BaseViewModel
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/**
 * The signed-in user's account row for the navigation menu, read from the database off the main
 * thread when the model is made and on each refresh.
 */
class NavigationListFragmentViewModel(application: Application) : BaseViewModel(application) {
    private val accountData = MutableLiveData<UserAccountData>()
    val userAccountData: LiveData<UserAccountData>
        get() = accountData

    init {
        refresh()
    }

    fun refresh() {
        Completable.fromAction { accountData.postValue(UserAccountData.instance()) }
                .subscribeOn(Schedulers.io())
                .onErrorComplete()
                .subscribe()
    }
}
