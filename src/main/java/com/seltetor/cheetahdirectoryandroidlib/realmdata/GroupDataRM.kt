/*
 * Converts a downloaded group home-page JSON into a Realm-stored group, saving each of its tiles
 * through the given Realm. The constructor calls copyToRealmOrUpdate, so it must run inside a
 * Realm write transaction. Tiles are saved once as they are built, then linked to their submenu
 * tiles and saved again, before the alerts are attached.
 */
package com.seltetor.cheetahdirectoryandroidlib.realmdata

import com.seltetor.cheetahdirectoryandroidlib.networking.homepage.GroupDataJSON
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class GroupDataRM(
    @PrimaryKey var pk: String = "",
    var extGroupId: String = "",
    var groupId: Long = -1,
    var name: String = "",
    var greeting: String = "",
    var bgHomeUrl: String = "",
    var sliderStatus: String = "",
    var isOn: Boolean  = false,
    var hpAlerts: RealmList<AlertRM> = RealmList(),
    var topLevelTileIds: String? = null, // ids of the top level items saved in a string separated with ','
    var tileItems: RealmList<TileDataRM> = RealmList()
) : RealmObject() {

    constructor(json: GroupDataJSON, groupId: Long, realm: Realm): this() {
        pk = groupId.toString() + "_" +extGroupId
        extGroupId = json.extGroupId
        name = json.name
        this.groupId = groupId
        greeting = json.greeting ?: ""
        bgHomeUrl = json.bgHomeUrl ?: ""
        sliderStatus = "on"
        // Null when the JSON lists no top-level ids; otherwise, for example, [7, 3] becomes "7,3".
        topLevelTileIds = if (json.home.topLevelTileIds.isNotEmpty()) {
            json.home.topLevelTileIds.joinToString(",")
        }
        else {
            null
        }
        // we organize the top level items in a map to know what item to show first
        val tilePos = json.home.topLevelTileIds.mapIndexed {index, id -> id to index }.toMap()
        // A tile listed as top level takes its index in that list, and the rest keep their index
        // in tileItems: with top-level ids [7, 3], tile 3 gets position 1, while an unlisted tile
        // at index 2 gets 2.
        val realmTiles = json.home.tileItems.mapIndexed { index, tileDataJSON ->

            val pos = tilePos[tileDataJSON.id]
            TileDataRM(
                groupId,
                extGroupId,
                json = tileDataJSON,
                position = pos ?: index,
                isTopLevel = json.home.topLevelTileIds.contains(tileDataJSON.id)
            ).also {
                realm.copyToRealmOrUpdate(it) // save the tile data
            }
        }
        // link each tile to the tiles listed in its submenu
        realmTiles.zip(json.home.tileItems) { t1, t2 ->
            t2.action?.submenu?.idList?.also { list ->
                val submenuItems = realmTiles.filter { list.contains(it.id) }
                t1.submenuItems.addAll(submenuItems)
            }
        }
        tileItems.addAll(realmTiles)
        // realmTiles holds the unmanaged instances, so the submenu links added above reach the
        // database only through this second save.
        tileItems.forEach {
            realm.copyToRealmOrUpdate(it)
        }
        val list = json.alerts.map {
            AlertRM(it, groupId, extGroupId)
        }
        hpAlerts.addAll(list.filter { !hpAlerts.contains(it) })
    }

}
