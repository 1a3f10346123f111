/*
 * Base fragment for a feed listing. It works out which uploads (posts, photos, files) the user may
 * make, shows an upload bar to match, and routes taps on feed items to a web view, the calendar
 * listing, a local file opener or an external image viewer. Permissions, filters, flags and list
 * state survive configuration changes in a CommentsFragment wrapper, written by
 * packNonConfigurationData and read back by loadNonConfigurationData. When a sync completes,
 * refreshUploadState reloads permissions and then redraws the bar. Filter changes from the right
 * menu run reloadItems and then the subclass's refreshList, and upload taps may pass through a
 * terms dialog before openUploadDialog.
 */
package app.checkin

import adapters.FeedAdapter
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.util.Pair
import android.os.Parcelable
import androidx.recyclerview.widget.LinearLayoutManager
import app.fragment.BaseListFragment
import app.request.TaskResult
import app.ui.ColorResolver
import io.reactivex.disposables.Disposable
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.core.AppUtils
import app.core.FeatureQueries
import dialog.TermsDialog
import app.state.CommentsFragment
import state.FragmentType
import app.helpers.DirectoryFacade
import app.model.ItemType
import app.model.ItemType2
import app.request.AppSubItemRequest
import app.types.ApplicationType
import util.DensityUtil
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem
import com.seltetor.cheetahdirectoryandroidlib.fragment.FeedFiltersFragment
import com.seltetor.cheetahdirectoryandroidlib.fragment.FilePickFormFragment
import com.seltetor.cheetahdirectoryandroidlib.fragment.WebFragment
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.FeedListingViewModel
import com.facebook.binaryresource.BinaryResource
import com.facebook.binaryresource.FileBinaryResource
import com.facebook.cache.common.CacheKey
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.imagepipeline.request.ImageRequest
import java.io.File

/**
 * Subclasses must supply refreshList and may override loadPermissions, updateUploadBar,
 * reloadItems, initAdapter, showFeedList and openUploadDialog. The fragment also serves as the
 * swipe-to-refresh listener for its own list.
 */
abstract class FeedListingFragmentBase : BaseListFragment<CommentsFragment>(), FeedAdapter.FeedListener,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Upload flags. loadPermissions writes them, updateUploadBar reads them, and the state wrapper
     * restores them.
     */
    protected var allowPhotos: Boolean = false
    protected var allowFiles: Boolean = false
    protected var allowPosts: Boolean = false

    /**
     * Subclasses can read this flag, but only this class can set it.
     */
    protected var refreshPending: Boolean = false
        private set

    override fun createStateWrapper(): CommentsFragment? {
        return CommentsFragment()
    }

    /**
     * permissionsByGroup is assigned even when data is null, so it becomes null. The other fields
     * keep their current values in that case. The `== true` checks turn null Booleans in the
     * wrapper into false.
     */
    override fun loadNonConfigurationData(data: CommentsFragment?) {
        super.loadNonConfigurationData(data)
        permissionsByGroup = data?.permissionsByGroup
        if (data != null) {
            permissionSet = data.permissionSet
            listState = data.listState
            allowFiles = data.allowFiles == true
            allowPhotos = data.allowPhotos == true
            allowPosts = data.allowPosts == true
            dataLoaded = data.dataLoaded == true
        }
    }

    /**
     * This must stay field-for-field in step with loadNonConfigurationData, or a value saved here
     * would be lost on restore.
     */
    override fun packNonConfigurationData(): CommentsFragment {
        val data = super.packNonConfigurationData()
        data.permissionSet = permissionSet
        data.permissionsByGroup = permissionsByGroup
        data.listState = listState
        data.allowFiles = allowFiles
        data.allowPhotos = allowPhotos
        data.allowPosts = allowPosts
        data.dataLoaded = dataLoaded
        return data
    }

    /**
     * There are two paths. With a groupId, the flags come only from that group's feature set, and
     * photos and files are further narrowed by getUploadPermissions. Without one, the account-wide
     * set is used, and photos are gated by canUploadPhoto. Example: groupId 7, group set
     * {activityfeedallowposts, activityfeedallowphotos}, upload permissions [false, true] gives
     * allowPosts true and allowPhotos false.
     */
    protected open fun loadPermissions() {
        // The flags start cleared and are then only raised to true or narrowed by &&.
        allowPosts = false
        allowPhotos = false
        allowFiles = false
        // first holds the account-wide feature names, and second holds the feature names per
        // group, keyed by group id.
        val p: Pair<Set<String>, Map<Long, Set<String>>> = FeatureQueries.getFeedFeatureMap()

        permissionSet = p.first
        permissionsByGroup = p.second

        // Figure out if photos and/or posts are allowed.
        var groupLevelChecks = false

        // If at the group level, things are more complex.
        groupId?.let { gid ->
            // For intra-group access, the photo permissions are set at the group level.
            permissionsByGroup?.let { ps ->
                if (ps.containsKey(gid)) {
                    // A group missing from the map leaves all three flags false.
                    if (ps[gid]?.contains("activityfeedallowposts") == true) {
                        allowPosts = true
                    }
                }
                if (ps.containsKey(gid)) {
                    if (ps[gid]?.contains("activityfeedallowphotos") == true) {
                        allowPhotos = true
                    }
                }
                if (ps.containsKey(gid)) {
                    if (ps[gid]?.contains("activityfeedallowfiles") == true) {
                        allowFiles = true
                    }
                }
            }

            // The upload lookup runs only if photos or files were raised. Index 0 narrows photos
            // and index 1 narrows files; posts are never narrowed here.
            if (allowPhotos || allowFiles) {
                val permissions = FeatureQueries.getUploadPermissions(gid, accountId)

                allowPhotos = allowPhotos && permissions[0]
                allowFiles = allowFiles && permissions[1]
            }

            // Marks the group path as taken, so the account-wide set is skipped even when the
            // group had no entry.
            groupLevelChecks = true
        }

        if (!groupLevelChecks) {
            if (permissionSet?.contains("activityfeedallowposts") == true) {
                allowPosts = true
            }
            if (permissionSet?.contains("activityfeedallowfiles") == true) {
                allowFiles = true
            }
            if (permissionSet?.contains("activityfeedallowphotos") == true) {
                allowPhotos = true
            }

            if (allowPhotos) {
                allowPhotos = FeatureQueries.canUploadPhoto(accountId)
            }
        }

        // File uploads stay disabled.
        allowFiles = false

        // Data is loaded.
        dataLoaded = true
    }

    /**
     * getLong yields 0 for a missing key, so 0 or a negative id is stored as a null groupId. A
     * null groupId selects the account-wide path in loadPermissions and the plain name in getName.
     */
    override fun readArguments(bundle: Bundle?) {
        super.readArguments(bundle)
        if (bundle != null) {
            appIds = bundle.getLongArray("appIds")
            val groupId: Long? = bundle.getLong("groupId")

            this.groupId = if (groupId!! > 0) groupId else null

            typeFilter = bundle.getString("typeFilter")
            groupFilter = bundle.getString("groupFilter")
        }
    }

    /**
     * Only the two filters are added here, on top of whatever the base class packs.
     */
    override fun getFragmentArgs(): Bundle {
        val args = super.getFragmentArgs()
        args.putString("typeFilter", typeFilter)
        args.putString("groupFilter", groupFilter)
        return args
    }

    override fun getFragmentType(): FragmentType {
        return FragmentType.Feed
    }

    override fun getName(): String {
        val gid = groupId
        // Group feeds get distinct names, e.g. groupId 42 gives "FeedListingFragment_groupId=42".
        return if (gid == null) "FeedListingFragment" else "FeedListingFragment_groupId=$gid"
    }

    open fun showFeedList() {
        // Opens the filter screen, seeded with the current app ids and filters.
        controller?.showFragment(FeedFiltersFragment.newInstance(appIds, groupFilter, typeFilter))
    }

    /**
     * Order matters: updateUploadBar reads the flags that loadPermissions sets.
     */
    fun refreshUploadState() {
        loadPermissions()
        updateUploadBar()
    }

    /**
     * selections[0] is the group filter and selections[1] is the type filter. A null or empty list
     * clears both. reloadItems runs before refreshList so stale rows from the old filters are
     * dropped first.
     */
    override fun onRightMenuResult(menuId: Int, selections: List<String>?) {
        if (selections != null && selections.size > 0) {
            groupFilter = selections[0]
            typeFilter = selections[1]
        } else {
            groupFilter = null
            typeFilter = null
        }

        reloadItems()
        refreshList()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_feed_listing_room
    }

    /**
     * Requires the view to exist; requireView throws before onCreateView has returned.
     */
    protected fun initSwipeRefresh() {
        swipeLayout = requireView().findViewById<View>(R.id.swipe_container) as SwipeRefreshLayout

        swipeLayout?.setOnRefreshListener(this)

        swipeLayout?.setColorSchemeResources(R.color.circle_pb_color1, R.color.circle_pb_color2)
    }

    override fun usesRightMenu(): Boolean {
        return true
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Marks this fragment for sync of the feed application type only.
        syncEnabled = true
        syncAppTypes = arrayOf<ApplicationType?>(ApplicationType.FEED)
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        // The filter button reloads through the controller only while it is resumed. Otherwise
        // false is returned, so the tap is not consumed.
        if (item.itemId == R.id.filter_btn) {
            if (controller?.isResumed() == true) {
                controller?.reload()
            } else {
                return false
            }
            return true
        }
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first stops menu entries from earlier fragments from piling up.
        menu.clear()
        inflater.inflate(R.menu.with_filter, menu)
        colorizeMenu(menu)
    }

    /**
     * On success with an app, the directory cache entry keyed by the application id is cleared
     * when the item is enabled, then a WebFragment for the sub-item is shown. On failure, a
     * missing network gives the connection error toast and anything else gives the hash error
     * toast.
     */
    open fun onResultReceived(result: AppSubItemRequest) {
        dismissPDialog()

        if (result.isSuccess && result.app != null) {
            if (result.isEnabled) {
                DirectoryFacade.clearEntry(result.token.applicationId.toString() + "")
            }

            // Skips the fragment transaction when the activity is gone, finishing or being
            // recreated.
            if (activity != null && !requireActivity().isFinishing() && !requireActivity().isChangingConfigurations()) {
                val frag: WebFragment? = WebFragment.newInstance(
                    result.subItem.name, result.app, true, false
                )

                controller?.replaceFragment(frag, result.token.name)
            }
        } else if (!AppUtils.isNetworkAvailable()) {
            Toast.makeText(
                activity,
                requireActivity().getResources().getString(R.string.error_check_connection),
                Toast.LENGTH_LONG
            )
                .show()
        } else {
            Toast.makeText(
                activity, requireActivity().getResources().getString(R.string.hash_error), Toast.LENGTH_LONG
            )
                .show()
        }
    }

    override fun onReplace() {
        super.onReplace()
        // Clears the controller's items whenever this fragment is replaced.
        controller?.clearItems()
    }

    /**
     * Each recognised type sets itemOpened before acting, and unknown types do nothing. A calendar
     * or event with no URL opens the calendar listing. A discussion, news, text or reminder item
     * with no URL opens nothing. A file that DirectoryFacade supports opens locally; any other
     * file falls back to its URL.
     */
    override fun onItemClicked(item: AppSubItem) {
        if (controller == null) {
            return
        }

        when (ItemType.fromString(item.type)) {
            ItemType.CALENDAR, ItemType.EVENT -> {
                itemOpened = true
                if (item.url != null) {
                    openItemUrl(item)
                } else {
                    val calFrag = CalendarListingFragment.newInstance("Calendar")

                    controller?.replaceFragment(calFrag, calFrag.name)
                }
            }

            ItemType.DISCUSSION -> {
                itemOpened = true

                item.url?.let { url ->
                    openItemUrl(item)

                    return
                }
            }

            ItemType.FILE -> {
                itemOpened = true
                if (DirectoryFacade.isSupportedFile(item, false)) {
                    DirectoryFacade.openItem(this.activity, item)

                    return
                }

                openItemUrl(item)
            }

            ItemType.NEWS, ItemType.TEXT, ItemType.REMINDER -> {
                itemOpened = true
                item.url?.let { url ->
                    openItemUrl(item)

                    return
                }
            }

            // Prefers item.image over item.url. The photo opens only if it is already in the image
            // pipeline's main disk cache; on a cache miss the method returns without opening
            // anything.
            ItemType.PHOTO -> {
                itemOpened = true

                (item.image ?: item.url)?.let { url ->
                    // try to open photo from local cache
                    val imageRequest = ImageRequest.fromUri(url)!!
                    val cacheKey: CacheKey =
                        DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, null)
                    val resource: BinaryResource =
                        ImagePipelineFactory.getInstance().mainFileCache.getResource(cacheKey) ?: return
                    // Assumes the cache returns a file-backed resource.
                    val photoFile: File? = (resource as FileBinaryResource).file
                    if (photoFile != null) { // image exists in local cache
                        val photoFilePath: String = photoFile.absolutePath
                        var photoOpened = false
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            if (photoFilePath.contains("mnt") || photoFilePath.contains("sdcard")
                                || photoFilePath.contains("emulated")
                            ) {
                                val intentUrl = Intent(Intent.ACTION_VIEW)
                                Log.v(TAG, "path to picture: $photoFilePath")
                                intentUrl.setDataAndType(Uri.fromFile(photoFile), "image/*")
                                if (activity != null) {
                                    startActivity(intentUrl)
                                }
                                photoOpened = true
                            }
                        }
                        if (!photoOpened) {
                            val intentUrl = Intent(Intent.ACTION_VIEW)

                            val link: Uri = Uri.parse(url)

                            val fileName = link.lastPathSegment

                            var linkExtension = ""
                            if (fileName != null) {
                                linkExtension = fileName.substring(fileName.lastIndexOf(".") + 1)
                            }

                            val mimeType = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(linkExtension)

                            intentUrl.setDataAndType(link, (mimeType ?: "image/*"))
                            // When no app can handle the intent, a toast is shown instead.
                            try {
                                startActivity(intentUrl)
                            } catch (e: ActivityNotFoundException) {
                                Toast.makeText(
                                    requireActivity(),
                                    R.string.cannot_open_this_media,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Only OK goes on to the upload form; any other button ends the flow.
     */
    override fun onTermsButtonClicked(button: TermsDialog.Button, uploadType: ItemType2) {
        when (button) {
            TermsDialog.Button.OK -> openUploadDialog(uploadType)
            else -> {}
        }
    }

    /**
     * Passes the group, account and token so the form targets the same feed. The fragment is
     * swapped in under the tag "filepick".
     */
    open fun openUploadDialog(type: ItemType2) {
        val frag: FilePickFormFragment = FilePickFormFragment.newInstance(
            type, this.groupId, this.accountId, this.token
        )

        controller?.replaceFragment(frag, "filepick")
    }

    /**
     * Routes controller-requested refreshes through the same onRefresh used by swipe-to-refresh.
     */
    override fun onRefreshRequested() { // on refresh requested
        onRefresh()
    }

    /**
     * A sync may change permissions, so the upload state is rebuilt. The refreshing flag is then
     * cleared in the activity-scoped view model, which other fragments of the same activity share,
     * and the spinner is stopped.
     */
    override fun onSyncCompletedUIThread(intent: Intent?) {
        super.onSyncCompletedUIThread(intent)
        // activity feed
        refreshUploadState()

        val vm: FeedListingViewModel = ViewModelProvider(requireActivity()).get<FeedListingViewModel>(
            FeedListingViewModel::class.java
        )
        vm.isRefreshing = false

        swipeLayout?.setRefreshing(false)
    }

    override fun onLastComment(
        index: Int, itemHash: String?, authorName: String?, commentSummary: String?
    ) {
        // override this to handle updating ui when a comment is received
        if (commentListener != null) {
            // Forwards the newest comment to the adapter; with no listener set, the update is
            // dropped.
            commentListener!!.updateItemComment(index, itemHash, authorName, commentSummary)
        }
    }

    /**
     * Counts the allowed buttons. On a phone with exactly two, the container's weightSum is set to
     * 2 so the visible pair fills the width. Example: posts and photos allowed gives ups 2, and
     * the file button is GONE. All three icons are tinted in either case. This needs the view, so
     * call it only after onCreateView.
     */
    protected open fun updateUploadBar() {
        uploadBar = requireView().findViewById<View>(R.id.upload_bar) as LinearLayout

        // When nothing is allowed the bar is hidden.
        if (allowPosts || allowPhotos || allowFiles) {
            var ups = 0
            if (allowPosts) {
                ups++
            }
            if (allowPhotos) {
                ups++
            }
            if (allowFiles) {
                ups++
            }

            uploadBar?.setVisibility(View.VISIBLE)

            (requireView().findViewById<View>(R.id.post_photo_img) as ImageView)
                .setColorFilter(accentColor)
            (requireView().findViewById<View>(R.id.post_img) as ImageView)
                .setColorFilter(accentColor)
            (requireView().findViewById<View>(R.id.post_file_img) as ImageView)
                .setColorFilter(accentColor)

            if (!DensityUtil.isTablet(activity) && ups == 2) {
                val ll = uploadBar?.findViewById<View>(R.id.upload_bar_con) as LinearLayout
                ll.weightSum = 2f
            }
            requireView().findViewById<View>(R.id.upload_bar_separator)
                .setVisibility(View.VISIBLE)

            if (allowPosts) {
                requireView().findViewById<View>(R.id.post)
                    .setVisibility(View.VISIBLE)
            } else {
                requireView().findViewById<View>(R.id.post).setVisibility(View.GONE)
            }

            if (allowPhotos) {
                requireView().findViewById<View>(R.id.post_photo)
                    .setVisibility(View.VISIBLE)
            } else {
                requireView().findViewById<View>(R.id.post_photo)
                    .setVisibility(View.GONE)
            }

            if (allowFiles) {
                requireView().findViewById<View>(R.id.post_file)
                    .setVisibility(View.VISIBLE)
            } else {
                requireView().findViewById<View>(R.id.post_file)
                    .setVisibility(View.GONE)
            }
        } else {
            uploadBar?.setVisibility(View.GONE)
        }
    }

    /**
     * All three buttons lead to handlers with the same guard and terms flow. This needs the view
     * to exist.
     */
    protected fun bindUploadButtons() {
        requireView().findViewById<View>(R.id.post)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    this@FeedListingFragmentBase.onPostClick(view)
                }
            })

        requireView().findViewById<View>(R.id.post_photo).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    this@FeedListingFragmentBase.onPhotoClick(view)
                }
            })

        requireView().findViewById<View>(R.id.post_file)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    this@FeedListingFragmentBase.onFileClick(view)
                }
            })
    }

    /**
     * Taps are ignored without a view or a resumed controller. If terms are enabled in the app
     * config and the event bus says they must be shown, a TermsDialog carrying POST is shown. Its
     * OK comes back through onTermsButtonClicked to openUploadDialog. Otherwise the form opens
     * directly.
     */
    private fun onPostClick(view: View?) {
        if (view == null || controller?.isResumed() != true) {
            return
        }

        val dcApp = DCApplication.instance
        val background = DCApplication.appConfig
        if (background.isTermsEnabled()) {
            if (eventBus.showTermsAndConditions) {
                TermsDialog.newInstance(ItemType2.POST)
                    .show(parentFragmentManager, "terms")
            } else {
                openUploadDialog(ItemType2.POST)
            }
        } else {
            openUploadDialog(ItemType2.POST)
        }
    }

    /**
     * Same guard and terms flow as onPostClick, carrying PHOTO.
     */
    private fun onPhotoClick(view: View?) {
        if (view == null || controller?.isResumed() != true) {
            return
        }

        val dcApp = DCApplication.instance
        val background = DCApplication.appConfig
        if (background.isTermsEnabled()) {
            if (eventBus.showTermsAndConditions) {
                TermsDialog.newInstance(ItemType2.PHOTO)
                    .show(parentFragmentManager, "terms")
            } else {
                openUploadDialog(ItemType2.PHOTO)
            }
        } else {
            openUploadDialog(ItemType2.PHOTO)
        }
    }

    /**
     * Same guard and terms flow as onPostClick, carrying FILE.
     */
    private fun onFileClick(view: View?) {
        if (view == null || controller?.isResumed() != true) {
            return
        }

        val dcApp = DCApplication.instance
        val background = DCApplication.appConfig
        if (background.isTermsEnabled()) {
            if (eventBus.showTermsAndConditions) {
                TermsDialog.newInstance(ItemType2.FILE)
                    .show(parentFragmentManager, "terms")
            } else {
                openUploadDialog(ItemType2.FILE)
            }
        } else {
            openUploadDialog(ItemType2.FILE)
        }
    }

    /**
     * Called after reloadItems whenever the right-menu filters change.
     */
    protected abstract fun refreshList()

    /** Called before refreshList when the filters change; subclasses drop what the old filters loaded. */
    protected open fun reloadItems() {
    }

    /**
     * Only AppSubItemRequest results are handled; other task results are ignored.
     */
    override fun onTaskCompleted(result: TaskResult) {
        if (result is AppSubItemRequest) {
            onResultReceived(result)
        }
    }

    /** Opens the item's URL in a WebFragment. */
    protected fun openItemUrl(item: AppSubItem) {
        controller?.replaceFragment(WebFragment.newInstance(item.name, item.url), item.name)
    }

    /**
     * layoutManager is assigned here. Any member that reads it before onCreateView will throw,
     * because it is lateinit.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = super.onCreateView(inflater, container, savedInstanceState)
        layoutManager = LinearLayoutManager(requireContext())
        recyclerView?.layoutManager = layoutManager
        return root
    }

    /** Called once the feed adapter is set on the list. */
    protected open fun initAdapter() {
    }

    /** Keeps the latest one-shot request, disposing the one before. */
    protected fun addDisposable(disposable: Disposable) {
        pendingDisposable?.dispose()
        pendingDisposable = disposable
    }

    /**
     * Returns the last request passed to addDisposable, or null if none was added.
     */
    protected fun pendingRequest(): Disposable? = pendingDisposable

    /**
     * Resolved again on every read, not cached.
     */
    protected val accentColor: Int
        get() = ColorResolver.resolve(this, R.color.accent)

    protected lateinit var layoutManager: LinearLayoutManager
    private var pendingDisposable: Disposable? = null
    protected var swipeLayout: SwipeRefreshLayout? = null
    protected var typeFilter: String? = null
    protected var groupFilter: String? = null
    protected var listState: Parcelable? = null
    /**
     * Set by onItemClicked for every recognised item type and never cleared in this class.
     */
    protected var itemOpened: Boolean = false
    protected var syncEnabled: Boolean = false
    /**
     * Set in onCreate to the feed type only.
     */
    protected var syncAppTypes: Array<ApplicationType?>? = null

    protected var uploadBar: LinearLayout? = null
    /**
     * Filled by loadPermissions and restored through the state wrapper.
     */
    protected var permissionSet: Set<String>? = null
    protected var permissionsByGroup: Map<Long, Set<String>>? = null
    /**
     * Becomes true at the end of loadPermissions and is carried through the state wrapper.
     */
    protected var dataLoaded: Boolean = false
    protected var commentListener: FeedAdapter? = null

    companion object {
        /**
         * Tag used for the log line in the photo-opening path.
         */
        private const val TAG = "FeedListingRoomFragment"
    }
}
