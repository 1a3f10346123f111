/*
 * Shows a paged feed of AppSubItem rows for an account, optionally scoped to a group and narrowed
 * by group and type filters, with an upload bar whose buttons depend on feature permissions.
 * restoreState adds the list divider, computes or restores the permission flags, builds the upload
 * bar and subscribes to the activity-scoped FeedListingViewModel. Each PagedList it emits goes to
 * showItems, which builds the FeedAdapter on first use, switches between list and empty view, and
 * scrolls to a deep-link position computed off the main thread. Pull-to-refresh asks SyncHelper
 * for a feed sync, guarded by the view model's isRefreshing flag. Feed subscriptions live in a
 * CompositeDisposable that onStop and reloadItems clear and onStart refills.
 */
package app.checkin

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem
import com.seltetor.cheetahdirectoryandroidlib.fragment.FeedFiltersFragment
import com.seltetor.cheetahdirectoryandroidlib.fragment.FilePickFormFragment
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.FeedListingViewModel
import com.google.gson.Gson
import adapters.FeedAdapter
import app.core.FeatureQueries
import dialog.TermsDialog
import app.fragment.BaseCheetahDialogFragment
import app.model.ItemType2
import events.EventBus
import app.request.RequestType
import app.request.TaskResult
import app.state.CommentsFragment
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

class ActivityFeedFragment : FeedListingFragmentBase() {
    /**
     * Last list delivered to showItems; set back to null when a sync is requested in
     * onRefreshFeed.
     */
    private var pagedList: PagedList<AppSubItem>? = null
    /**
     * Flowable from the most recent subscribeToItems call, null when the view model returned none.
     */
    private var feedFlowable: Flowable<PagedList<AppSubItem>>? = null
    /**
     * Holds the feed subscriptions; clear() disposes them but leaves the container usable, so
     * onStart and refreshList can add new ones afterwards.
     */
    private val disposables = CompositeDisposable()
    private var database: AppDatabase? = null

    // Resolves the list position to scroll to, or -1 when there is no scroll key.
    private val deepLinkIndexCallable = Callable {
        // scrollKey is read each time the callable runs, so every showItems call uses the current
        // key; it runs on a computation thread because showItems subscribes on
        // Schedulers.computation().
        val uuid = scrollKey
        if (uuid != null) AppDatabase.shared().appSubItemModel()
            .getScrollPositionOf(uuid) else -1
    }

    private
    /**
     * The initializer runs once when the fragment object is constructed, not on each read; it
     * yields 0 when uploadBar is null or not visible at that moment.
     */
    val feedHeaderHeight: Int =
        if (this.uploadBar?.visibility == View.VISIBLE) this.uploadBar?.height ?: 0 else 0

    fun getDeepLinkIndexCallable() = deepLinkIndexCallable

    override fun usesRightMenu(): Boolean {
        return true
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == R.id.filter_btn) {
            // A missing controller, or one that is not resumed, makes the item count as unhandled
            // (false) so other handlers may take it.
            val screen = controller ?: return false

            if (!screen.isResumed) return false

            screen.reload()
            return true
        } else {
            return false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after the base teardown; the safe call skips disposal when there is no pending
        // request.
        pendingRequest()?.dispose()
    }

    private fun showItems(items: PagedList<AppSubItem>) {
        pagedList = items

        // The adapter is built only on the first emission; later lists are submitted to the same
        // instance, so its settings stay fixed for the fragment's life.
        if (commentListener == null) {
            var myExtUserId: String? = null

            // A groupId of 0 is treated like no group, leaving myExtUserId null.
            if (groupId != null && groupId != 0L) {
                val topLevelMember =
                    AppDatabase.shared().groupMemberModel().getExtUserIdFromTopLevelGroupMember(
                        accountId, groupId!!
                    )

                if (topLevelMember != null) {
                    myExtUserId = topLevelMember.extUserId
                }
            }

            commentListener = FeedAdapter(
                accentColor, accentColor, controller, permissionsByGroup, myExtUserId, this
            )

            // If the RecyclerView is not there yet, the adapter is created but not attached here.
            if (recyclerView != null) {
                recyclerView!!.adapter = commentListener;
            }

            initAdapter()
        }

        commentListener?.submitList(items)

        // For an empty list the loading bar is also hidden; the non-empty branch leaves loadingBar
        // and emptyInfo as they were.
        if (items.size == 0) {
            recyclerView?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
            loadingBar?.visibility = View.GONE
            emptyInfo?.visibility = View.VISIBLE
        } else {
            emptyView?.visibility = View.INVISIBLE
            recyclerView?.visibility = View.VISIBLE
        }

        // subscribeOn moves the lookup to a computation thread even though it comes after
        // observeOn, and doOnNext runs on the main thread; an index of -1 (no scroll key) skips
        // scrolling, 0 scrolls to the top, and layout managers other than LinearLayoutManager are
        // ignored by the safe cast.
        addDisposable(
            Observable.fromCallable(getDeepLinkIndexCallable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .doOnNext { index ->
                    if (index >= 0) (recyclerView?.layoutManager as? LinearLayoutManager)
                        ?.scrollToPositionWithOffset(index, 0)
                }
                .subscribe({ }, ErrorReporter)
        )
    }

    override fun onRefreshRequested() {
        // Same path as swipe-to-refresh: a feed sync with no blocked user.
        onRefresh()
    }

    override fun restoreState(savedData: CommentsFragment?) {
        super.restoreState(savedData)
        // Each call adds one more divider decoration to the RecyclerView.
        val dividerItemDecoration = DividerItemDecoration(
            recyclerView?.context, layoutManager.orientation
        )

        // requireActivity throws if the fragment is not attached when state is restored.
        val drawable = ContextCompat.getDrawable(requireActivity(), R.drawable.recyclerview_divider)

        if (drawable != null) {
            dividerItemDecoration.setDrawable(drawable)
        }

        recyclerView?.addItemDecoration(dividerItemDecoration)
        database = AppDatabase.shared()
        // Without saved data the flags come from FeatureQueries; with it they are copied back, so
        // no permission query runs.
        if (savedData == null) {
            loadPermissions()
        } else {
            allowPhotos = savedData.allowPhotos
            allowFiles = savedData.allowFiles
            allowPosts = savedData.allowPosts
            permissionSet = savedData.permissionSet
            permissionsByGroup = savedData.permissionsByGroup
        }

        // These follow the permission step because the upload bar reads allowPosts, allowPhotos
        // and allowFiles.
        initSwipeRefresh()
        bindUploadButtons()
        updateUploadBar()

        // The filter fragment is shown only when no refresh is pending.
        if (!refreshPending) {
            showFeedList()
        }

        loadFeed()
    }

    override fun loadNonConfigurationData(savedData: CommentsFragment?) {
        super.loadNonConfigurationData(savedData)
        // Only permissionsByGroup is restored here; any other fields are left to the base
        // implementation.
        permissionsByGroup = savedData?.permissionsByGroup
    }

    override fun packNonConfigurationData(): CommentsFragment = super.packNonConfigurationData().apply {
        permissionSet = this@ActivityFeedFragment.permissionSet
        permissionsByGroup = this@ActivityFeedFragment.permissionsByGroup
        // The saved title holds this fragment's subtitle.
        title = this@ActivityFeedFragment.subtitle
        allowFiles = this@ActivityFeedFragment.allowFiles
        allowPhotos = this@ActivityFeedFragment.allowPhotos
        allowPosts = this@ActivityFeedFragment.allowPosts
        dataLoaded = this@ActivityFeedFragment.dataLoaded
    }

    private fun loadFeed() {
        // The view model is scoped to the activity, so it outlives this fragment and shares its
        // isRefreshing flag with onRefreshFeed.
        subscribeToItems(ViewModelProvider(requireActivity()).get(FeedListingViewModel::class.java))
    }

    private fun subscribeToItems(viewModel: FeedListingViewModel) {
        // The query is built from the current appIds, groupId and filters, so a filter change only
        // takes effect through a new subscription.
        val appSubItems = viewModel.getAppSubItems(appIds, groupId, groupFilter, typeFilter)
        feedFlowable = appSubItems
        // A null Flowable means no subscription is made and showItems never runs.
        if (appSubItems != null) {
            Log.d("Thread_Debug", "Flowable subscribing ${Thread.currentThread().name}")
            // The query runs on a computation thread and each PagedList reaches showItems on the
            // main thread; errors go to ErrorLogger.
            disposables.add(appSubItems.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                {
                    Log.d("Thread_Debug", "Feed onDBItemsInvalidated ${Thread.currentThread().name}")
                    showItems(it)
                },
                ErrorLogger
            ))
        }
    }

    override fun refreshList() {
        // Adds a subscription without clearing existing ones; onRightMenuResult calls reloadItems
        // first for that.
        subscribeToItems(ViewModelProvider(requireActivity()).get(FeedListingViewModel::class.java))
    }

    override fun loadPermissions() {
        // The flags start cleared and are then only switched on here.
        allowPosts = false
        allowPhotos = false
        allowFiles = false
        val p = FeatureQueries.getFeedFeatureMap()
        this.permissionSet = p.first
        permissionsByGroup = p.second
        var hasGroupPermissions = false
        // Any non-null groupId takes the group path, even one with no entry in permissionsByGroup,
        // and the account-wide permissionSet is then ignored: groupId 5 with no key 5 leaves all
        // three flags false.
        if (groupId != null) {
            hasGroupPermissions = true
            val gid = groupId!!.toLong()
            if (permissionsByGroup != null && permissionsByGroup!!.containsKey(gid) && permissionsByGroup!![gid]?.contains(
                    "activityfeedallowposts"
                ) == true
            ) {
                allowPosts = true
            }
            if (permissionsByGroup != null && permissionsByGroup!!.containsKey(gid) && permissionsByGroup!![gid]?.contains(
                    "activityfeedallowphotos"
                ) == true
            ) {
                allowPhotos = true
            }
            if (permissionsByGroup != null && permissionsByGroup!!.containsKey(gid) && permissionsByGroup!![gid]?.contains(
                    "activityfeedallowfiles"
                ) == true
            ) {
                allowFiles = true
            }
            // The per-user upload check can only switch flags off: perms[0] gates photos, perms[1]
            // files, so a group granting photos with perms[0] false ends with allowPhotos false.
            if (allowPhotos || allowFiles) {
                val perms = FeatureQueries.getUploadPermissions(gid, accountId)
                allowPhotos = allowPhotos && perms[0]
                allowFiles = allowFiles && perms[1]
            }
        }
        if (!hasGroupPermissions) {
            if (permissionSet != null && permissionSet!!.contains("activityfeedallowposts")) {
                allowPosts = true
            }
            if (permissionSet != null && permissionSet!!.contains("activityfeedallowfiles")) {
                allowFiles = true
            }
            if (permissionSet != null && permissionSet!!.contains("activityfeedallowphotos")) {
                allowPhotos = true
            }
            // On the account-wide path photos are further gated by canUploadPhoto for this
            // account.
            if (allowPhotos) {
                allowPhotos =
                    allowPhotos && FeatureQueries.canUploadPhoto(accountId)
            }
        }
        // File uploads stay disabled in the feed whatever the permissions say.
        allowFiles = false
        // Marks the flags as computed; the value is packed with the non-configuration data.
        dataLoaded = true
    }

    override fun getFragmentArgs(): Bundle {
        // The filters are stored so a recreated fragment keeps them; null values are written as
        // they are.
        val args = super.getFragmentArgs()
        args.putString("typeFilter", typeFilter);
        args.putString("groupFilter", groupFilter);
        return args;
    }

    override fun updateUploadBar() {
        uploadBar = requireView().findViewById<View>(R.id.upload_bar) as LinearLayout
        if (allowPosts || allowPhotos || allowFiles) {
            // Counts the enabled buttons; weightSum is set to 2 only when exactly two are on, e.g.
            // posts plus photos, and left as it was for one or three.
            var nFunctions = 0
            if (allowPosts) {
                nFunctions++
            }
            if (allowPhotos) {
                nFunctions++
            }
            if (allowFiles) {
                nFunctions++
            }
            uploadBar?.visibility = View.VISIBLE
            (requireView().findViewById<View>(R.id.post_photo_img) as ImageView).setColorFilter(
                accentColor
            )
            (requireView().findViewById<View>(R.id.post_img) as ImageView).setColorFilter(
                accentColor
            )
            (requireView().findViewById<View>(R.id.post_file_img) as ImageView).setColorFilter(
                accentColor
            )
            if (nFunctions == 2) {
                (uploadBar?.findViewById<View>(R.id.upload_bar_con) as LinearLayout).weightSum = 2f
            }
            requireView().findViewById<View>(R.id.upload_bar_separator).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.post).visibility =
                if (allowPosts) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.post_photo).visibility =
                if (allowPhotos) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.post_file).visibility =
                if (allowFiles) View.VISIBLE else View.GONE
        } else {
            // With no permission at all the whole bar disappears.
            uploadBar?.visibility = View.GONE
        }
    }

    override fun showFeedList() {
        // Opens the filter fragment with the current filters; without a controller nothing
        // happens.
        if (controller != null)
            controller!!.showFragment(FeedFiltersFragment.newInstance(appIds, groupFilter, typeFilter))
    }

    override fun onLastComment(index: Int, subItemRemoteId: String?, text: String?, time: String?) {
        // Forwards the latest comment for the item at index to the adapter, if one exists.
        commentListener?.updateItemComment(index, subItemRemoteId, text, time)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps items from other menus out before the filter menu is inflated and
        // tinted.
        menu.clear()
        inflater.inflate(R.menu.with_filter, menu)
        colorizeMenu(menu)
    }

    override fun getScreenTitle() = "Activity Feed"

    override fun onRefresh() {
        onRefreshFeed(null)
    }

    override fun onRefreshFeed(blockedUserId: String?) {
        // With no controller the refresh is dropped before the spinner or the isRefreshing flag is
        // touched.
        val s = controller ?: return

        val model = ViewModelProvider(requireActivity()).get(FeedListingViewModel::class.java)

        // Skips the call while a sync is already running; the flag is set here but not reset in
        // this class.
        if (model.isRefreshing) return

        refreshUploadState()

        swipeLayout?.isRefreshing = true
        model.isRefreshing = true

        val data = Bundle()

        // appIds travel as a JSON string; blockUserId is added only when a user is being blocked.
        if (appIds != null) {
            data.putString("appIds", Gson().toJson(appIds))
        }

        if (blockedUserId != null) data.putString("blockUserId", blockedUserId)

        data.putLong("myContactId", s.myContactId.toLong())
        data.putString("token", s.token)
        // The held list is dropped before the sync is requested; the next emission replaces it.
        pagedList = null
        SyncHelper.requestFeedSync(activity, data)

    }

    override fun onReplace() {
        super.onReplace()
        // After the base replacement, the controller's items are cleared.
        controller?.clearItems()
    }

    override fun onRightMenuResult(requestCode: Int, data: List<String>?) {
        // data[0] is taken as the group filter and data[1] as the type filter; null or empty
        // clears both.
        if (data != null && data.isNotEmpty()) {
            groupFilter = data[0]
            typeFilter = data[1]
        } else {
            groupFilter = null
            typeFilter = null
        }

        // Old subscriptions are disposed before the new one is made, so lists for the previous
        // filters stop reaching showItems.
        reloadItems()
        refreshList()
    }

    override fun onStart() {
        super.onStart()
        // Resubscribes after onStop cleared the feed subscriptions.
        loadFeed()
    }

    override fun reloadItems() {
        disposables.clear()
    }

    override fun onStop() {
        super.onStop()
        // Stops PagedList delivery while the fragment is not visible.
        disposables.clear()
    }

    override fun onTaskCompleted(result: TaskResult) {
        super.onTaskCompleted(result)
        // The base handler runs first; only like and report results are handled here, others are
        // ignored.
        when (result.requestType) {
            RequestType.LikeItem -> onLikeResult(result)

            RequestType.ReportContent -> EventBus.getInstance().handle(activity, result)
            else -> {}
        }
    }

    private fun onLikeResult(result: TaskResult) {
        // Without an adapter the like result is dropped and no error toast is shown.
        if (commentListener != null) {
            commentListener!!.onLikeResultReceived(result)
            if (!result.isSuccess) {
                Toast.makeText(activity, R.string.like_error, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onTermsButtonClicked(button: TermsDialog.Button, uploadType: ItemType2) {
        // Only the OK button proceeds to the upload form; other buttons do nothing.
        when (button) {
            TermsDialog.Button.OK -> openUploadDialog(uploadType)
            else -> {}
        }
    }

    override fun openUploadDialog(uploadType: ItemType2) {
        // The upload form replaces this screen under the tag "filepick" and gets the group,
        // account and token.
        if (controller != null) controller!!.replaceFragment(
                FilePickFormFragment.newInstance(
                    uploadType, groupId, accountId, token
                ),
                "filepick"
            )
    }

    companion object {
        /**
         * Plain feed: title from the feed_title resource, no appIds or groupId in the arguments.
         */
        fun newFeed(): ActivityFeedFragment =
            ActivityFeedFragment().apply {
                arguments = BaseCheetahDialogFragment.createArgs(
                    DCApplication.instance.getString(R.string.feed_title)
                )
            }

        fun newGroupFeed(
            title: String?, appIds: LongArray?, groupId: Long?
        ): ActivityFeedFragment = ActivityFeedFragment().apply {
            val args = BaseCheetahDialogFragment.createArgs(title)

            args.putLongArray("appIds", appIds)
            // A null groupId leaves the key out of the bundle.
            groupId?.let { args.putLong("groupId", it) }
            arguments = args
        }

        fun newGroupFeedWithParams(
            title: String?, appIds: LongArray?, groupId: Long?, params: Bundle?
        ): ActivityFeedFragment {

            return ActivityFeedFragment().apply {
                val args = BaseCheetahDialogFragment.createArgs(title)

                // Same as newGroupFeed, plus the caller's params bundle under "params".
                args.putBundle("params", params)
                args.putLongArray("appIds", appIds)
                groupId?.let { args.putLong("groupId", it) }
                arguments = args
            }
        }
    }
}
