/*
 * Exposes a Realm query result as LiveData. While the LiveData has active observers, a change
 * listener copies each refreshed result into value. The extension function wraps any result this
 * way.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.realm

import androidx.lifecycle.MutableLiveData
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.RealmModel

class RealmLiveData<T : RealmModel?>(private var results: RealmResults<T>) : MutableLiveData<RealmResults<T>>() {

    private val listener = RealmChangeListener<RealmResults<T>> { results -> value = results }

    private var detached = false

    override fun onActive() {
        if (!detached) {
            results.addChangeListener(listener)
        }
    }

    override fun onInactive() {
        results.removeChangeListener(listener)
    }

    /**
     * Setting any other result removes the listener for good. After that, onActive checks detached
     * and never adds it back.
     */
    override fun setValue(value: RealmResults<T>?) {
        if (value != results) {
            results.removeChangeListener(listener)
            detached = true
        }
        super.setValue(value)
    }
}

fun <T : RealmModel> RealmResults<T>.asMutableLiveData() = RealmLiveData(this)
