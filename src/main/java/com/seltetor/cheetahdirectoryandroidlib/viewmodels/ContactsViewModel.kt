/*
 * Queries contacts and their stats with the same filter set, choosing between two query variants
 * by Android API level: levels 26 and 27 use the A8Hack query and tokenizer, and every other level
 * uses the standard ones. The search term is always lowercased before it is tokenized, in both
 * methods.
 */
package com.seltetor.cheetahdirectoryandroidlib.viewmodels

import android.app.Application
import android.os.Build

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexContact
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.ContactsStats

import utils.ftsTokenize
import utils.ftsTokenizeA8Hack

import base.DbViewModel

class ContactsViewModel(application: Application) : DbViewModel(application) {
    // ComplexContact Methods
    var contactList: LiveData<PagedList<ComplexContact>>? = null
    /**
     * The defaults let a caller pass only the filters it needs; the -1L ids and the empty search
     * term are passed on as they are, with no extra handling here.
     */
    fun getContacts(
        groupId: Long = -1L,
        posTypeId: Long = -1L,
        posGroupId: Long = -1L,
        favOnly: Boolean = false,
        searchTerm: String = ""
    ): LiveData<PagedList<ComplexContact>> {
        // The range 26..27 is inclusive, so SDK 26 and 27 take the first branch, while 25 or 28
        // take the second; the query and the tokenizer are always switched together.
        val liveData =
            if (Build.VERSION.SDK_INT in 26..27) {
                db.complexContactModel().getAllContactsByAlphaA8Hack(
                    groupId,
                    posTypeId,
                    posGroupId,
                    favOnly,
                    ftsTokenizeA8Hack(searchTerm.lowercase())
                )
            } else {
                db.complexContactModel().getAllContactsByAlpha(
                    groupId,
                    posTypeId,
                    posGroupId,
                    favOnly,
                    ftsTokenize(searchTerm.lowercase())
                )
            }
        // Each call returns a new paged LiveData with pages of 50.
        return LivePagedListBuilder(liveData, 50).build()
    }

    /**
     * Takes the same defaults and branch as getContacts, so the stats are computed over the same
     * filters as the list when both get the same arguments.
     */
    fun getContactsStats(
        groupId: Long = -1L,
        posTypeId: Long = -1L,
        posGroupId: Long = -1L,
        favOnly: Boolean = false,
        searchTerm: String = ""
    ): LiveData<List<ContactsStats>> {
        // Here API levels 26 and 27 take the A8Hack path, the same as in getContacts.
        return if (Build.VERSION.SDK_INT in 26..27) {
            db.complexContactModel().getContactsStatsA8Hack(
                groupId,
                posTypeId,
                posGroupId,
                favOnly,
                ftsTokenizeA8Hack(searchTerm.lowercase())
            )
        } else {
            db.complexContactModel().getContactsStats(
                groupId,
                posTypeId,
                posGroupId,
                favOnly,
                ftsTokenize(
                    searchTerm.lowercase()
                )
            )
        }
    }
}
