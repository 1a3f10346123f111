/*
 * Shows a paged, date-grouped list of check-in items for one group and sends a tapped item to a
 * map or mapless check-in screen. Arguments supply the group id and app ids, initCalendarData
 * installs the adapter, and observeData chains view-model LiveData: admin-app counts drive the
 * options menu, admin app ids are kept for the admin screen, and calendar stats are folded into a
 * date-keyed TreeMap before the paged items are observed and shown. A finished check-in sync, a
 * pull-to-refresh or a return from a web view leads to a new sync request or a fresh observeData
 * pass. The no-GPS feature flag and account data are reloaded on restore and after each sync.
 */
package app.checkin

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import app.fragment.BaseCheetahDialogFragment
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.adapters.recyclerview.BaseDatePagingAdapter
import com.seltetor.cheetahdirectoryandroidlib.adapters.recyclerview.CheckInPagingAdapter
import com.seltetor.cheetahdirectoryandroidlib.dbarch.columnsubset.AdminAppNumTuple
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CalendarStats
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.CheckInFragmentViewModel
import com.google.gson.Gson
import app.request.TaskResult
import viewholder.DescriptionViewHolder
import app.ui.ColorResolver
import x0.SavedState
import app.ui.DialogType
import state.FragmentType
import java.util.TreeMap
import java.util.concurrent.Callable

class SelfCheckinListFragment : CalendarListFragment<SavedState, CheckInItem.WithCalPagingInfo, DescriptionViewHolder>(), CheckInPagingAdapter.ItemClickListener {

    private var adapter3: BaseDatePagingAdapter<CheckInItem.WithCalPagingInfo, DescriptionViewHolder>? = null
    /**
     * Captured in onCreateOptionsMenu so updateOptionsMenu can rebuild the menu whenever LiveData
     * emits; while null, updateOptionsMenu does nothing.
     */
    private var menu: Menu? = null
    private var menuInflater: MenuInflater? = null

    private var adminAppIds: LongArray? = null
    private var beaconOnly: Boolean = false
    private var adminAppNum: LiveData<AdminAppNumTuple>? = null
    private var adminAppIdsLiveData: LiveData<List<Long>>? = null

    /**
     * Mirrored into the arguments bundle under "was_beacononly_toast_shown", so readArguments
     * restores it; onRefresh clears it so the toast can appear again.
     */
    private var beaconOnlyToastShown : Boolean = false

    private var userAccountData : UserAccountData? = null

    /**
     * Stays true until loadNoGpsFeature runs; after that a missing feature row counts as false.
     */
    private var noGpsEnabled : Boolean = true

    private var mLastClickedPosition = -1

    @Suppress("unused")
    companion object Factory {
        /**
         * Looks up the group's application of type "checkin" synchronously; when none exists, no
         * "appIds" array is stored in the arguments.
         */
        fun newInstance(title: String?, groupId : Long, params: Bundle? = null) =
            SelfCheckinListFragment().apply {
                // createArgs' bundle is set as the arguments first, so the keys put below land in
                // the same bundle.
                BaseCheetahDialogFragment.createArgs(title ?: "").also { arguments = it }.apply {
                    putLong("groupId", groupId)
                    putBundle("params", params)

                    val checkInApp = AppDatabase.shared().applicationModel().getApplicationByGroupIdAndType(groupId, "checkin")
                    checkInApp?.let {
                        putLongArray("appIds", longArrayOf(checkInApp.applicationId))
                    }
                }
            }

        @Suppress("unused")
        fun newInstanceWithAppIds(title: String, groupId : Long, appIds: LongArray?) : SelfCheckinListFragment {
            return SelfCheckinListFragment().apply {
                arguments = BaseCheetahDialogFragment.createArgs(title).apply {
                    putLong("groupId", groupId)
                    appIds?.let {
                        putLongArray("appIds", it)
                    }
                }
            }
        }
    }

    override fun createStateWrapper(): x0.SavedState {
        return x0.SavedState()
    }

    /**
     * The feature flag and account data are refreshed before the superclass restore runs.
     */
    override fun restoreState(state: x0.SavedState?) {
        loadNoGpsFeature()
        userAccountData = UserAccountData.instance()
        super.restoreState(state)
    }

    override fun showsAttendingFilter(): Boolean {
        return beaconOnly
    }


    override fun getScreenTitle(): String {
        return "Check In List"
    }

    override fun onTaskCompleted(result: TaskResult) {
    }

    /**
     * Returns quietly until controller, adapter and item all exist.
     */
    override fun onItemClick(info: CheckInItem.WithCalPagingInfo?) {
        controller ?: return
        adapter ?: return
        info ?: return

        val checkInItem = info.checkInItem

        if (!checkInItem.is_checked_in()) {
            // Counts every item in the adapter, so any non-empty list blocks opening an item that
            // is not checked in; the prompt goes through controller.updateFilters and its OK
            // button is handled in onPositiveButtonClicked.
            val size = (adapter as? CheckInPagingAdapter)?.getItems()?.size ?: 0
            if (size > 0) {
                controller?.updateFilters(
                    getString(R.string.checkin_please_check_out_dialog_title),
                    getString(R.string.checkin_please_check_out_dialog_msg),
                    getString(R.string.dialog_get_ok_btn),
                    null,
                    getString(R.string.dialog_get_cancel_btn),
                    DialogType.CHECKIN_PLEASE_CHECK_OUT
                )
                return
            }
        }

        // if no GPS we don't need map
        if (noGpsEnabled){
            // Both target screens get the same application and registration ids under the tag
            // "map"; only the no-GPS flag picks which one.
            controller?.replaceFragment(CheckInMaplessFragment.newInstance(checkInItem.getApplicationId(), checkInItem.getRegistrationId()), "map")
        } else {
            controller?.replaceFragment(CheckInMapFragment.newInstance(checkInItem.getApplicationId(), checkInItem.getRegistrationId()), "map")
        }
    }


    override fun initCalendarData() {
        // The adapter must be set before observeData, whose paged results go through
        // showPagedList.
        setAdapter(CheckInPagingAdapter(requireActivity(), this@SelfCheckinListFragment))
        recyclerView?.adapter = adapter

        observeData()
    }


    override fun getFragmentType(): FragmentType {
        return FragmentType.SelfCheckin
    }

    override fun getName(): String {
        return "SelfCheckInFragment"
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_calendar_listing
    }

    fun setAdapter(adapter: BaseDatePagingAdapter<CheckInItem.WithCalPagingInfo, DescriptionViewHolder>) {
        adapter3 = adapter
    }


    override val adapter: BaseDatePagingAdapter<CheckInItem.WithCalPagingInfo, DescriptionViewHolder>?
        get() = adapter3


    override val deepLinkItemIndexCallable: Callable<Int>
        get() = callable

    @Suppress("DEPRECATION")
    override fun readArguments(bundle: Bundle?) {
        super.readArguments(bundle)
        bundle ?: return
        appIds = bundle.getLongArray("appIds")
        // getLong returns 0 when "groupId" is missing.
        groupId = bundle.getLong("groupId")
        beaconOnlyToastShown = bundle.getBoolean("was_beacononly_toast_shown",false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.menu = menu
        this.menuInflater = inflater

        // If the admin counts already arrived, the menu is built now; otherwise the adminAppNum
        // observer builds it later.
        val appNums = adminAppNum?.value
        if (appNums != null) {
            updateOptionsMenu(appNums.appNum > 0 && appNums.itemsNum > 0)
        }
    }

    override fun onDestroyView() {
        // Observers tied to viewLifecycleOwner are removed before the view is torn down.
        adminAppNum?.removeObservers(viewLifecycleOwner)
        statsLiveData?.removeObservers(viewLifecycleOwner)
        pagedListLiveData?.removeObservers(viewLifecycleOwner)
        super.onDestroyView()
    }

    override fun onPositiveButtonClicked(dialog: DialogInterface, type: DialogType) {
        // OK in the dialog opens the first adapter item; nothing happens if the list is empty or
        // that item is null.
        val items = (adapter as? CheckInPagingAdapter)?.getItems() ?: return
        if (items.size == 0) return

        onItemClick(items[0] ?: return)
    }

    override fun onRefresh() {
        super.onRefresh()
        controller ?: return
        mLastClickedPosition = -1
        val bundle = Bundle()
        appIds?.let {
            // Gson turns the array into JSON text, e.g. longArrayOf(12, 34) becomes "[12,34]", for
            // the sync bundle.
            val json = Gson().toJson(it)
            bundle.putString("appIds", json)
        }

        beaconOnlyToastShown=false

        controller?.let {
            bundle.putLong("myContactId", it.getMyContactId().toLong())
            bundle.putString("token", it.token)
            // The sync request carries the app ids, contact id and token; the list reloads when
            // onSyncCompletedUIThread reports back.
            SyncHelper.requestCheckInSync(activity, bundle)
        }
    }

    override fun onResume() {
        super.onResume()
        val checkOut = requireActivity().intent.getBooleanExtra("web_view_opened", false)
        if (checkOut) {
            // The extra is consumed so a later resume does not trigger another refresh.
            requireActivity().intent.removeExtra("web_view_opened")
            onRefresh()
        }
    }
    /**
     * This method is called if interested in knowing when sync finished
     */
    override fun onSyncCompletedUIThread(intent: Intent?) {
        super.onSyncCompletedUIThread(intent)

        loadNoGpsFeature()

        userAccountData = UserAccountData.instance()


        // Cleared here too, so a resume after this sync does not refresh again.
        requireActivity().intent.removeExtra("web_view_opened")

        intent ?: return
        // A missing extra gives 0, and a code that fromCode cannot map ends the method without
        // reloading by type.
        val type = intent.getIntExtra("sync_type", 0)


        val allFinished = intent.getBooleanExtra("all_syncs_finished", false)

        if (allFinished) {
            // With both all_syncs_finished set and a check-in sync type, observeData runs twice;
            // each run replaces the previous observers.
            observeData()
        }

        // reload only for syncs that include check-ins
        when (SyncHelper.SyncType.fromCode(type) ?: return) {
            SyncHelper.SyncType.Everything, SyncHelper.SyncType.CheckInOnly -> {
                observeData()
            }
            else -> {
                return
            }
        }
    }

    private fun loadNoGpsFeature() {
        // Synchronous database read keyed by the current groupId.
        val feature = AppDatabase.shared().featureModel().getNoGPSFeatureByGroupId(groupId)

        noGpsEnabled = feature?.isEnabled ?: false
    }


    /**
     * Gives the list position of the item named by scrollKey, or -1 when there is none.
     */
    private val callable = Callable {
        val id = this.scrollKey
        if (id != null) {
            AppDatabase.shared().checkInItemModel().getScrollPositionOf(id.toLong())
        } else {
            -1
        }
    }


    private fun observeData() {
        // Needs both a group id and app ids; without them the list keeps whatever state it had.
        val groupId  = groupId ?: return

        val appIds = appIds ?: return

        updateEmptyState(EmptyState.ToPB)
        val model = ViewModelProvider.AndroidViewModelFactory.getInstance(DCApplication.instance)
            .create(CheckInFragmentViewModel::class.java)
        // Each LiveData's old observers are removed before it is replaced, so repeated calls do
        // not stack observers.
        adminAppNum?.removeObservers(viewLifecycleOwner)
        adminAppNum = model.getHasAdminApplication(groupId)
        adminAppNum?.observe(viewLifecycleOwner, { appNumTuple ->
            this@SelfCheckinListFragment.updateOptionsMenu((appNumTuple?.appNum ?: 0) > 0 && (appNumTuple?.itemsNum ?: 0) > 0)
        })

        adminAppIdsLiveData?.removeObservers(viewLifecycleOwner)
        val adminAppIds = model.geAdminApplicationIds(groupId)
        adminAppIdsLiveData = adminAppIds
        // Without a controller the admin ids and stats are never observed.
        val act = controller ?: return
        adminAppIds.observe(viewLifecycleOwner, { appIds: List<Long> ->
            this@SelfCheckinListFragment.storeAdminAppIds(appIds)
        })
        statsLiveData?.removeObservers(viewLifecycleOwner)
        pagedListLiveData?.removeObservers(viewLifecycleOwner)

        statsLiveData = model.getCalendarStats()
        statsLiveData?.observe(viewLifecycleOwner, { checkInItems ->
            checkInItems ?: return@observe
            if (checkInItems.isEmpty()) {
                // While a sync runs, an empty result keeps the progress state instead of showing
                // the empty text.
                if (SyncHelper.isSyncRunning(act.activity)){
                    return@observe
                }
                updateEmptyState(EmptyState.ToText)
                this@SelfCheckinListFragment.showPagedList(null, TreeMap(), checkInItems)
                return@observe
            }
            // load data to map and point out offsets
            val main_dates = TreeMap<String, CalendarStats>()
            val size = checkInItems.size
            // Each header's position gets the previous header's final position plus its row count
            // added to its own value; e.g. positions 1,1,1 with row counts 3,5,2 become 1, 5
            // (1+1+3) and 11 (1+5+5).
            for (i in 0 until size) {
                val stats = checkInItems[i]
                stats.header_index = i
                if (i > 0) {
                    val prev = checkInItems[i - 1]
                    stats.position += prev.position + prev.rowcount
                }
                // The TreeMap orders headers by main_date; a repeated main_date keeps only the
                // last stats entry.
                main_dates[stats.main_date] = stats
            }
            dateStats= main_dates
            pagedListLiveData?.removeObservers(viewLifecycleOwner)
            // Set up inside the stats observer, so every stats emission swaps in a fresh
            // paged-list observer.
            pagedListLiveData = model.getCalendarItems()
            pagedListLiveData?.observe(viewLifecycleOwner, androidx.lifecycle.Observer { calendarItems ->
                activity ?: return@Observer
                if (calendarItems.size == 0) return@Observer
                // tell once that hidden (beacon only) items exist
                if (noGpsEnabled && !beaconOnlyToastShown) {
                    val hiddenItems = AppDatabase.shared().checkInItemModel().loadHiddenLimitOne(appIds)
                    if (!hiddenItems.isNullOrEmpty()) {
                        beaconOnlyToastShown = true
                        requireArguments().putBoolean("was_beacononly_toast_shown", beaconOnlyToastShown)
                        Toast.makeText(activity, R.string.beacon_only_info, Toast.LENGTH_LONG).show()
                    }
                }
                dateStats?.let { this@SelfCheckinListFragment.showPagedList(calendarItems, it, checkInItems) }
            })
        })
    }

    private fun storeAdminAppIds(adminAppIds: List<Long>) {
        // Copied into a LongArray because the admin fragment takes the ids as an array.
        this.adminAppIds = LongArray(adminAppIds.size)
        for (i in adminAppIds.indices) {
            this.adminAppIds?.set(i, adminAppIds[i])
        }
    }

    private fun navigateToAdmin() {
        val act = controller?:return
        val fragment =
            SelfCheckInAdminFragment.newInstanceWithAppIds("Admin", groupId, appIds, adminAppIds)
        act.replaceFragment(fragment, "admin")
    }

    private fun updateOptionsMenu(checkInAdminEnabled: Boolean) {
        // nothing to add, no menu exists
        if (activity == null) {
            return
        }
        if (menu == null) {
            return
        }
        // obtain title image color from theme
        val attrs = intArrayOf(R.attr.title_img_color)
        // The theme's title_img_color attribute supplies the icon tint.
        val typedArray = requireActivity().theme.obtainStyledAttributes(attrs)
        // -1 when the attribute is not set in the theme.
        @ColorRes val iconColor = typedArray.getResourceId(0, -1)


        typedArray.recycle()

        val rights = userAccountData?.getMenuItemNamesForGroupIdLowercased(groupId)
        // With no rights list the menu is built; with one, it must contain one of the three admin
        // names or the menu is left as is.
        if (rights != null && !rights.contains("selfcheckin admin") && !rights.contains("selfcheckinadmin") && !rights.contains("registration admin")) {
            return
        }
        if (checkInAdminEnabled) {
            // The menu is cleared before inflating, so repeated updates do not duplicate items.
            menu?.clear()
            menuInflater?.inflate(R.menu.self_checkin_menu, menu)
            val item = menu?.findItem(R.id.checkin_admin)
            item?.setOnMenuItemClickListener {
                navigateToAdmin()
                true
            }
        } else {
            menu?.clear()
            menuInflater?.inflate(R.menu.withoutsearch, menu)
        }

        // re-color the menu items with the theme color
        menu?.let {
            for (i in 0 until it.size()) {
                val menuItem = it.getItem(i)

                val drawable = menuItem.icon
                // SRC_ATOP paints the resolved color over each icon's opaque pixels; items without
                // an icon are skipped.
                drawable?.colorFilter = BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(
                        ColorResolver.resolve(this@SelfCheckinListFragment, iconColor),
                        BlendModeCompat.SRC_ATOP
                    )
            }
        }
    }
}
