/*
 * Builds the navigation drawer's menu and turns a chosen entry into the fragment to show. Fixed
 * entries in topItems are rebuilt by bindData from string resources, in one of three type orders.
 * Group applications come in as a GroupListRequest through onTaskCompleted.
 * handleBottomItemsResult stores them as bottomItems, counts group labels to pick the full or
 * reduced menu, and may move one group's Feed, Contacts and Calendar entries into groupItems. It
 * then rebinds, marks the menu loaded and opens any pending entry. createFragmentForItem sends
 * group-bound items to group screens and fixed items to general screens, and uses defaultFragment
 * when nothing matches.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import app.types.ApplicationType
import app.fragment.BaseNavFragment
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData
import app.checkin.ActivityFeedFragment
import app.checkin.CalendarListingFragment
import app.checkin.QrCodeMembershipFragment
import app.checkin.SelfCheckInAdminFragment
import app.checkin.SelfCheckinListFragment
import app.alerts.HomePageFragment
import app.data.AppHashItem
import app.data.MenuItem2
import state.FragmentState2
import navigation.MenuEntry
import app.menu.MenuEntryType
import x0.SavedState
import app.request.GroupListRequest
import app.request.RequestType
import app.request.TaskResult
import app.task.GroupMenuTask
import app.task.UpdateHashForBottomAppsAsyncCallable
import app.core.AnalyticsTracker
import callbacks.NavigationHost
import app.core.AppUtils
import java.util.ArrayList
import java.util.HashMap

class NavigationListFragment : BaseNavFragment<SavedState>() {

    /**
     * Only GroupId is read here: its value is the key for the group id in the analytics extras
     * that createFragmentForItem builds.
     */
    enum class ExtraKey(val value: String) {
        GroupId("GroupId"),
        GroupInfo(" group: ");
    }

    /**
     * Set only after a successful, non-skipped bottom-items result; isReady reports it, and it is
     * not part of the packed state.
     */
    private var loaded = false

    /**
     * Fixed drawer entries, replaced on every bindData call; in the combined index used by the
     * name lookups they come before bottomItems.
     */
    private var topItems: MutableList<MenuItem2>? = null
    /**
     * Group apps from the last accepted result; setLoading creates an empty list here before the
     * request, and the single-group case later removes the leading label and the moved entries.
     */
    private var bottomItems: MutableList<AppHashItem>? = null
    /**
     * Holds the Feed, Contacts and Calendar entries taken out of bottomItems when exactly one
     * group label arrives; it is set to null when there are two or more labels.
     */
    private var groupItems: MutableList<AppHashItem>? = null
    /**
     * Only carried through packState and restoreState; nothing else in this class reads it.
     */
    private var topLevelGroups: List<Group>? = null

    /**
     * Returns the first element whose nmiType equals type, scanning in list order; a null list or
     * no match gives null.
     */
    private fun <T : MenuItem2?> findItemByType(
        items: List<T>?,
        type: MenuEntryType?,
    ): MenuItem2? {
        if (items == null) {
            return null
        }
        for (item in items) {
            if (item?.nmiType == type) {
                return item
            }
        }
        return null
    }

    /**
     * Turns a pending type and group id into a menu item. Profile, Spots and Favorites are never
     * looked up in bottomItems and always come back as generic items. For example, Calendar with
     * groupId 7, when bottomItems holds Calendar entries for groups 3 and 7, returns the group 7
     * entry. A type with no entry for that group falls back to createItemForType.
     */
    private fun findItemByTypeAndGroup(
        type: MenuEntryType?,
        groupId: Long?,
    ): MenuItem2 {
        if (groupId == null) {
            return NavigationListFragment.createItemForType(type)
        }
        when (type) {
            MenuEntryType.Profile, MenuEntryType.Spots, MenuEntryType.Favorites -> return createItemForType(
                type,
            )
            else -> {}
        }
        // The size is read null-safely on each pass, so a null bottomItems skips the loop and ends
        // in the generic item.
        var i = 0
        while (i < (bottomItems?.size ?: 0)) {
            val item: AppHashItem? = bottomItems?.get(i)
            if (item != null && item.nmiType == type) {
                if (item.groupID == groupId) {
                    return item
                }
            }
            ++i
        }

        return NavigationListFragment.createItemForType(type)
    }

    /**
     * Matches names case-insensitively, searching topItems first and then bottomItems. The group
     * filter passes when either the requested id or the item's id is null. The first value is a
     * position in the combined list: for example, with 7 top items a match at bottom index 2 is
     * reported as 9. The caller reads only the item.
     */
    private fun findItemByGroupAndName(
        groupId: Long?,
        name: String?,
    ): Pair<Int?, MenuItem2?>? {
        for (indx in topItems?.indices ?: IntRange.EMPTY) {
            val item = topItems!![indx]
            if (
                item.name.equals(name, true)
                && (groupId == null || item.groupID == null || item.groupID == groupId)) {
                return Pair.create(indx, item)
            }
        }
        for (indx in bottomItems?.indices ?: IntRange.EMPTY) {
            val item = bottomItems!![indx]
            if (
                item.name.equals(name, true)
                && (groupId == null || item.groupID == null || item.groupID == groupId)) {
                return Pair.create(indx + topItems!!.size, item)
            }
        }
        return null
    }

    /**
     * Same combined indexing as findItemByGroupAndName but with no group filter, so the first
     * entry with that name wins, top items before bottom items.
     */
    private fun findItemByName(name: String?): Pair<Int?, MenuItem2?>? {
        for (indx in topItems?.indices ?: IntRange.EMPTY) {
            val item = topItems?.get(indx)
            if (item?.name.equals(name, true)) {
                return Pair.create(indx, item)
            }
        }
        for (indx in bottomItems?.indices ?: IntRange.EMPTY) {
            val item = bottomItems?.get(indx)
            if (item?.name.equals(name, true)) {
                return Pair.create(indx + topItems!!.size, item)
            }
        }
        return null
    }

    /**
     * True only for the Prospective overall status; it selects the profile-only menu in bindData
     * and the prospect path in defaultFragment.
     */
    private val isProspective: Boolean
        get() = userAccountData?.overallStatus == UserAccountData.ProspectiveStatus.Prospective

    /**
     * Takes the text after '#' in viewer_xml_url, as returned by Uri.getFragment, and passes it
     * together with the current urlWithHash to AppUtils.replaceHashtag, storing the result back.
     * Does nothing when the application or its URL is null.
     */
    private fun applyUrlFragment(application: RApplication?) {
        if (application == null) {
            return
        }
        if (application.viewer_xml_url == null) {
            return
        }
        val urlStr = application.viewer_xml_url
        val uri = Uri.parse(urlStr)
        val fragment = uri.fragment
        application.urlWithHash = AppUtils.replaceHashtag(fragment, application.urlWithHash)
    }

    private fun handleBottomItemsResult(result: GroupListRequest) {
        // a disabled result is only applied when both the current and the received lists are empty
        val skip = (!result.isEnabled
                && !(bottomItems?.isEmpty() == true && result.groups != null && result.groups!!.size == 0))
        // Only a successful result that is not skipped replaces bottomItems. For example, a
        // disabled result with an empty group list, while the current list is empty, is applied; a
        // disabled result carrying groups is not.
        if (result.isSuccess && !skip) {
            bottomItems = result.groups
            // The shared flag is cleared first, so that for this result the label count alone
            // decides the menu mode; every instance and showsGroupNames see the change at once.
            multipleTopLevelGroups = false
            // The count stops at 2, so it only tells apart none, one and more than one.
            val groupNameCount = countGroupNameItems(bottomItems)
            if (groupNameCount > 1 && !multipleTopLevelGroups) {
                groupItems = null //clear group specific apps
                resetToReducedMenu()
            } else if (groupNameCount == 1) {
                groupItems = mutableListOf()
                bottomItems?.removeAt(0) //just remove the group since it's label
                moveItemToList(groupItems!!, bottomItems, MenuEntryType.Feed)
                moveItemToList(groupItems!!, bottomItems, MenuEntryType.Contacts)
                moveItemToList(groupItems!!, bottomItems, MenuEntryType.Calendar)
            } else if (groupNameCount == 0) {
                multipleTopLevelGroups = true
            }

            // Rebuilds topItems under the flag just decided; in the two-label case this binds
            // again after resetToReducedMenu did.
            bindData()
            // Only a non-empty group list is handed, with this fragment's name and the
            // controller's contact id and token, to UpdateHashForBottomAppsAsyncCallable, which is
            // registered as a controller listener.
            if (result.groups != null && result.groups!!.size > 0) {
                navController?.let {
                    it.addListener(
                        UpdateHashForBottomAppsAsyncCallable(
                            result.groups,
                            name,
                            it.myContactId,
                            it.token,
                        ),
                    )
                }
            }
            // loaded is set before the host is told, so isReady is already true when
            // onNavMenuReady runs.
            loaded = true
            // The host may now open what waited for the menu (a deep link).
            (navController as? NavigationHost)?.onNavMenuReady()
        }
        // Runs even when the result failed or was skipped. A group id resolves against the current
        // bottomItems; without one a generic item is built. Both pending fields are cleared before
        // the fragment is created, so a later result does not open it again.
        if (pendingNavName != null) {
            val type = MenuEntryType.fromName(pendingNavName)
            var pendingItem: MenuItem2? = null
            pendingItem = if (pendingGroupId != null) {
                findItemByTypeAndGroup(type, pendingGroupId)
            } else {
                NavigationListFragment.createItemForType(type)
            }

            pendingNavName = null
            pendingGroupId = null
            val fragment = createFragmentForItem(pendingItem)
            navController?.replaceFragment(fragment, null)
        }
    }

    /**
     * Forces the reduced drawer regardless of the previous mode and rebuilds topItems at once.
     */
    private fun resetToReducedMenu() {
        multipleTopLevelGroups = true
        bindData()
    }

    /**
     * Counts GroupName entries but stops at two, which is all handleBottomItemsResult needs.
     */
    private fun countGroupNameItems(bottom: List<AppHashItem>?): Int {
        var count = 0
        var i = 0
        while (i < (bottom?.size ?: 0) && count < 2) {
            val item: AppHashItem? = bottom?.get(i)
            if (item?.nmiType == MenuEntryType.GroupName) {
                count++
            }
            ++i
        }

        return count
    }

    /**
     * Moves the first entry of the given type from source to target; nothing changes when source
     * has no such entry. The match comes from source, so the AppHashItem cast holds.
     */
    private fun moveItemToList(
        target: MutableList<AppHashItem>,
        source: MutableList<AppHashItem>?,
        type: MenuEntryType?,
    ) {
        val item = findItemByType(source, type)
        if (item != null) {
            target.add(item as AppHashItem)
            if (source != null) {
                source.remove(item)
            }
        }
    }

    /**
     * Finds an entry by case-insensitive name, searching top items before bottom items, and builds
     * its fragment. A null name or no match returns null.
     */
    override fun findFragment(name: String?): Fragment? {
        if (name == null) {
            return null
        }
        if (topItems != null) {
            var it: MenuItem2
            for (topItem in topItems!!) {
                it = topItem
                if (it.name.equals(name, true)) {
                    return createFragmentForItem(it)
                }
            }
        }
        if (bottomItems != null) {
            for (item in bottomItems!!) {
                if (item.name.equals(name, true)) {
                    return createFragmentForItem(item)
                }
            }
        }

        return null
    }

    /**
     * Start and resume both pass true, so the bottom-items path runs even when a list is already
     * present.
     */
    override fun reloadOnStart() {
        setLoading(true)
    }

    override fun reloadOnResume() {
        setLoading(true)
    }

    /**
     * Synchronized on this fragment and a no-op without navController. The block runs when loading
     * is true or when bottomItems is null or empty. It guarantees a non-null list before
     * GroupMenuTask is built with this name, the default application types and that list.
     */
    @Synchronized
    override fun setLoading(loading: Boolean) {
        if (navController == null) {
            return
        }
        if ((bottomItems == null) || (loading || bottomItems!!.isEmpty())) {
            Log.v(name, "Launching task to get bottom items")
            if (bottomItems == null) {
                bottomItems = mutableListOf()
            }
            val menuTask = GroupMenuTask(name, defaultMenuItemTypes, bottomItems)
            navController?.removeListener(menuTask)
        }
    }

    /**
     * Picks labels and type order: prospective users get a single Profile entry, multiple
     * top-level groups get the reduced set, everyone else the full set. Label i is paired with
     * order[i], so each string array must have no more entries than its order array (7 full, 5
     * reduced), or indexing fails.
     */
    override fun bindData() {
        val screenOrder: Array<MenuEntryType>
        val screenArr: MutableList<String>
        if (this.isProspective) {
            screenArr = mutableListOf(getString(R.string.contact_myprofile_title))
            screenOrder = profileOnlyScreenOrder
        } else if (multipleTopLevelGroups) {
            screenArr = requireActivity().resources.getStringArray(R.array.nav_drawer_screens_reduced).toMutableList()
            screenOrder = reducedScreenOrder
        } else {
            screenArr = requireActivity().resources.getStringArray(R.array.nav_drawer_screens).toMutableList()
            screenOrder = fullScreenOrder
        }
        topItems = ArrayList(screenArr.size)
        for (i in screenArr.indices) {
            val s = screenArr[i]
            topItems?.add(
                NavMenuTopItem(screenOrder[i], s),
            )
        }
    }

    /**
     * Used as the log tag and handed to GroupMenuTask and the hash-update callable.
     */
    override val name: String
        get() = "NavigationListFragment"

    /**
     * Restores the three lists packState saved; topItems and loaded are not restored, so topItems
     * waits for bindData and isReady stays false until a new result arrives.
     */
    override fun restoreState(state: x0.SavedState) {
        bottomItems = state?.bottomItems
        groupItems = state?.groupItems
        topLevelGroups = state?.topLevelGroups
    }

    /**
     * Mirrors loaded, so readiness means a group list has been applied at least once in this
     * instance.
     */
    override val isReady: Boolean
        get() = loaded

    /**
     * Tries the configured home page first, as a group id and name pair from AppUtils matched
     * through findItemByGroupAndName. Otherwise, a prospective user gets the entry named "home",
     * then "access website", then a generic Profile item. Everyone else gets HomePageFragment.
     */
    val defaultFragment: Fragment
        get() {
            val prospective = isProspective
            val homePageInfo = AppUtils.getHomePageInfo()
            if (homePageInfo != null) {
                val pos = findItemByGroupAndName(homePageInfo.first, homePageInfo.second)
                if (pos != null) {
                    return createFragmentForItem(pos.second!!)
                }
            }
            val fragment: Fragment
            if (prospective) {
                var pos = findItemByName("home")
                if (pos == null) {
                    pos = findItemByName("access website")
                }
                fragment = if (pos == null) {
                    val prospectItem: MenuItem2 =
                        createItemForType(MenuEntryType.Profile)
                    createFragmentForItem(prospectItem)
                } else {
                    createFragmentForItem(pos.second!!)
                }
            } else {
                fragment = HomePageFragment.newInstance()
            }
            return fragment
        }

    /**
     * An item with a group id must be an AppHashItem, and bottomItems must be non-empty, or the
     * default fragment is returned. Group items are dispatched on nmiType to web, feed, calendar,
     * contacts, check-in, check-in admin or QR screens. Fixed items go to general screens. Any
     * type not handled leaves fragment null and ends at defaultFragment.
     */
    fun createFragmentForItem(item: MenuItem2): Fragment {
        var fragment: Fragment? = null
        if (item.groupID != null) {
            val appItem = item as? AppHashItem
            if (appItem == null) {
                return defaultFragment
            }
            if (bottomItems == null || bottomItems!!.isEmpty()) {
                return defaultFragment
            }
            // The extras map carries only the group id, as text, and goes with the Feed and
            // Calendar analytics events.
            val extras: HashMap<String?, String> = HashMap()
            extras[ExtraKey.GroupId.value] = "" + appItem.groupID
            if (appItem.nmiType == MenuEntryType.AppItem) {
                // The hash is applied before WebFragment is built, so the fragment receives the
                // updated urlWithHash.
                val application = appItem as RApplication
                applyUrlFragment(application)
                fragment = WebFragment.newInstance(application.name, application)
                AnalyticsTracker.logEvent(AnalyticsTracker.EventType.WEB_APP_ENTERED)
            } else if (appItem.nmiType == MenuEntryType.Feed) {
                AnalyticsTracker.logEventWithParams(
                    AnalyticsTracker.EventType.FEED_ENTERED,
                    extras,
                )
                val feedItem = appItem as MenuEntry
                fragment = ActivityFeedFragment.newGroupFeed(
                    getResources().getString(R.string.feed_title),
                    feedItem.appIds(),
                    feedItem.groupID,
                )
            } else if (appItem.nmiType == MenuEntryType.Calendar) {
                AnalyticsTracker.logEventWithParams(AnalyticsTracker.EventType.CALENDAR_ENTERED, extras)
                val calItem = appItem as MenuEntry
                fragment = CalendarListingFragment.newInstanceWithAppIds(
                    getResources().getString(
                        R.string.calendar_listing_title,
                    ),
                    calItem.appIds(),
                    calItem.groupID!!,
                )
            } else if (appItem.nmiType == MenuEntryType.Contacts) {
                AnalyticsTracker.logEvent(AnalyticsTracker.EventType.CONTACTS_ENTERED)
                val contactsItem = appItem as MenuEntry
                fragment = BaseListFragment.createWithGroup(contactsItem.title(), contactsItem.groupID, contactsItem.title())
            } else if (appItem.nmiType == MenuEntryType.Checkin) {
                AnalyticsTracker.logEvent(AnalyticsTracker.EventType.SELF_CHECK_IN)
                val checkin = appItem as MenuEntry
                fragment =
                    SelfCheckinListFragment.newInstanceWithAppIds(
                        getString(R.string.self_checkin_listing_title),
                        checkin.groupID!!,
                        checkin.appIds(),
                    )
            } else if (appItem.nmiType == MenuEntryType.CheckinAdmin) {
                AnalyticsTracker.logEvent(AnalyticsTracker.EventType.SELF_CHECK_IN_ADMIN)
                val checkinAdmin = appItem as MenuEntry
                fragment =
                    SelfCheckInAdminFragment.newInstanceWithAppIds(
                        getString(R.string.self_checkin_listing_title),
                        checkinAdmin.groupID,
                        checkinAdmin.appIds(),
                        checkinAdmin.adminAppIds(),
                    )
            } else if (appItem.nmiType == MenuEntryType.QRCode) {
                AnalyticsTracker.logEvent(AnalyticsTracker.EventType.QRCodeMC)
                val qrApp = appItem as MenuEntry
                fragment = QrCodeMembershipFragment.newInstance(qrApp.groupID!!, qrApp.qrCode())
            }
        } else {
            // Fixed items have no group id; Feed, Contacts and Calendar still prefer a single
            // group's entry held in groupItems.
            if (item.nmiType == MenuEntryType.HomePage) {
                fragment = HomePageFragment.newInstance()
            } else if (item.nmiType == MenuEntryType.Feed) {
                AnalyticsTracker.logEvent(AnalyticsTracker.EventType.FEED_ENTERED)
                var entry: MenuEntry? = null
                // groupItems has a Feed entry only after the single-group case; otherwise the
                // general feed below is used.
                if ((groupItems != null && findItemByType(groupItems, MenuEntryType.Feed) != null)) {
                    entry =
                        findItemByType(groupItems, MenuEntryType.Feed) as? MenuEntry
                }
                if (entry != null) {
                    fragment = ActivityFeedFragment.newGroupFeed(
                        getResources().getString(
                            R.string.feed_title,
                        ),
                        entry.appIds(),
                        entry.groupID,
                    )
                }
                if (fragment == null) {
                    fragment = ActivityFeedFragment.newFeed()
                }
            } else if (item.nmiType == MenuEntryType.Profile) {
                AnalyticsTracker.logEvent(AnalyticsTracker.EventType.PROFILE_ENTERED)
                fragment = ProfileFragment()
            } else if (item.nmiType == MenuEntryType.Contacts) {
                AnalyticsTracker.logEvent(AnalyticsTracker.EventType.CONTACTS_ENTERED)
                // The group's contacts list is shown with its title; without a group entry the
                // general listing titled from resources is used.
                if (groupItems != null && findItemByType(groupItems, MenuEntryType.Contacts) != null) {
                    val entry =
                        findItemByType(groupItems, MenuEntryType.Contacts) as? MenuEntry
                    if (entry != null) {
                        fragment = BaseListFragment.createWithGroup(entry.title(), entry.groupID, entry.title())
                    }
                }
                if (fragment == null) {
                    fragment = BaseListFragment.createWithTitle(getResources().getString(R.string.contact_listing_ab_title))
                }
            } else if (item.nmiType == MenuEntryType.Favorites) {
                AnalyticsTracker.logEvent(AnalyticsTracker.EventType.FAVORITES_ENTERED)
                fragment = FavoritesFragment.newInstance(
                    getResources().getString(
                        R.string.contact_listing_activity_fav,
                    ),
                )
            } else if (item.nmiType == MenuEntryType.Spots) {
                AnalyticsTracker.logEvent(AnalyticsTracker.EventType.GROUP_LISTING_ENTERED)
                fragment = GroupListingFragment.newInstance(
                    getResources().getString(
                        R.string.group_home_top_groups,
                    ),
                )
            } else if (item.nmiType == MenuEntryType.Calendar) {
                AnalyticsTracker.logEvent(AnalyticsTracker.EventType.CALENDAR_ENTERED)
                // Same preference as for Feed and Contacts: the group calendar first, the general
                // calendar listing otherwise.
                if (groupItems != null && findItemByType(groupItems, MenuEntryType.Calendar) != null) {
                    val entry =
                        findItemByType(groupItems, MenuEntryType.Calendar) as? MenuEntry
                    if (entry != null) {
                        fragment = CalendarListingFragment.newInstanceWithAppIds(
                            getResources().getString(
                                R.string.calendar_listing_title,
                            ),
                            entry.appIds(),
                            entry.groupID!!,
                        )
                    }
                }
                if (fragment == null) {
                    fragment = CalendarListingFragment.newInstance(getResources().getString(R.string.calendar_listing_title))
                }
            }
        }
        // Covers group types not listed above and a Feed, Contacts or Calendar match that is not a
        // MenuEntry.
        if (fragment == null) {
            fragment = defaultFragment
        }
        return fragment
    }

    /**
     * A fixed drawer entry whose groupID is always null, so createFragmentForItem takes its
     * top-level branch. The name getter returns the stored label when there is one; otherwise it
     * caches whatever AppUtils.normalizeHomeLabel returns for the null name.
     */
    class NavMenuTopItem(override val nmiType: MenuEntryType, name: String?) : MenuItem2 {

        private var nameValue: String? = name
        override val groupID: Long?
            get() = null
        override val name: String
            get() {
                if(nameValue != null)
                    return nameValue!!
                val newValue = AppUtils.normalizeHomeLabel(nameValue)
                nameValue = newValue
                return newValue
            }

        /**
         * Shows the raw stored label, which stays null until name is first read for an entry built
         * without one.
         */
        override fun toString(): String {
            return "NavMenuTopItem: "+ nameValue
        }
    }

    /**
     * Seeds the shared mode flag from the database before any group result arrives: more than one
     * top-level group starts the reduced menu.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        multipleTopLevelGroups = AppDatabase.shared().groupModel().getTopLevelGroupsCount() > 1
    }

    /**
     * A finished groups sync forces the bottom-items path to run again.
     */
    override fun onGroupsSyncCompletedUIThread() {
        setLoading(true)
    }

    /**
     * Only GetGroupApplications results are handled, compared by identity; other request types are
     * ignored.
     */
    override fun onTaskCompleted(result: TaskResult) {
        val type = result.requestType
        if (type === RequestType.GetGroupApplications) {
            handleBottomItemsResult(result as GroupListRequest)
        }
    }

    /**
     * Packs references to the three lists, the same fields restoreState reads back; topItems is
     * left out and rebuilt by bindData.
     */
    public override fun packState(): FragmentState2 {
        val state = x0.SavedState().apply {
            bottomItems = this@NavigationListFragment.bottomItems
            groupItems = this@NavigationListFragment.groupItems
            topLevelGroups = this@NavigationListFragment.topLevelGroups
        }
        return state
    }

    companion object {
        /**
         * Companion state, shared by every instance. It starts true, is written by onCreate and
         * handleBottomItemsResult, and is read by bindData and both public accessors.
         */
        private var multipleTopLevelGroups = true

        /** Feed rows name their group only when the user has more than one top-level group. */
        fun showsGroupNames(): Boolean = multipleTopLevelGroups

        /**
         * Read and cleared by the next handleBottomItemsResult call. The name is parsed with
         * MenuEntryType.fromName, and the group id selects the group-specific entry.
         */
        var pendingNavName: String? = null
        var pendingGroupId: Long? = null

        /**
         * Application types passed to GroupMenuTask with each bottom-items request.
         */
        private val defaultMenuItemTypes = arrayOf(
            ApplicationType.HTML,
            ApplicationType.FACEBOOK,
            ApplicationType.FEED,
            ApplicationType.CALENDAR,
            ApplicationType.SHTML,
            ApplicationType.APPS,
            ApplicationType.SELF_CHECK_IN,
            ApplicationType.SELF_CHECK_IN_ADMIN,
        )

        /**
         * Index-aligned with the nav_drawer_screens labels; bindData pairs them by position.
         */
        private val fullScreenOrder = arrayOf(
            MenuEntryType.HomePage,
            MenuEntryType.Profile,
            MenuEntryType.Feed,
            MenuEntryType.Contacts,
            MenuEntryType.Favorites,
            MenuEntryType.Spots,
            MenuEntryType.Calendar,
        )
        /**
         * Drops Contacts and Calendar from the full order and aligns with
         * nav_drawer_screens_reduced.
         */
        private val reducedScreenOrder = arrayOf(
            MenuEntryType.HomePage,
            MenuEntryType.Profile,
            MenuEntryType.Feed,
            MenuEntryType.Favorites,
            MenuEntryType.Spots,
        )
        private val profileOnlyScreenOrder = arrayOf(MenuEntryType.Profile)

        val isMultipleTopLevelGroups: Boolean
            get() = multipleTopLevelGroups

        /**
         * Builds a generic entry with a label from the application's string resources. A null type
         * or any unlisted type becomes a Feed entry, so, for example, a pending AppItem name opens
         * the feed.
         */
        fun createItemForType(type: MenuEntryType?): NavMenuTopItem {
            val item: NavMenuTopItem
            when (type) {
                MenuEntryType.HomePage -> item =
                    NavMenuTopItem(MenuEntryType.HomePage, DCApplication.instance.getString(R.string.home_page))
                MenuEntryType.Feed -> item =
                    NavMenuTopItem(MenuEntryType.Feed, DCApplication.instance.getString(R.string.feed_title))
                MenuEntryType.Spots -> item = NavMenuTopItem(
                    MenuEntryType.Spots,
                    DCApplication.instance.getString(R.string.group_home_top_groups),
                )
                MenuEntryType.Contacts -> item = NavMenuTopItem(
                    MenuEntryType.Contacts,
                    DCApplication.instance.getString(R.string.contact_listing_title),
                )
                MenuEntryType.Favorites -> item = NavMenuTopItem(
                    MenuEntryType.Favorites,
                    DCApplication.instance.getString(R.string.contact_listing_activity_fav),
                )
                MenuEntryType.Calendar -> item = NavMenuTopItem(
                    MenuEntryType.Calendar,
                    DCApplication.instance.getString(R.string.calendar_listing_title),
                )
                MenuEntryType.Profile -> item = NavMenuTopItem(
                    MenuEntryType.Profile,
                    DCApplication.instance.getString(R.string.contact_myprofile_title),
                )
                else -> item =
                    NavMenuTopItem(MenuEntryType.Feed, DCApplication.instance.getString(R.string.feed_title))
            }
            return item
        }
    }
}
