/*
 * Builds the home screen: a header with subtitle, welcome text and top image, a horizontally paged
 * strip of alerts with a dot indicator, and a three-column grid of tiles, all fed from
 * HomePageViewModel. restoreState creates the adapters first and then calls refreshContent, which
 * reloads the header, re-observes the alert results and rebinds the tile list. Realm change
 * listeners on those results keep the pager, the dots and the grid current, and each refresh
 * clears earlier listeners before adding new ones. Tile taps send analytics events and then open a
 * URL or a screen chosen by the tile's view name. Group changes and finished data refreshes both
 * lead back to refreshContent.
 */
package app.alerts

import adapters.TileAdapter
import alert.ui.AlertAdapter
import alert.ui.DotAdapter
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.callbacks.ListScreen
import app.checkin.ActivityFeedFragment
import app.checkin.CalendarListingFragment
import app.checkin.QrCodeMembershipFragment
import app.checkin.SelfCheckInAdminFragment
import app.checkin.SelfCheckinListFragment
import app.fragment.BaseCheetahDialogFragment
import app.permission.core.PreferencesManager
import app.request.TaskResult
import browser.getCustomTabsBuilder
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.fragment.BaseListFragment
import com.seltetor.cheetahdirectoryandroidlib.fragment.FavoritesFragment
import com.seltetor.cheetahdirectoryandroidlib.fragment.GroupListingFragment
import com.seltetor.cheetahdirectoryandroidlib.fragment.ProfileFragment
import com.seltetor.cheetahdirectoryandroidlib.fragment.WebFragment
import com.seltetor.cheetahdirectoryandroidlib.realmdata.AlertRM
import com.seltetor.cheetahdirectoryandroidlib.realmdata.BrowserType
import com.seltetor.cheetahdirectoryandroidlib.realmdata.TileDataRM
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.HomePageViewModel
import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.analytics.FirebaseAnalytics
import groups.ContactListState
import io.realm.RealmResults
import io.realm.RealmList
import java.util.Date
import java.util.Locale
import app.types.ApplicationType
import state.FragmentState2
import state.FragmentType

/**
 * The fragment is its own listener for tile, alert, dot and group-selection callbacks, so each of
 * those adapters and the group dialog report back into the overrides below.
 */
class HomePageFragment : BaseCheetahDialogFragment<FragmentState2>(), TileAdapter.OnTileClickListener, AlertAdapter.OnAlertClickListener, DotAdapter.OnDotClickListener, ContactListState.OnGroupSelectedListener {
    private lateinit var topImage: SimpleDraweeView
    private lateinit var welcomeText: TextView
    private lateinit var rvButtonsGrid: RecyclerView
    private lateinit var viewPager: ViewPager2
    private lateinit var viewPagerDots: RecyclerView
    private lateinit var alertsAdapter: AlertAdapter
    private lateinit var alertsDotsAdapter: DotAdapter
    private lateinit var buttonsAdapter: TileAdapter
    private val viewModel: HomePageViewModel by viewModels()
    /**
     * Set from the view model or getSubtitle() in updateHeader, and passed as the group name for
     * analytics when a tile is tapped.
     */
    private var currentSubtitle: String? = null

    /**
     * Reads the external user id stored for the group through a new PreferencesManager on each
     * call; the badge tile passes the group id as a string.
     */
    private fun membershipCode(groupId: String): String? = PreferencesManager().getExtUserIdInGroup(groupId)

    /**
     * Time of the last data download. onActivityResumed compares it with the current time from
     * Date().
     */
    private fun lastDataRefreshTime(): Long = PreferencesManager().lastJsonsDownload

    private fun observeSliderAlerts() {
        // refreshContent runs many times, so any observer this fragment already has is dropped
        // before a new one is added; without this, every refresh would add another callback for
        // each delivery.
        viewModel.sliderAlerts.removeObservers(this)
        viewModel.sliderAlerts.observe(this) {
            it?.let {
                // Results for which isLoaded() is false are ignored, so neither the adapter nor the
                // listener below is touched.
                if (!it.isLoaded()) return@observe
                updateAlerts(it)
                // The lambda passed to addChangeListener sends any later results through
                // updateAlerts as well, so the adapter, visibility and dots keep in step. Listeners
                // from earlier deliveries are removed first so only one remains.
                it.removeAllChangeListeners()
                it.addChangeListener { results -> updateAlerts(results) }
            }
        }
    }

    /**
     * Feeds one result set to the pager, then shows or hides the strip and rebuilds the dots. The
     * dot flags mark only the first alert, so three alerts give [true, false, false], and an empty
     * result gives no dots.
     */
    private fun updateAlerts(results: RealmResults<AlertRM>) {
        alertsAdapter.alerts = results
        updateAlertsVisibility()
        alertsDotsAdapter.setStates(results.mapIndexed { index, _ -> index == 0 })
    }

    /**
     * Needs viewPager and viewPagerDots, which are assigned in onCreateView, and must run before
     * refreshContent, which uses alertsAdapter and alertsDotsAdapter.
     */
    private fun setupAlertsPagers() {
        alertsAdapter = AlertAdapter(requireContext())
        alertsDotsAdapter = DotAdapter(requireContext())
        alertsAdapter.setListener(this)
        alertsDotsAdapter.setListener(this)
        viewPager.adapter = alertsAdapter
        // One page on each side stays laid out, so the neighbour that the transformer slides
        // partly into view already has its content.
        viewPager.offscreenPageLimit = 1
        viewPagerDots.adapter = alertsDotsAdapter
        viewPagerDots.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // Offset per page step: the visible slice of the next item plus the current item's
        // horizontal margin.
        val nextItemVisibleDimen =
            (resources.getDimension(R.dimen.viewpager_next_item_visible) + resources.getDimension(R.dimen.viewpager_current_item_horizontal_margin))
        viewPager.setPageTransformer { view: View, position: Float -> transformPage(nextItemVisibleDimen, view, position) }
        viewPager.addItemDecoration(DirectorySync(requireContext(), R.dimen.viewpager_current_item_horizontal_margin))
        // Swiping changes the highlighted dot here. Tapping a dot moves the pager through
        // onDotClick, which brings this callback back to the dots.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                alertsDotsAdapter.setSelectedPosition(position)
            }
        })
    }

    /**
     * Shifts each page against its offset from the current page. If nextItemVisibleDimen is 40px,
     * the page at position 1 moves 40px left, a page halfway in at 0.5 moves 20px left, and the
     * current page at 0 stays put.
     */
    private fun transformPage(nextItemVisibleDimen: Float, view: View, position: Float) {
        view.translationX = -nextItemVisibleDimen * position
    }

    /**
     * Uses buttonsAdapter, so setupButtonsGrid must have run first. It is called again on every
     * refresh and rebinds the adapter to the view model's current list each time.
     */
    private fun setupButtons() {
        // If tdList is null, nothing is registered and the adapter receives null below. The
        // listener through addChangeListener is added only when isManaged() is true.
        viewModel.tdList?.let { l ->
            if (l.isManaged()) {
                // All listeners on the list are cleared before one is added, so repeated refreshes
                // leave a single listener that calls updateButtons.
                l.removeAllChangeListeners()
                l.addChangeListener { updateButtons(it) }
            }
        }
        buttonsAdapter.setRealmResults(viewModel.tdList)
        buttonsAdapter.listener = this
        rvButtonsGrid.adapter = buttonsAdapter
    }

    private fun updateButtons(data: RealmList<TileDataRM>) {
        // Data for which isValid() is false is dropped, and the grid keeps its previous tiles.
        if (!data.isValid()) return
        buttonsAdapter.setRealmResults(data)
    }

    /**
     * Lays out three tiles per row and draws dividers in both directions. When the divider
     * drawable resolves to null, the decorators keep their default drawable.
     */
    private fun setupButtonsGrid() {
        val gridLayoutManager = GridLayoutManager(requireContext(), 3)
        rvButtonsGrid.layoutManager = gridLayoutManager
        val verticalItemDecorator = androidx.recyclerview.widget.DividerItemDecoration(requireActivity(), androidx.recyclerview.widget.DividerItemDecoration.VERTICAL)
        val horizontalItemDecorator = androidx.recyclerview.widget.DividerItemDecoration(requireActivity(), androidx.recyclerview.widget.DividerItemDecoration.HORIZONTAL)
        ResourcesCompat.getDrawable(resources, R.drawable.divider, null)?.let {
            verticalItemDecorator.setDrawable(it)
            horizontalItemDecorator.setDrawable(it)
        }
        rvButtonsGrid.addItemDecoration(verticalItemDecorator)
        rvButtonsGrid.addItemDecoration(horizontalItemDecorator)
        // The adapter is created here and not in setupButtons, because setupButtons runs on every
        // refresh while this runs once in restoreState.
        buttonsAdapter = TileAdapter(this.viewModel.tilesClicked)
    }

    /**
     * The order is header, then alerts, then tiles. Every step reads the view model's current
     * state, so it is called again after a group change, a finished refresh and a completed task.
     */
    private fun refreshContent() {
        updateHeader()
        observeSliderAlerts()
        setupButtons()
    }

    private fun updateHeader() {
        // A subtitle from the view model wins. When it is null, the base class subtitle is used.
        currentSubtitle = viewModel.subtitle ?: getSubtitle()
        setActionBarSubTitle(currentSubtitle)
        welcomeText.text = viewModel.welcomeText
        topImage.setImageURI(viewModel.imageURL)
    }

    /**
     * The dialog reports the picked group through onGroupSelected on this fragment.
     */
    private fun showGroupChanger() {
        val dialog = ContactListState.create()
        dialog.setListener(this)
        dialog.show(parentFragmentManager, this.fragmentTag())
    }

    /**
     * Opens the check-in admin screen for the given group through the screen controller. Without a
     * controller nothing happens.
     */
    private fun openCheckin(chosenGroupId: Long) {
        val fragment = SelfCheckInAdminFragment.newInstance(getString(R.string.checkin_in_admin_title), chosenGroupId)
        controller?.replaceFragment(fragment, fragment.fragmentTag())
    }

    /**
     * Opens the self check-in list for the given group through the screen controller.
     */
    private fun openSelfCheckin(chosenGroupId: Long) {
        val fragment = SelfCheckinListFragment.newInstance(getString(R.string.checkin_title), chosenGroupId)
        controller?.replaceFragment(fragment, fragment.fragmentTag())
    }

    /**
     * Tiles are handled in this order: a negative id resets the grid, then a URL is opened, then a
     * view name is matched, then submenu items are shown. Analytics events are logged before a URL
     * or view is opened.
     */
    private fun handleTileClick(tdRM: TileDataRM, currentGroupName: String?) {
        var sCurrentGroupName = currentGroupName
        // Analytics labels: a null name becomes "(no region)" and an empty name becomes
        // "(region)". The user property below still uses the raw name.
        if (currentGroupName == null)
            sCurrentGroupName = "(no region)"
        else if (currentGroupName == "") sCurrentGroupName = "(region)"

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        // A tile with a negative id clears the filter that submenu handling sets, which brings
        // back the full tile list. It returns before any analytics are logged.
        if (tdRM.id < 0) {
            buttonsAdapter.setFilteredTiles(null)
            return
        }
        if (!currentGroupName.isNullOrEmpty()) {
            mFirebaseAnalytics.setUserProperty("organization_name", currentGroupName)
        }

        // Tap invokes event;
        // Open your app invokes event;
        var handled = false
        // A tile with a URL logs a select_content event and an open_view event, each with the URL
        // cut to 100 characters.
        tdRM.url?.let {
            var firebaseBundle = Bundle()
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, tdRM.title)
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, tdRM.title)
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, "Android")
            firebaseBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "url")
            firebaseBundle.putString("content", it.toString().take(100))
            firebaseBundle.putString(FirebaseAnalytics.Param.GROUP_ID, sCurrentGroupName)
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, firebaseBundle)
            firebaseBundle = Bundle()
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, tdRM.title)
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, tdRM.title)
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, "Android")
            firebaseBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view")
            firebaseBundle.putString("content", it.toString().take(100))
            firebaseBundle.putString(FirebaseAnalytics.Param.GROUP_ID, sCurrentGroupName)
            mFirebaseAnalytics.logEvent("open_view", firebaseBundle)
            if (tdRM.browserType == BrowserType.EXTERNAL) {
                val customTabsIntent = getCustomTabsBuilder().build()
                // A launch failure is caught and the URL opens in the in-app web view instead;
                // without a controller the tile falls through to its view handling.
                try {
                    customTabsIntent.launchUrl(requireContext(), it)
                    handled = true
                } catch (e: Exception) {
                    val webViewFragment = WebFragment.newInstance(tdRM.title, it.toString())
                    controller?.let { screenController ->
                        screenController.replaceFragment(webViewFragment, it.toString())
                        handled = true
                    }
                }
            } else {
                val webViewFragment = WebFragment.newInstance(tdRM.title, it.toString())
                // Without a controller the tile falls through to its view handling
                controller?.let { screenController ->
                    screenController.replaceFragment(webViewFragment, it.toString())
                    handled = true
                }
            }
        }
        // Reached when the tile has no URL, or when its URL could not be opened. With no chosen
        // group id, the tap does nothing more.
        if (!handled) {
            val chosenGroupId = viewModel.chosenGroupId.value ?: return
            // Looked up here only so its name can be passed to the contacts listing.
            val group = AppDatabase.shared().groupModel().getGroup(chosenGroupId)
            val tileView = tdRM.view
            if (!tileView.isNullOrEmpty()) {
                var firebaseBundle = Bundle()
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, tdRM.title)
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, tdRM.title)
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, "Android")
                firebaseBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view")
                firebaseBundle.putString("content", tileView.take(100))
                firebaseBundle.putString(FirebaseAnalytics.Param.GROUP_ID, sCurrentGroupName)
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, firebaseBundle)
                firebaseBundle = Bundle()
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, tdRM.title)
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, tdRM.title)
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, "Android")
                firebaseBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view")
                firebaseBundle.putString("content", tileView.take(100))
                firebaseBundle.putString(FirebaseAnalytics.Param.GROUP_ID, sCurrentGroupName)
                mFirebaseAnalytics.logEvent("open_view", firebaseBundle)
                // View names are matched without regard to case, using Locale.US so the result
                // does not depend on the device locale. A name that matches no branch logs its two
                // events and opens nothing.
                when (tileView.lowercase(Locale.US)) {
                    "self-checkin", "checkin" -> openSelfCheckin(chosenGroupId)
                    "checkin_admin", "admin_checkin" -> openCheckin(chosenGroupId)
                    "activity" -> {
                        val newInstance = ActivityFeedFragment.newGroupFeed(getString(R.string.feed_title), null, chosenGroupId)
                        controller?.replaceFragment(newInstance, newInstance.fragmentTag())
                    }
                    "calendar" -> {
                        val newInstance = CalendarListingFragment.newInstanceWithAppIds(getString(R.string.calendar_listing_title), null, chosenGroupId)
                        controller?.replaceFragment(newInstance, newInstance.fragmentTag())
                    }
                    "user", "profile" -> {
                        val newInstance = ProfileFragment()
                        controller?.replaceFragment(newInstance, newInstance.fragmentTag())
                    }
                    "favorites" -> {
                        val favoritesFragment = FavoritesFragment.newGroupInstance(getString(R.string.contact_listing_activity_fav), chosenGroupId, viewModel.chosenGroup?.name ?: getString(R.string.contact_listing_title))
                        controller?.replaceFragment(favoritesFragment, favoritesFragment.fragmentTag())
                    }
                    "groups" -> {
                        val groupListingFragment = GroupListingFragment.newInstance(viewModel.chosenGroup?.name
                                ?: getString(R.string.contact_listing_title))
                        controller?.replaceFragment(groupListingFragment, groupListingFragment.fragmentTag())
                    }
                    "contacts" -> {
                        val baseListFragment = BaseListFragment.createWithParams(chosenGroupId, viewModel.chosenGroup?.name, group?.name)
                        controller?.replaceFragment(baseListFragment, baseListFragment.fragmentTag())
                    }
                    "badge" -> {
                        // The badge screen gets the membership code stored for this group, which
                        // may be null.
                        val newInstance = QrCodeMembershipFragment.newInstance(chosenGroupId, membershipCode(chosenGroupId.toString()))
                        controller?.replaceFragment(newInstance, newInstance.fragmentTag())
                    }
                    "home_intake" -> {
                        // Only the first SHTML application named "Home" in the chosen group is
                        // opened. With no match, the tile does nothing.
                        val applications = AppDatabase.shared().applicationModel().getApplicationsByGroupIdAndTypesAndNames(chosenGroupId, listOf(ApplicationType.SHTML.typeName), listOf("Home"))
                        if (applications.isNotEmpty()) {
                            val newInstance = WebFragment.newInstance("Intake", applications[0])
                            controller?.replaceFragment(newInstance, newInstance.fragmentTag())
                        }
                    }
                    "access_website" -> {
                        // Several names are tried for the website application, and the first
                        // result is opened. An empty result leaves the tap without effect.
                        val applications = AppDatabase.shared().applicationModel().getApplicationsByGroupIdAndTypesAndNames(chosenGroupId, listOf("shtml"), listOf("Access Website", "Website", "Access", "website", "site"))
                        if (applications.isNotEmpty()) {
                            val newInstance = WebFragment.newInstance("Access Website", applications[0])
                            controller?.replaceFragment(newInstance, newInstance.fragmentTag())
                        }
                    }
                }
            } else if (tdRM.submenuItems.size > 0) {
                buttonsAdapter.setFilteredTiles(tdRM.submenuItems)
            }
        }
    }

    private fun showAlerts() {
        viewPager.visibility = View.VISIBLE
        viewPagerDots.visibility = View.VISIBLE
    }

    /**
     * The strip is hidden when the adapter has no alerts or an empty set, and shown otherwise.
     * Both the pager and the dots switch together.
     */
    private fun updateAlertsVisibility() {
        val items = alertsAdapter.alerts
        if (items == null || !items.isNotEmpty()) hideAlerts() else showAlerts()
    }

    private fun hideAlerts() {
        viewPager.visibility = View.GONE
        viewPagerDots.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared first so repeated calls do not stack duplicate items.
        menu.clear()
        // With more than one top-level group, the menu that has the group changer is used. With
        // zero or one group, the plain home menu is used.
        val numGroups = AppDatabase.shared().groupModel().getTopLevelGroups().toList().size
        if (numGroups > 1)
            inflater.inflate(R.menu.with_group_changer, menu)
        else
            inflater.inflate(R.menu.hp_menu, menu)
    }

    override fun onMenuItemSelected(item: MenuItem?): Boolean {
        // Only the group changer item is handled here. All other items, and a null item, go to the
        // base class.
        if (item != null && item.itemId == R.id.group_changer) {
            showGroupChanger()
            return true
        }
        return super.onMenuItemSelected(item)
    }

    override fun onTileClick(tdRM: TileDataRM, position: Int) {
        // While the view model is refreshing, a tap only shows a progress marker on that tile and
        // opens nothing. The refresh observer in restoreState clears the marker once refreshing
        // turns false.
        if (viewModel.isRefreshing.value == true) {
            buttonsAdapter.showProgress(position)
        } else {
            buttonsAdapter.clearProgress()
            handleTileClick(tdRM, currentSubtitle)
        }
    }

    override fun onDotClick(position: Int) {
        // Scrolls smoothly to the alert whose dot was tapped.
        viewPager.setCurrentItem(position, true)
    }

    override fun onAlertClick(alert: AlertRM) {
        // Alerts with a null or empty URL do nothing when tapped. Otherwise the URL is opened in
        // the web view and also used as the fragment tag.
        alert.url?.let {
            if (it.isEmpty()) return
            val newInstance = WebFragment.newInstance(alert.title, it)
            controller?.replaceFragment(newInstance, it)
        }
    }

    override fun createStateWrapper(): FragmentState2 {
        return FragmentState2()
    }

    override fun getScreenTitle(): String {
        return "Home Page"
    }

    override fun getFragmentType(): FragmentType {
        return FragmentType.HomePage
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_home_page
    }

    /**
     * The new id is stored before refreshContent runs, so the header, alerts and tiles are all
     * read for the new group. A controller that is a ListScreen is then told to refresh.
     */
    override fun onGroupSelected(groupId: Long) {
        viewModel.setChosenGroupId(groupId)
        refreshContent()
        (controller as? ListScreen)?.onRefresh()
    }

    /**
     * Adapters are built before the first refreshContent because it needs them. The observer then
     * repeats the refresh, clears tile progress and redraws the grid each time refreshing becomes
     * false.
     */
    override fun restoreState(newState: FragmentState2?) {
        super.restoreState(newState)
        setupAlertsPagers()
        setupButtonsGrid()
        refreshContent()
        viewModel.isRefreshing.observe(this) { refreshing ->
            if (!refreshing) {
                buttonsAdapter.clearProgress()
                refreshContent()
                buttonsAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * New data is requested only once the refresh interval has passed since the last download. For
     * example, with a last download at 10000 and an interval of 5000, the request is made at 15001
     * but not at 15000.
     */
    override fun onActivityResumed() {
        if (lastDataRefreshTime() + DCApplication.instance.dataRefreshInterval() < Date().time) {
            viewModel.refreshGroupAndUserData()
        }
    }

    /**
     * Returning false leaves every key event unconsumed by this fragment.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    /**
     * Uses the view inflated by the base class and looks up the widgets that the setup methods
     * need. The lateinit view fields are assigned here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return super.onCreateView(inflater, container, savedInstanceState).apply {
            viewPager = findViewById(R.id.static_alerts)
            viewPagerDots = findViewById(R.id.static_alerts_dots)
            topImage = findViewById(R.id.top_image)
            welcomeText = findViewById(R.id.welcome_text)
            rvButtonsGrid = findViewById(R.id.recyclerview)
        }
    }

    /**
     * The home page subtitle is preset only when an arguments bundle exists. newInstance creates
     * the fragment without one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.arguments?.let {
            currentSubtitle = getString(R.string.home_page)
        }
    }

    /**
     * Every finished task reloads the header, alerts and tiles, whatever the result.
     */
    override fun onTaskCompleted(result: TaskResult?) {
        refreshContent()
    }

    companion object {
        @JvmStatic
        fun newInstance(): HomePageFragment {
            return HomePageFragment()
        }
    }
}
