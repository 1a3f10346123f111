package navigation

import app.data.AppHashItem
import app.menu.MenuEntryType
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication

/**
 * A navigation menu entry of one group (its feed, calendar, check-in, membership card...) with the
 * applications it opens.
 */
class MenuEntry(
    override val nmiType: MenuEntryType,
    private val label: String,
    private val adminApps: List<RApplication>?,
    private val apps: List<RApplication>?,
    override val groupID: Long?,
    val groupName: String?
) : AppHashItem {
    private var extUserId: String? = null

    constructor(type: MenuEntryType, label: String, apps: List<RApplication>?, groupId: Long?, groupName: String?) :
            this(type, label, null, apps, groupId, groupName)

    override val name: String
        get() = label

    fun title(): String = label

    fun setExtUserId(extUserId: String?) {
        this.extUserId = extUserId
    }

    /**
     * The member's code in this group, shown on the membership card.
     */
    fun qrCode(): String? = extUserId

    fun appIds(): LongArray? = apps?.map { it.applicationId.toLong() }?.toLongArray()

    fun adminAppIds(): LongArray? = adminApps?.map { it.applicationId.toLong() }?.toLongArray()
}
