/*
 * Builds the flat menu list for the user's chosen top-level group and posts it as a
 * GroupListRequest. runTask keeps only the switched-on group whose id matches chosenUIGroup. For
 * non-prospective users it adds a header plus feed, contacts and calendar entries, then the
 * group's remaining applications. Users with Full status also get check-in and membership-card
 * entries. filterMenuItems then trims the list by the user's menu names. The flattened result goes
 * into groupApps, hasChanges comes from comparing it with oldApps, and postResult sends both
 * together with success.
 */
package app.task

import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.CheckInItemDao
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Feature
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData
import app.data.AppHashItem
import app.helpers.DirectoryFacade
import app.helpers.GroupQueries
import app.items.ContactDao
import app.request.GroupListRequest
import app.request.RequestType
import app.types.ApplicationType
import app.menu.GroupHeaderEntry
import navigation.MenuEntry
import app.menu.MenuEntryType
import java.util.Locale

/**
 * oldApps is the list shown before this run; when it is null, no change is ever reported.
 */
class GroupMenuTask(callerName: String?, private var application_types: Array<ApplicationType>,
                    private var oldApps: List<AppHashItem>?) : BaseTask(callerName) {

    /**
     * Holds the result of runTask for postResult; it stays null when runTask fails before
     * assigning it.
     */
    private var groupApps: List<AppHashItem>? = null
    private var hasChanges = false
    private var userData: UserAccountData = UserAccountData.instance()

    /**
     * A calendar entry is always added. When the group has no calendar application, a new
     * RApplication of type calendar with the group's id and applicationId -1 is put in the list.
     */
    private fun addCalendarItem(contactList: MutableList<AppHashItem>,
                                appList: List<RApplication>, curGroup: Group) {
        var calAppList = getAppsOfType(appList, ApplicationType.CALENDAR)

        if (calAppList == null) {
            calAppList = arrayListOf()
            val calApp = RApplication()
            calApp.type = "calendar"
            calApp.groupId = curGroup.groupId.toLong()
            calApp.applicationId = -1
            calAppList.add(calApp)
        }

        val calEntry = MenuEntry(MenuEntryType.Calendar,
                DCApplication.instance.resources.getString(R.string.calendar_listing_title),
                calAppList, curGroup.groupId, curGroup.name)

        contactList.add(calEntry)
    }

    /**
     * Adds the attendance-manager entry only when the first list is non-empty and the database
     * holds admin items for the group of its first application. If the user has menu items, the
     * group's menu names must also be null or contain one of the three admin names. Without menu
     * items, the admin items alone decide.
     */
    private fun addCheckInAdminItem(contactList: MutableList<AppHashItem>, checkInApps: List<RApplication>?,
                                    checkInAdminApps: List<RApplication>?, curGroup: Group) {
        if (checkInApps == null || checkInApps.isEmpty()) return
        val checkInApp = checkInApps[0]
        val db: AppDatabase = AppDatabase.getDatabase(DCApplication.instance)
        val checkInItemDao: CheckInItemDao = db.checkInItemModel()
        val appGroupId = checkInApp.groupID
        // A null groupID on the first application throws here, and runTask's catch turns that into
        // a failed result.
        val checkInItems: List<CheckInItem>? = checkInItemDao.getCheckInAdminItems(appGroupId!!.toLong())
        if (userData.menuItems != null) {
            val menuNames = userData.getMenuItemNamesForGroupIdLowercased(curGroup.groupId)
            if (menuNames == null || (menuNames.contains("selfcheckin admin") || menuNames.contains("selfcheckinadmin")
                            || menuNames.contains("registration admin"))) {
                if (checkInItems != null && checkInItems.isNotEmpty()) {
                    val checkInAdminEntry = MenuEntry(MenuEntryType.CheckinAdmin,
                            getResourceString(R.string.attendance_manager),
                            checkInAdminApps, checkInApps, curGroup.groupId, curGroup.name)

                    contactList.add(checkInAdminEntry)
                }
            }
        } else if (checkInItems != null && checkInItems.isNotEmpty()) {
            val checkInAdminEntry = MenuEntry(MenuEntryType.CheckinAdmin,
                    getResourceString(R.string.attendance_manager),
                    checkInAdminApps, checkInApps, curGroup.groupId, curGroup.name)

            contactList.add(checkInAdminEntry)
        }

    }

    private fun addSelfCheckInItem(contactList: MutableList<AppHashItem>,
                                   selfCheckInApps: List<RApplication>?, curGroup: Group) {
        // getAppsOfType returns null rather than an empty list, so a non-null list here means at
        // least one application.
        if (selfCheckInApps != null) {
            val checkInEntry = MenuEntry(MenuEntryType.Checkin, "Self Check-In",
                    selfCheckInApps, curGroup.groupId, curGroup.name)
            contactList.add(checkInEntry)
        }
    }

    /**
     * As in addCalendarItem, the entry is always added: a new RApplication of type activity for
     * this group is used when the group has no feed application.
     */
    private fun addFeedItem(contactList: MutableList<AppHashItem>,
                            appList: List<RApplication>, curGroup: Group) {
        var feedAppList = getAppsOfType(appList, ApplicationType.FEED)

        if (feedAppList == null) {
            feedAppList = arrayListOf()
            val feedApp = RApplication()
            feedApp.groupId = curGroup.groupId.toLong()
            feedApp.type = "activity"
            feedAppList.add(feedApp)
        }

        val feedMenuEntry = MenuEntry(MenuEntryType.Feed,
                DCApplication.instance.resources.getString(R.string.feed_title),
                feedAppList, curGroup.groupId, curGroup.name)

        contactList.add(feedMenuEntry)
    }

    private fun addMembershipCardItem(contactList: MutableList<AppHashItem>, curGroup: Group, myGuid: String) {
        val hideQrFeature: Feature? = AppDatabase.shared().featureModel().getHideMembershipCardFeature(curGroup.groupId)
        // Only an existing, enabled hide feature suppresses the card; when no feature row exists,
        // the card is shown.
        if (hideQrFeature?.isEnabled == true) {
            return
        }
        val memQrEntry = MenuEntry(MenuEntryType.QRCode,
                DCApplication.instance.getString(R.string.membership_card_qr),
                null, curGroup.groupId, curGroup.name)
        // myGuid is the user's external id within this group.
        memQrEntry.setExtUserId(myGuid)
        contactList.add(memQrEntry)
    }

    /**
     * Prospective users with no menu names for the group keep only apps named home or access
     * website, ignoring case. Everyone else gets every app except feed, calendar and the two self
     * check-in types, which receive their own entries from the add methods.
     */
    private fun filterApps(allApps: List<RApplication>, curGroup: Group):
            List<RApplication> {

        val appNames = userData.getMenuItemNamesForGroupIdLowercased(curGroup.groupId)
        val outList = ArrayList<RApplication>()

        for (app: RApplication in allApps) {
            if (appNames == null && userData.isProspective) {
                if (app.name.equals("home", ignoreCase = true)
                        || app.name.equals("access website", ignoreCase = true)) {
                    outList.add(app)
                }
            } else if (app.applicationType != ApplicationType.FEED
                    && app.applicationType != ApplicationType.SELF_CHECK_IN
                    && app.applicationType != ApplicationType.SELF_CHECK_IN_ADMIN
                    && app.applicationType != ApplicationType.CALENDAR) {
                outList.add(app)
            }
        }

        return outList
    }

    /**
     * An empty name list counts as no list at all. Prospective users without a list keep only home
     * and access website. Otherwise, home entries are dropped unless the user is prospective,
     * group headers always stay, and any other entry stays when no list exists or the list holds
     * its lowercased name. For example, with names [feed] and entries header, Feed, Calendar and
     * Home, a non-prospective user keeps only header and Feed.
     */
    private fun filterMenuItems(allMenuEntries: List<AppHashItem>, curGroup: Group): List<AppHashItem> {
        var appNames = userData.getMenuItemNamesForGroupIdLowercased(curGroup.groupId)
        val outList = ArrayList<AppHashItem>()
        if (appNames?.isEmpty() == true) {
            appNames = null
        }
        for (entry: AppHashItem in allMenuEntries) {
            if (appNames != null || !userData.isProspective) {
                if (userData.isProspective || !entry.name.equals("home", ignoreCase = true)) {
                    // When appNames is null, the safe call skips its argument. The continue
                    // therefore skips a null-named entry only when a list is present.
                    if (entry.nmiType == MenuEntryType.GroupName || appNames?.contains(entry.name?.lowercase() ?: continue) != false) {
                        outList.add(entry)
                    }
                }
            } else if (entry.name.equals("home", ignoreCase = true) || entry.name.equals("access website", ignoreCase = true)) {
                outList.add(entry)
            }
        }

        return outList
    }

    /**
     * Returns null rather than an empty list when nothing matches, and callers rely on that null
     * check.
     */
    private fun getAppsOfType(allApps: List<RApplication>, type: ApplicationType): List<RApplication>? {
        val outList = ArrayList<RApplication>()

        for (singleItem: RApplication in allApps) {
            if (singleItem.applicationType == type) {
                outList.add(singleItem)
            }
        }

        return if (outList.size > 0) outList else null
    }

    private fun loadGroupApps(group: Group): List<RApplication> {
        return DirectoryFacade.getApplicationsByGroup(group.groupId, application_types, null)
    }

    private fun setGroupNames(apps: List<RApplication>, group: Group) {
        for (app : RApplication in apps) {
            app.groupName = group.name
        }
    }

    /**
     * A failed run always sends a null list with no changes, whatever groupApps and hasChanges
     * hold.
     */
    override fun postResult() {
        val response = if (success)
            GroupListRequest(receiver, taskName, RequestType.GetGroupApplications, groupApps, success, hasChanges)
        else
            GroupListRequest(receiver, taskName, RequestType.GetGroupApplications, null, false, false)

        dispatcher?.dispatch(response)
    }

    override fun runTask() {
        // Only groups whose id equals chosenUIGroup are kept. If loading the groups throws, the
        // task returns without setting success or groupApps.
        val allGroups: MutableList<Group> = try {
            GroupQueries.getTopLevelGroups2(true).filter { it.groupId == userData.chosenUIGroup }.toMutableList()
        } catch (e: Exception) {
            return
        }

        try {
            val iterator = allGroups.iterator()

            // Switched-off groups are removed through the iterator, which avoids a
            // ConcurrentModificationException while the same list is being walked.
            while (iterator.hasNext()) {
                if (!iterator.next().isGroupOn) {
                    iterator.remove()
                }
            }

            val groupAppsList = arrayListOf<List<AppHashItem>>()
            for (group: Group in allGroups) {
                val contactList = arrayListOf<AppHashItem>()

                val hideSelfChekInFeature = AppDatabase.shared().featureModel().getHideSelfCheckInFeature(group.groupId)
                val myGuid = ContactDao().getExtUserId(userData.myContactId, group.groupId)
                val contactApps = loadGroupApps(group)
                val selfCheckInApps = getAppsOfType(contactApps, ApplicationType.SELF_CHECK_IN)
                val checkInAdminApps = getAppsOfType(contactApps, ApplicationType.SELF_CHECK_IN_ADMIN)
                // The header always comes first, and filterMenuItems never removes it.
                contactList.add(GroupHeaderEntry(MenuEntryType.GroupName, group.name.uppercase(Locale.getDefault()), group.groupId, group.name))
                if (!userData.isProspective) {
                    addFeedItem(contactList, contactApps, group)
                    contactList.add(MenuEntry(MenuEntryType.Contacts,
                            DCApplication.instance.resources.getString(R.string.contact_listing_title),
                            null, group.groupId, group.name))
                    addCalendarItem(contactList, contactApps, group)
                }
                val filteredApps = filterApps(contactApps, group)
                setGroupNames(filteredApps, group)
                contactList.addAll(filteredApps)

                // Check-in and membership entries require Full status, and self check-in is also
                // held back when its hide feature is enabled.
                if (userData.getOverallStatus() == UserAccountData.ProspectiveStatus.Full) {
                    if (hideSelfChekInFeature?.isEnabled != true) {
                        addSelfCheckInItem(contactList, selfCheckInApps, group)
                    }
                    addCheckInAdminItem(contactList, checkInAdminApps, selfCheckInApps, group)
                    addMembershipCardItem(contactList, group, myGuid)
                }
                groupAppsList.add(filterMenuItems(contactList, group))
            }

            groupApps = groupAppsList.flatten()
            // Uses list equality between oldApps and groupApps; when oldApps is null, hasChanges
            // stays false.
            if (oldApps != null && oldApps != groupApps) {
                this.hasChanges = true
            }
            success = true
        } catch (e: Exception) {
            e.printStackTrace()
            success = false
        }

    }

}
