/*
 * Builds a Realm-stored record for one user group from the server's group JSON and links it to
 * tiles already stored in the same Realm. The secondary constructor copies the JSON fields and
 * queries TileDataRM rows for this group. It keeps and reorders the tiles the JSON lists, then
 * attaches alerts built from the JSON. It needs an open Realm for the tile query.
 */
package com.seltetor.cheetahdirectoryandroidlib.realmdata

import com.seltetor.cheetahdirectoryandroidlib.networking.homepage.UserGroupDataJSON
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.text.ParseException

open class UserDataRM(

    @PrimaryKey var pk: String = "",

    var groupId: Long = -1L,

    var extGroupId: String = "",

    var name: String = "",
    var homeItemsTypeStr: String? = null,
    var startDate: String? = null,
    var endDate: String? = null,

    var homeItemsIdsStr: String? = null,

    var homeItems: RealmList<TileDataRM> = RealmList(),
    var alerts: RealmList<AlertRM> = RealmList()

) : RealmObject(){

    @Throws(ParseException::class)
    constructor(groupId: Long, json: UserGroupDataJSON, realm: Realm) : this() {
        this.groupId = groupId
        pk = "${groupId}_${extGroupId}"
        extGroupId = json.extGroupId
        name = json.name
        homeItemsTypeStr = json.homeItemIdsStr

        // The comma-joined id list is stored only when the JSON gives no id string; for example,
        // ids 7 and 9 become "7,9".
        if (homeItemsTypeStr == null) {
            json.homeItemIds?.let { homeItemsIdsStr = it.joinToString(separator = ",") }
        }

        val homeItems = realm.where(TileDataRM::class.java)
            .equalTo("extGroupId", extGroupId)
            .equalTo("groupId", groupId)
            .findAll()

        val homeItemIds = json.homeItemIds
        if (homeItemIds != null) {
            // keep only the group tiles that are listed in the json
            val matching = ArrayList<TileDataRM>()
            // This is a nested scan, costing tiles times ids; a stored tile is kept when any
            // listed id equals its id.
            for (obj in homeItems) {
                var exists = false
                for (other in homeItemIds) {
                    if (other.id == obj.id) {
                        exists = true
                        break
                    }
                }
                if (exists) matching += obj
            }

            // tile position follows the order of the json list
            val ordering = homeItemIds.mapIndexed { i, a -> (a.id to i) }.toMap()
            // Positions come from the JSON index, so listed ids [9, 7] give tile 9 position 0 and
            // tile 7 position 1.
            matching.map { it.position = ordering[it.id] ?: it.position }
            this.homeItems.addAll(matching)
        } else {
            // With no id list in the JSON, every stored tile for the group is attached in query
            // order.
            this.homeItems.addAll(homeItems)
        }

        // Each JSON alert becomes an AlertRM tagged with both group ids; alerts already in the
        // list are skipped.
        val remoteAlerts = json.alerts.map { AlertRM(it, groupId, json.extGroupId) }.filter { it !in alerts }
        alerts.addAll(remoteAlerts)
    }
}
