/*
 * Reads literal JSON strings with a Moshi adapter for UserDataContainerJSON. It checks how the
 * JSON keys map onto the class's properties, which optional parts come back null, and that a group
 * without its id fails to read.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home page's user JSON, read through the generated Moshi adapters as the home data task reads it. */
@RunWith(RobolectricTestRunner::class)
class UserDataJsonTest {
    /**
     * A plain Moshi.Builder() with no custom adapters added; both tests share this one adapter.
     */
    private val adapter = Moshi.Builder().build().adapter(UserDataContainerJSON::class.java)

    @Test
    fun readsGroupsTilesAndAlerts() {
        // The extra "unknown" key must not stop the read. The second home item has no
        // submenuItemIds, so it must read as null rather than an empty list.
        val user = adapter.fromJson("""{"api_ver":2,"unknown":1,"groupData":[{"id":"G1","name":"Board",
            "homeItemIds":[{"id":4,"submenuItemIds":[7,8]},{"id":5}],
            "alerts":[{"id":"a1","title":"Dues","body":null,"start_date":"2026-01-01","end_date":null,
              "config":{"ok_button":"OK","dis_button":"Later","type":"popup","subtype":null,"interval":"1d"},
              "icon":{"fa_name":"fa-bell","iconUrl":null}}]}]}""")!!
        assertEquals(2, user.apiVersion)
        val group = user.groupData.single()
        assertEquals("G1", group.extGroupId)
        assertEquals(listOf(7, 8), group.homeItemIds!![0].submenuItemIds)
        assertNull(group.homeItemIds!![1].submenuItemIds)
        // homeItemIdsStr is absent from the JSON, so it stays null even though homeItemIds was
        // filled.
        assertNull(group.homeItemIdsStr)
        val alert = group.alerts.single()
        assertEquals("popup", alert.config!!.alertType)
        // The "dis_button" key fills snoozeButtonTxt.
        assertEquals("Later", alert.config!!.snoozeButtonTxt)
        assertNull(alert.action)
    }

    @Test(expected = JsonDataException::class)
    fun rejectsAGroupWithoutItsId() {
        // The group has a name and an empty alerts list but no "id", and that alone must raise
        // JsonDataException.
        adapter.fromJson("""{"api_ver":2,"groupData":[{"name":"Board","alerts":[]}]}""")
    }
}
