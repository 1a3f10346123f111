package app.menu

import app.data.AppHashItem

/**
 * The header line of a group in the navigation menu (its name in capitals); it opens nothing.
 */
class GroupHeaderEntry(
    override val nmiType: MenuEntryType,
    private val label: String,
    override val groupID: Long?,
    val groupName: String?
) : AppHashItem {
    override val name: String
        get() = label
}
