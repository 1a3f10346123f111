/*
 * Shows an admin calendar listing of check-in items for one group and lets an admin record
 * attendance or open a scan screen for an item. The factory methods put group and application ids
 * into the arguments, and readArguments reads them back. observeCalendar first watches per-date
 * calendar stats; each stats update computes header positions and then starts watching the paged
 * items, which are shown together with those stats. An attendance tap runs a hash task whose
 * WebGetHash result opens a web screen and marks the activity intent, so the next onResume
 * triggers a sync. A finished full or check-in-only sync reloads the calendar.
 */
package app.checkin

import adapters.CheckInAdapter
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import app.callbacks.ItemScreen
import app.fragment.BaseCheetahDialogFragment
import app.request.CheckOutRequest
import app.request.RequestType
import app.request.TaskResult
import app.task.CheckInHashTask
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.adapters.recyclerview.BaseDatePagingAdapter
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CalendarStats
import com.seltetor.cheetahdirectoryandroidlib.fragment.WebFragment
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.CheckInAdminFragmentViewModel
import com.google.gson.Gson
import java.util.TreeMap
import java.util.concurrent.Callable
import app.ui.ColorResolver
import state.FragmentType
import viewholder.SwipeViewHolder

class SelfCheckInAdminFragment :
    CalendarListFragment<ListingState.CheckInStateWrapper, CheckInItem.WithCalPagingInfo, SwipeViewHolder>(),
    CheckInAdapter.OnAttendanceClickListener, CheckInAdapter.OnScanClickListener {
    private var listAdapter: BaseDatePagingAdapter<CheckInItem.WithCalPagingInfo, SwipeViewHolder>? = null

    companion object {
        /**
         * Throws on a null groupId because of the !! below. Each application id array is stored
         * only when the database has an application of that type for the group, so readArguments
         * may get null arrays.
         */
        fun newInstance(
            title: String?,
            groupId: Long?,
            params: Bundle? = null
        ): SelfCheckInAdminFragment {
            val args = BaseCheetahDialogFragment.createArgs(title)
            args.putLong("groupId", groupId!!)

            AppDatabase.shared().applicationModel()
                .getApplicationByGroupIdAndType(groupId, "checkin")?.let {
                    args.putLongArray("appIds", longArrayOf(it.applicationId))
                }
            AppDatabase.shared().applicationModel()
                .getApplicationByGroupIdAndType(groupId, "checkin_admin")?.let {
                    args.putLongArray("admin_appIds", longArrayOf(it.applicationId))
                }
            args.putBundle("params", params)
            val fragment = SelfCheckInAdminFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Uses the given id arrays as they are, with no database lookup and no "params" bundle.
         */
        fun newInstanceWithAppIds(
            title: String?,
            groupId: Long?,
            appIds: LongArray?,
            adminAppIds: LongArray?
        ): SelfCheckInAdminFragment {
            val args = BaseCheetahDialogFragment.createArgs(title)
            args.putLong("groupId", groupId!!)
            args.putLongArray("appIds", appIds)
            args.putLongArray("admin_appIds", adminAppIds)
            val fragment = SelfCheckInAdminFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var adminMode = false

    /**
     * Reset to -1 on every refresh.
     */
    private var scrollPosition = -1

    private var adminAppIds: LongArray? = null

    /**
     * Does nothing when there is no controller, when the screen is not resumed, or when groupId is
     * null.
     */
    private fun openCheckInListing() {
        val screen = controller ?: return
        if (!screen.isResumed) return
        groupId?.let {
            screen.replaceFragment(
                SelfCheckinListFragment.newInstanceWithAppIds(
                    getString(R.string.self_checkin_listing_title),
                    it, appIds
                ), "check-in"
            )
        }
    }

    private fun onCheckInMenuClick(menuItem: MenuItem?): Boolean {
        openCheckInListing()
        return true
    }

    /**
     * Returned from deepLinkItemIndexCallable, so the saved admin scroll position is read from the
     * database only when call() runs.
     */
    private val scrollPositionCallable = object : Callable<Int> {
        override fun call(): Int {
            return loadAdminScrollPosition()
        }
    }

    private fun showWebFragment(request: CheckOutRequest) {
        val webFragment = WebFragment.newInstance(
            getString(R.string.checkin_in_admin_title),
            request.isForce(), true, true
        )
        controller?.replaceFragment(webFragment, request.getItem().name)
    }

    /**
     * Looks up the stored admin position for the listing whose id is scrollKey, and returns -1
     * when scrollKey is null.
     */
    private fun loadAdminScrollPosition(): Int {
        scrollKey?.let {
            val listingId = it.toLong()
            return AppDatabase.shared().checkInItemModel().getAdminScrollPositionOf(listingId)
        }
        return -1
    }

    /**
     * Shows the progress state first. Both observers are removed before new ones are attached, so
     * repeated calls from sync completion or state restore don't leave duplicate observers. The
     * factory's create builds a new view model on each call rather than taking one from a
     * ViewModelStore.
     */
    private fun observeCalendar() {
        updateEmptyState(EmptyState.ToPB)
        val viewModel =
            ViewModelProvider.AndroidViewModelFactory.getInstance(DCApplication.instance)
                .create(CheckInAdminFragmentViewModel::class.java)
        controller?.let { screen ->
            statsLiveData?.removeObservers(viewLifecycleOwner)
            pagedListLiveData?.removeObservers(viewLifecycleOwner)
            statsLiveData = viewModel.calendarAdminStats
            statsLiveData?.observe(viewLifecycleOwner) {
                onCalendarStatsChanged(screen, viewModel, it)
            }
        }
    }

    /**
     * A null list is ignored. An empty list keeps the progress state while a sync runs in the
     * controller's activity; otherwise it shows the text empty state with an empty stats map.
     */
    private fun onCalendarStatsChanged(
        controller: ItemScreen,
        viewModel: CheckInAdminFragmentViewModel,
        list: List<CalendarStats>?
    ) {
        list ?: return
        if (list.isEmpty()) {
            if (SyncHelper.isSyncRunning(controller.activity))
                return
            updateEmptyState(EmptyState.ToText)
            showPagedList(null, TreeMap(), list)
            return
        } else {
            val dateStats = TreeMap<String, CalendarStats>()

            // Each header's position is shifted by the rows of all headers before it
            for (i in list.indices) {
                val item = list[i]
                item.header_index = i
                if (i > 0) {
                    val previous_item = list[i - 1]
                    // Items are updated in place, so the previous item's position is already
                    // shifted. With raw positions 0, 0, 0 and rowcounts 3, 2, the positions become
                    // 0, 0+0+3=3 and 0+3+2=5.
                    item.position += previous_item.position + previous_item.rowcount
                }
                // The TreeMap keeps dates in sorted string order, and a repeated main_date
                // replaces the earlier entry.
                dateStats[item.main_date] = item
            }
            this.dateStats = dateStats

            // The items observer is attached only after dateStats is set, and its lambda captures
            // this stats list.
            pagedListLiveData?.removeObservers(viewLifecycleOwner)
            pagedListLiveData = viewModel.calendarItems
            pagedListLiveData?.observe(viewLifecycleOwner) {
                onCalendarItemsChanged(list, it)
            }
        }
    }

    private fun onCalendarItemsChanged(
        list: List<CalendarStats>,
        calendarItems: PagedList<CheckInItem.WithCalPagingInfo>?
    ) {
        activity ?: return

        // Null or empty pages are skipped, so whatever is already shown stays until non-empty
        // items arrive.
        if (calendarItems == null || calendarItems.size == 0) return

        // Uses the dateStats field, which the stats callback just set, together with the captured
        // list.
        dateStats?.let { showPagedList(calendarItems, it, list) }
    }

    fun setAdapter(adapter: BaseDatePagingAdapter<CheckInItem.WithCalPagingInfo, SwipeViewHolder>?) {
        this.listAdapter = adapter
    }

    override fun onScanClick(info: CheckInItem.WithCalPagingInfo?) {
        info ?: return
        val item = info.checkInItem
        val title = "Scan ${item.name}"
        val scanFragment =
            SelfCheckinScanFragment.createInstance(item.registrationId, item.applicationId, title)
        controller?.replaceFragment(scanFragment, scanFragment.getName())
    }

    override val adapter: BaseDatePagingAdapter<CheckInItem.WithCalPagingInfo, SwipeViewHolder>?
        get() = listAdapter

    /**
     * Shows the progress dialog and registers the hash task with the screen. Its result arrives in
     * onTaskCompleted, which dismisses the dialog.
     */
    override fun onAttendanceClick(info: CheckInItem.WithCalPagingInfo?) {
        info ?: return
        val item = info.checkInItem ?: return
        controller?.let { screen ->
            if (!screen.isResumed) return
            initDialog()
            screen.addListener(
                CheckInHashTask(
                    getName(), item,
                    groupId, screen.getMyContactId(), screen.getToken()
                )
            )
        }
    }

    override fun showsAttendingFilter(): Boolean {
        return adminMode
    }

    override fun getScreenTitle(): String {
        return "Check In Admin"
    }

    /**
     * The fragment is passed as both the attendance and the scan listener, so taps come back to
     * onAttendanceClick and onScanClick.
     */
    override fun initCalendarData() {
        setAdapter(CheckInAdapter(activity, this, this))
        recyclerView?.adapter = adapter
        observeCalendar()
    }

    override fun getFragmentType(): FragmentType {
        return FragmentType.SelfAdminCheckin
    }

    override fun getName(): String {
        return "SelfCheckInFragment"
    }

    override fun getSubtitle(): String {
        return getString(R.string.checkin_in_admin_title)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_calendar_listing
    }

    /**
     * A missing "groupId" key reads as 0, since getLong has no null result.
     */
    override fun readArguments(bundle: Bundle?) {
        super.readArguments(bundle)
        bundle?.let {
            this.appIds = it.getLongArray("appIds")
            this.adminAppIds = it.getLongArray("admin_appIds")
            this.groupId = it.getLong("groupId")
        }
    }

    /**
     * Other menu items are cleared unless the admin item is already present. Every icon is then
     * tinted SRC_ATOP with the theme's title_img_color resource, and colorResId stays -1 when the
     * theme does not define that attribute.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (menu.findItem(R.id.checkin_admin) == null) {
            menu.clear()
        }
        inflater.inflate(R.menu.self_checkin_admin_menu, menu)
        var colorResId = -1
        val a = requireActivity().theme.obtainStyledAttributes(intArrayOf(R.attr.title_img_color))
        colorResId = a.getResourceId(0, colorResId)
        a.recycle()
        menu.findItem(R.id.checkin_admin)
            .setOnMenuItemClickListener { onCheckInMenuClick(it) }
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            val drawable: Drawable? = item.icon
            drawable?.apply {
                setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        ColorResolver.resolve(this@SelfCheckInAdminFragment, colorResId),
                        BlendModeCompat.SRC_ATOP
                    )
                )
            }
        }
    }

    /**
     * Observers are removed while viewLifecycleOwner is still available, before super tears down
     * the view.
     */
    override fun onDestroyView() {
        statsLiveData?.removeObservers(viewLifecycleOwner)
        pagedListLiveData?.removeObservers(viewLifecycleOwner)
        super.onDestroyView()
    }

    /**
     * appIds are sent as a JSON array string. The sync is requested only when a controller exists,
     * because it needs the controller's contact id and token.
     */
    override fun onRefresh() {
        super.onRefresh()
        this.scrollPosition = -1
        val data = Bundle()
        if (appIds != null) {
            val gson = Gson()
            data.putString("appIds", gson.toJson(appIds))
        }
        controller?.let {
            data.putLong("myContactId", it.myContactId.toLong())
            data.putString("token", it.token)
            SyncHelper.requestCheckInSync(activity, data)
        }
    }

    /**
     * The flag is set in onTaskCompleted just before the web screen opens. It is removed before
     * refreshing, so returning from the web screen syncs only once.
     */
    override fun onResume() {
        super.onResume()
        if (requireActivity().intent.getBooleanExtra("web_view_opened", false)) {
            requireActivity().intent.removeExtra("web_view_opened")
            onRefresh()
        }
    }

    /**
     * Only Everything and CheckInOnly syncs reload the calendar; a missing sync_type reads as 0
     * before fromCode.
     */
    override fun onSyncCompletedUIThread(intent: Intent?) {
        super.onSyncCompletedUIThread(intent)
        intent ?: return
        val code = intent.getIntExtra("sync_type", 0)
        when (SyncHelper.SyncType.fromCode(code)) {
            SyncHelper.SyncType.Everything, SyncHelper.SyncType.CheckInOnly -> {
                observeCalendar()
            }
            else -> {
                //do nothing
            }
        }
    }

    /**
     * Only WebGetHash results are handled here, and the cast assumes such a result is a
     * CheckOutRequest.
     */
    override fun onTaskCompleted(result: TaskResult) {
        if (result.getRequestType() == RequestType.WebGetHash) {
            dismissPDialog()
            requireActivity().intent.putExtra("web_view_opened", true)
            showWebFragment(result as CheckOutRequest)
        }
    }

    override fun createStateWrapper(): ListingState.CheckInStateWrapper {
        return ListingState.CheckInStateWrapper()
    }

    override val deepLinkItemIndexCallable: Callable<Int>
        get() = scrollPositionCallable

    /**
     * Observers are reattached after the base state is restored, so the list is rebuilt from
     * current data.
     */
    override fun restoreState(state: ListingState.CheckInStateWrapper?) {
        super.restoreState(state)
        observeCalendar()
    }
}
