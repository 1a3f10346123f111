package com.seltetor.cheetahdirectoryandroidlib.dbarch.realm

import androidx.lifecycle.MutableLiveData
import io.realm.RealmChangeListener
import io.realm.f1_2
import io.realm.z0_2

class RealmLiveData<T : z0_2?>(private var results: f1_2<T>) : MutableLiveData<f1_2<T>>() {

    private val listener = RealmChangeListener<f1_2<T>> { results -> value = results }

    override fun onActive() {
        results.addChangeListener(listener)
    }

    override fun onInactive() {
        results.removeChangeListener(listener)
    }

    /**
     * Storing anything other than the wrapped results detaches the listener, so later changes to
     * those results stop overwriting the new value.
     */
    override fun setValue(value: f1_2<T>?) {
        if (value != results) {
            results.removeChangeListener(listener)
        }
        super.setValue(value)
    }
}

fun <T : z0_2> f1_2<T>.asMutableLiveData() = RealmLiveData(this)
