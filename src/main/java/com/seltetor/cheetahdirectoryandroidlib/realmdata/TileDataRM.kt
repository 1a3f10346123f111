/*
 * Stores one home-page tile as a Realm object, built from its JSON together with the owning
 * group's ids, a display position and a top-level flag. The browser type and URL are kept as
 * private strings. Typed properties expose them and convert on each read and write.
 */
package com.seltetor.cheetahdirectoryandroidlib.realmdata

import android.net.Uri
import com.seltetor.cheetahdirectoryandroidlib.networking.homepage.TileDataJSON
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class TileDataRM (
    @PrimaryKey var pk: String = "",
    var groupId: Long = -1,
    var extGroupId: String = "",
    var id: Int = -1,
    var position: Int = 0,
    var title: String = "",
    var isTopLevel: Boolean = true,
    var iconFAName: String = "",
    var iconName: String? = null,
    var iconUrl: String? = null,
    var iconColorOnHover: String? = null,
    private var urlStr: String? = null,
    private var browserTypeStr: String? = null,
    var view: String? = null,
    var submenuItemsIdsStr: String? = null,
    var submenuItems: RealmList<TileDataRM> = RealmList()
) : RealmObject() {

    constructor(groupId: Long, extGroupId: String, json: TileDataJSON, position: Int, isTopLevel: Boolean): this() {
        id = json.id
        title = json.title ?: ""
        this.groupId = groupId
        this.extGroupId = extGroupId
        // For example, groupId 5, extGroupId "abc" and id 12 give "5_abc_12", so saving the same
        // tile of the same group again updates its row.
        pk = groupId.toString() + "_" + extGroupId + "_" + id
        this.position = position
        iconFAName = json.icon?.iconFAName ?: ""
        iconName = json.icon?.iconName
        iconUrl = json.icon?.iconUrl
        iconColorOnHover = json.icon?.iconColorOnHover
        urlStr = json.action?.url
        browserTypeStr = json.action?.browserType
        view = json.action?.view
        // For example, [4, 9] is stored as "4,9"; the value is null when the action, its submenu
        // or its id list is absent.
        submenuItemsIdsStr = json.action?.submenu?.idList?.joinToString(",")
        this.isTopLevel = isTopLevel
    }

    /**
     * Matches the stored string to an enum name exactly, so a missing or unknown name reads as
     * null; setting null clears the string.
     */
    var browserType: BrowserType?
        get() = BrowserType.values().find { it.name  == browserTypeStr }
        set(value) {
            browserTypeStr = value?.name
        }

    var url: Uri?
        get() {
            // Null and empty strings both read as null, and any exception from parsing is turned
            // into null.
            urlStr ?: return null
            return if (urlStr?.isEmpty() == false) {
                try {
                    Uri.parse(urlStr)
                }
                catch (e: Exception) {
                    null
                }
            }
            else null
        }
        set(value) {
            urlStr = value?.toString()
        }
}
