package app.data

import app.menu.MenuEntryType

/**
 * An entry of the navigation menu: its kind, the group it belongs to (null for the entries above
 * the groups) and the label shown.
 */
interface MenuItem2 {
    val nmiType: MenuEntryType
    val groupID: Long?
    val name: String?
}
