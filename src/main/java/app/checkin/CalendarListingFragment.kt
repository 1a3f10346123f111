/*
 * Shows a paged calendar list of sub-items grouped under date headers, narrowed by a left/right
 * tab, a filter key/value pair and search text. Tab clicks and filter results go through
 * onRightMenuResult, which resets data and builds a new adapter. loadCalendarData then observes
 * per-date stats, and only when stats arrive does it observe the paged item list, shown with a
 * date-keyed header map. Tapping an item with a URL takes a lock, shows a wait dialog and queues a
 * hash request; onTaskCompleted opens a web fragment or shows a toast, then frees the lock.
 */
package app.checkin

import adapters.CalendarAdapter
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import app.core.AppUtils
import app.fragment.BaseCheetahDialogFragment
import app.helpers.DirectoryFacade
import app.request.AppSubItemRequest
import app.request.TaskResult
import app.task.GetAppHashRoomAsyncCallable
import app.ui.ColorResolver
import state.FragmentType
import app.ui.ListState
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.adapters.recyclerview.BaseDatePagingAdapter
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CalendarStats
import com.seltetor.cheetahdirectoryandroidlib.fragment.AppSubItemWebFragment
import com.seltetor.cheetahdirectoryandroidlib.fragment.CalendarFiltersFragment
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.CalendarPagingViewModel
import com.google.gson.Gson
import viewholder.TitleViewHolder
import java.util.TreeMap
import java.util.concurrent.Callable

class CalendarListingFragment : CalendarListFragment<CalendarListingFragment.StateWrapper, AppSubItem.WithCalPagingInfo, TitleViewHolder>(), CalendarAdapter.OnCalendarItemClickListener {

    /**
     * Carries this fragment's tab, filter, search and panel flags across recreation; rightTab maps
     * to rightTabSelected.
     */
    class StateWrapper : ListState() {
        var dialogShown: Boolean = false
        var rightTab: Boolean = false
        var filterKey: String? = null
        var filterValue: String? = null
        var panelShown: Boolean = false
        var searchText: String? = null
    }

    /**
     * Backing field for the overridden adapter property; initCalendarData replaces it with a new
     * CalendarAdapter on each call.
     */
    private var adapter2: BaseDatePagingAdapter<AppSubItem.WithCalPagingInfo, TitleViewHolder>? = null

    private var dialogShown: Boolean = false
    /**
     * Guarded by tryLockAction and releaseAction: true from an accepted item click until
     * onResultReceived runs, so other clicks are ignored meanwhile.
     */
    private var actionLocked: Boolean = false
    /**
     * false means the left tab (which 0), true the right tab (which 1); it is passed to the
     * adapter and to every stats, item and scroll query.
     */
    private var rightTabSelected: Boolean = false
    /**
     * filterKey and filterValue are only ever set together, from a result list with at least two
     * entries.
     */
    private var filterKey: String? = null
    private var filterValue: String? = null
    private var panelShown: Boolean = false

    lateinit var leftSwitch: Button
    lateinit var rightSwitch: Button
    private var switchBackgroundColor: Int = 0
    /**
     * Zero until restoreState resolves them; the tab-select methods use these values.
     */
    private var tabTextColor: Int = 0
    private var selectedTextColor: Int = 0

    private val emptyMessageRes: Int = R.string.calendar_listing_no_items

    private var searchText: String? = null
    private var requestPending: Boolean = false
    private var pageIndex: Int = 0

    /**
     * Calls super first; a null state leaves every current field as it was.
     */
    override fun loadNonConfigurationData(state: StateWrapper?) {
        super.loadNonConfigurationData(state)
        state?.let {
            this.dialogShown = it.dialogShown
            this.rightTabSelected = it.rightTab
            this.filterKey = it.filterKey
            this.filterValue = it.filterValue
            this.panelShown = it.panelShown
            this.searchText = it.searchText
        }
    }

    /**
     * Builds on the base class's wrapper and overlays this class's fields; saveState stores the
     * result under getName().
     */
    override fun packNonConfigurationData(): StateWrapper {
        val state = super.packNonConfigurationData()
        state.dialogShown = this.dialogShown
        state.rightTab = this.rightTabSelected
        state.filterKey = this.filterKey
        state.filterValue = this.filterValue
        state.panelShown = this.panelShown
        state.searchText = this.searchText
        return state
    }

    fun getCalendarTag(): String = "Calendar"

    override val adapter: BaseDatePagingAdapter<AppSubItem.WithCalPagingInfo, TitleViewHolder>?
        get() = this.adapter2

    fun setCalendarAdapter(adapter: BaseDatePagingAdapter<AppSubItem.WithCalPagingInfo, TitleViewHolder>?) {
        this.adapter2 = adapter
    }

    /**
     * The adapter is created with the current tab and attached before loading, so rows that arrive
     * later bind to the adapter for that tab.
     */
    override fun initCalendarData() {
        this.setCalendarAdapter(CalendarAdapter(this.rightTabSelected, this, this.activity))
        this.recyclerView?.adapter = this.adapter
        this.loadCalendarData()
    }

    override fun getFragmentType(): FragmentType = FragmentType.Calendar

    /**
     * Used as the key for saved state and as the tag for the hash request, so each group gets its
     * own entry, e.g. groupId 7 gives "CalendarFragment_groupId=7".
     */
    override fun getName(): String {
        return if (this.groupId == null) {
            "CalendarFragment"
        } else "CalendarFragment_groupId=${this.groupId}"
    }

    override fun getDialogMessage(): Int = R.string.calendar_wait_msg

    override fun getLayoutId(): Int = R.layout.fragment_calendar_listing

    /**
     * panelShown is set only when a controller exists; restoreState reads it to decide whether to
     * show the panel again.
     */
    fun showFilterPanel() {
        this.controller?.let {
            val f: CalendarFiltersFragment = CalendarFiltersFragment.newInstance(this.appIds)
            it.showFragment(f)
            this.panelShown = true
        }
    }

    override fun saveState() {
        this.controller?.let {
            val state = this.packNonConfigurationData()
            it.putState(this.getName(), state)
        }
    }

    override fun readArguments(args: Bundle?) {
        super.readArguments(args)
        args?.let {
            // Args built by newInstance have no group: every group's events are listed.
            this.appIds = it.getLongArray("appIds")
            // Bundle.getLong returns 0 for a missing key, so containsKey keeps a missing group
            // null instead of looking like group 0.
            this.groupId = if (it.containsKey("groupId")) it.getLong("groupId") else null
        }
    }

    /**
     * Each switch selects its tab and then passes a null result to onRightMenuResult, so filter
     * and search keep their values while the list reloads for that tab.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.main_left_switch -> {
                this.selectLeftTab()
                this.onRightMenuResult(0, null)
            }
            R.id.main_right_switch -> {
                this.selectRightTab()
                this.onRightMenuResult(1, null)
            }
        }
    }

    /**
     * Clearing first makes the filter menu replace any existing items instead of adding to them.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.with_filter, menu)
        this.colorizeMenu(menu)
    }

    override fun usesRightMenu(): Boolean = true

    override fun showsAttendingFilter(): Boolean = true

    /**
     * The switches are lateinit; selectLeftTab and selectRightTab dereference them, so they need
     * this method to have run.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        this.leftSwitch = view.findViewById(R.id.main_left_switch)
        this.rightSwitch = view.findViewById(R.id.main_right_switch)
        this.leftSwitch.setOnClickListener(this)
        this.rightSwitch.setOnClickListener(this)
        return view
    }

    override fun onItemClick(appSubItemAndMore: AppSubItem.WithCalPagingInfo) {
        val app: AppSubItem? = appSubItemAndMore.appSubItem
        app?.let {
            this.controller?.let { s ->
                val str = app.url
                // Because && short-circuits, the lock is taken only for items with a non-empty
                // URL; onResultReceived releases it.
                if (!str.isNullOrEmpty() && tryLockAction()) {
                    this.initDialog()
                    val callable = GetAppHashRoomAsyncCallable(this.getName(), appSubItemAndMore.appSubItem, this.accountId, this.token)
                    this.dialogShown = true
                    s.addListener(callable)
                    this.requestPending = true
                }
            }
        }
    }

    /**
     * Check and set run under this instance's monitor, so of two concurrent callers only one gets
     * true.
     */
    @Synchronized
    fun tryLockAction(): Boolean {
        if (!this.actionLocked) {
            this.actionLocked = true
            return true
        }
        return false
    }

    @Synchronized
    fun releaseAction() {
        this.actionLocked = false
    }

    /**
     * The filter button reloads the controller only while it is resumed; otherwise false is
     * returned and the item is not consumed.
     */
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.filter_btn) {
            this.controller?.let {
                if(!it.isResumed)
                    return false
                it.reload()
                return true
            }
        }
        return false
    }

    /**
     * Sends a calendar sync request with the app ids as JSON, the contact id and the token; its
     * completion comes back through onSyncCompletedUIThread.
     */
    override fun onRefresh() {
        this.controller?.let {
            this.pageIndex = -1
            super.onRefresh()
            val b = Bundle()
            if (this.appIds != null)
                // The app ids are omitted when null.
                b.putString("appIds", Gson().toJson(this.appIds))
            b.putLong("myContactId", it.myContactId.toLong())
            b.putString("token", it.getToken())
            SyncHelper.requestCalendarSync(this.activity, b)
        }
    }

    /**
     * Clearing panelShown makes the next restoreState show the filter panel again.
     */
    override fun onReplace() {
        super.onReplace()
        this.panelShown = false
        this.controller?.let {
            it.clearItems()
        }
    }

    /**
     * which 0 or 1 picks the tab; other values keep it. A result of ["city", "Paris"] sets the
     * filter pair; ["city", "Paris", "jazz"] also sets the search text. A null or shorter result
     * keeps the previous values. Data is then reset and reloaded.
     */
    override fun onRightMenuResult(which: Int, result: List<String>?) {
        when (which) {
            0 -> {
                this.rightTabSelected = false
                this.selectLeftTab()
            }
            1 -> {
                this.rightTabSelected = true
                this.selectRightTab()
            }
        }
        if (result != null) {
            if (result.size >= 2) {
                this.filterKey = result[0]
                this.filterValue = result[1]
            }
            if (result.size >= 3) {
                this.searchText = result[2]
            }
        }
        this.resetData()
        this.initCalendarData()
    }

    override fun onSyncCompletedUIThread(i: Intent?) {
        super.onSyncCompletedUIThread(i)
        i?.let {
            // A missing extra reads as code 0. Everything only refreshes; CalendarOnly also reruns
            // the calendar queries; other types are ignored.
            val type = SyncHelper.SyncType.fromCode(it.getIntExtra("sync_type", 0))
            when (type) {
                SyncHelper.SyncType.Everything -> this.refreshData()
                SyncHelper.SyncType.CalendarOnly -> {
                    this.refreshData()
                    this.loadCalendarData()
                }
                else -> {}
            }
        }
    }

    /**
     * Other task results are ignored.
     */
    override fun onTaskCompleted(result: TaskResult) {
        if (result is AppSubItemRequest) {
            this.onResultReceived(result)
        }
    }

    /**
     * Closes the wait dialog first. Success with an app clears the directory entry for the token's
     * application id when enabled, then opens the web fragment tagged with the token's name.
     * Failure shows a connection or hash toast. The lock is released either way.
     */
    fun onResultReceived(r: AppSubItemRequest) {
        this.dismissPDialog()
        if(r.isSuccess && r.app != null) {
            if(r.isEnabled) {
                DirectoryFacade.clearEntry(""+r.token.applicationId)
            }
            val f: AppSubItemWebFragment = AppSubItemWebFragment.newInstance(r.subItem.id, r.subItem.name, r.app, false, false)
            this.controller?.replaceFragment(f, r.token.name)
        }
        else {
            if(!AppUtils.isNetworkAvailable())
                Toast.makeText(this.activity, this.requireActivity().resources.getString(R.string.error_check_connection), Toast.LENGTH_LONG).show()
            else
                Toast.makeText(this.activity, this.requireActivity().resources.getString(R.string.hash_error), Toast.LENGTH_LONG).show()
        }
        this.releaseAction()
    }

    /**
     * Only the two factories that take ids store a groupId; newInstance leaves it absent.
     */
    companion object {

        fun newInstance(title: String?): CalendarListingFragment {
            val f = CalendarListingFragment()
            val b: Bundle = BaseCheetahDialogFragment.createArgs(title)
            f.arguments = b
            return f
        }

        fun newInstanceWithAppIds(title: String?, ids: LongArray?, currGroupId: Long): CalendarListingFragment {
            val f = CalendarListingFragment()
            val b: Bundle = BaseCheetahDialogFragment.createArgs(title)
            b.putLongArray("appIds", ids)
            b.putLong("groupId", currGroupId)
            f.arguments = b
            return f
        }

        fun newInstanceWithParams(title: String?, ids: LongArray?, currGroupId: Long, params: Bundle?): CalendarListingFragment {
            val f = CalendarListingFragment()
            val b: Bundle = BaseCheetahDialogFragment.createArgs(title)
            b.putLongArray("appIds", ids)
            b.putLong("groupId", currGroupId)
            b.putBundle("params", params)
            f.arguments = b
            return f
        }
    }

    /**
     * Wraps the database lookup in a Callable so the caller chooses the thread it runs on.
     */
    private val scrollPositionTask: Callable<Int> = Callable {
        this.getScrollPosition()
    }

    override val deepLinkItemIndexCallable: Callable<Int>
        get() = this.scrollPositionTask

    /**
     * Returns -1 without a scroll key. Otherwise it queries with the same filters as the list,
     * lowercased, with null text as "" and a null group as -1; search "Jazz" is sent as "jazz".
     */
    private fun getScrollPosition(): Int {
        val key: String? = this.scrollKey
        return if(key != null) {
            AppDatabase.shared().appSubItemModel().getScrollPositionOf(
                key,
                this.groupId ?: -1,
                this.searchText?.lowercase() ?: "",
                this.filterKey?.lowercase() ?: "",
                this.filterValue?.lowercase() ?: "",
                this.rightTabSelected
            )
        }
        else {
            -1
        }
    }

    /**
     * Shows the progress state, then drops observers from both earlier queries so old results stop
     * arriving; the item list is observed only later, in bindCalendarStats.
     */
    private fun loadCalendarData() {
        this.updateEmptyState(EmptyState.ToPB)
        val vmFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(DCApplication.instance)
        val viewModel = vmFactory.create(CalendarPagingViewModel::class.java)
        this.statsLiveData?.removeObservers(this.requireActivity())
        this.pagedListLiveData?.removeObservers(this.requireActivity())
        this.statsLiveData = viewModel.getCalendarStats(this.groupId, this.searchText, this.filterKey, this.filterValue, this.rightTabSelected)
        this.statsLiveData?.observe(this.requireActivity(), { bindCalendarStats(this, viewModel, it) })
    }

    /**
     * Does nothing once the controller is gone. With no stats it keeps the progress state while a
     * sync runs; otherwise it shows the text empty state and an empty list.
     */
    private fun bindCalendarStats(fragment: CalendarListingFragment, viewModel: CalendarPagingViewModel, dateStats: List<CalendarStats>) {
        if(fragment.controller == null)
            return
        if(dateStats.isEmpty()) {
            if(SyncHelper.isSyncRunning(fragment.requireActivity()))
                return
            fragment.updateEmptyState(EmptyState.ToText)
            fragment.showPagedList(null, TreeMap<String,CalendarStats>(), dateStats)
            return
        }
        fragment.pagedListLiveData?.removeObservers(fragment.requireActivity())
        fragment.pagedListLiveData = viewModel.getCalendarItems(fragment.groupId, fragment.searchText, fragment.filterKey, fragment.filterValue, fragment.rightTabSelected)
        val statsMap = TreeMap<String,CalendarStats>()
        // header_index is the header's index in the list. Positions accumulate: with positions 0,
        // 1, 2 and row counts 3, 2, 4 they become 0, 4 and 8.
        dateStats.forEachIndexed { i, it ->
            it.header_index = i
            // Offset each date header by the previous header's position and row count
            if(i > 0) {
                val x = dateStats[i-1]
                it.position += x.position + x.rowcount
            }
            // The TreeMap keeps headers sorted by date string; a repeated main_date keeps only the
            // later entry.
            statsMap[it.main_date] = it
        }
        fragment.dateStats = statsMap
        fragment.pagedListLiveData?.observe(fragment.requireActivity(), { onCalendarItemsChanged(fragment, dateStats, it) })
    }

    /**
     * Empty pages are skipped, and nothing is shown until bindCalendarStats has set the header
     * map.
     */
    private fun onCalendarItemsChanged(fragment: CalendarListingFragment, dateStats: List<CalendarStats>, pagedList: PagedList<AppSubItem.WithCalPagingInfo>) {
        if(fragment.controller == null || pagedList.size == 0)
            return
        fragment.dateStats?.let {
            fragment.showPagedList(pagedList, it, dateStats)
        }
    }

    /**
     * Brings the switch buttons in line with rightTabSelected.
     */
    private fun applyTabSelection() {
        if (this.rightTabSelected) {
            this.selectRightTab()
        }
        else {
            this.selectLeftTab()
        }
    }

    /**
     * Besides restyling both buttons, reports switch index 0 to the controller's state2 when both
     * are present.
     */
    private fun selectLeftTab() {
        this.leftSwitch.setBackgroundResource(R.drawable.switch_bg_left)
        this.leftSwitch.setTextColor(this.selectedTextColor)
        this.rightSwitch.setBackgroundResource(R.drawable.switch_trans)
        this.rightSwitch.setTextColor(this.tabTextColor)
        this.controller?.let {s -> s.state2?.let { p ->
            p.setSwitchState(0, true)
        } }
    }

    private fun selectRightTab() {
        this.leftSwitch.setBackgroundResource(R.drawable.switch_trans)
        this.leftSwitch.setTextColor(this.tabTextColor)
        this.rightSwitch.setBackgroundResource(R.drawable.switch_bg_right)
        this.rightSwitch.setTextColor(this.selectedTextColor)
        this.controller?.let {s -> s.state2?.let { p ->
            p.setSwitchState(1, true)
        } }
    }

    override fun createStateWrapper(): StateWrapper = StateWrapper()

    /**
     * Shows the filter panel unless it is flagged as shown. Colours are resolved before
     * applyTabSelection because the tab-select methods read tabTextColor and selectedTextColor.
     */
    override fun restoreState(state: StateWrapper?) {
        super.restoreState(state)
        if(!this.panelShown) {
            this.showFilterPanel()
        }
        this.tabTextColor = ColorResolver.resolve(this, R.color.right_menu_bg)
        this.switchBackgroundColor = ColorResolver.resolve(this, R.color.menu_switch_background_color)
        this.selectedTextColor = ColorResolver.resolve(this, R.color.menu_switch_text_color)
        this.applyTabSelection()
    }
}
