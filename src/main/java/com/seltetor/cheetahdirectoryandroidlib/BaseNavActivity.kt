/*
 * Hosts a stack of content screens under a toolbar, a right-hand drawer for the front screen's
 * filter menu, and a bottom frame that shows a list picker. The front screen (activeMenu), the
 * navigation menu fragment (navMenu), the filter menu (menuProvider) and the picker (bottomBox)
 * register through the interface callbacks, and the activity routes task results, dialog buttons,
 * permissions and keys to them. initActivity either restores ScreenState or starts fresh, then
 * handles launch extras (screen name, reminder, deep link). onStart then opens the home page
 * unless something else claimed the first screen. The back key works through the open drawer, the
 * picker, the screen and finally navStack.
 */
package com.seltetor.cheetahdirectoryandroidlib

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import ui.AccountAware
import interfaces.ActivityCallbacks
import callbacks.FilterListener
import callbacks.NavigationHost
import app.checkin.ActivityFeedFragment
import app.checkin.CheckInMapFragment
import app.core.AppUtils
import app.core.TileNavigator
import dialogs.GuestDialogFragment
import dialogs.MemberDialogFragment
import dialogs.MessageDialog
import dialogs.SimpleDialog
import app.helpers.DirectoryFacade
import app.alerts.HomePageFragment
import app.listing.ListAdapters
import app.ui.DialogType
import model.FilterType
import state.FragmentState2
import app.contacts.FragmentStack
import app.contacts.ScreenState
import app.request.TaskResult
import app.callbacks.ListScreen
import app.task.BaseTask

import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.DeepLinkNotification
import com.seltetor.cheetahdirectoryandroidlib.fragment.BarrelFilterFragment
import com.seltetor.cheetahdirectoryandroidlib.fragment.NavigationListFragment
import com.seltetor.cheetahdirectoryandroidlib.reminders.ReminderUtils
import com.google.gson.Gson

/**
 * Subclasses supply the state types and onTaskCompleted, which receives task results addressed to
 * the activity's own name.
 */
abstract class BaseNavActivity<AT : ScreenState, FT : FragmentState2> : BasePermissionsAwareActivity<AT, FT>(), NavigationHost, ListScreen, Animator.AnimatorListener, SimpleDialog.DialogListener {
    /**
     * Navigation menu fragment; it is found or added in attachNavFragment and cleared only by
     * removeCallback with the same instance.
     */
    @JvmField
    var navMenu: AccountAware? = null
    /**
     * The screen in front; it gets menu items, keys, dialog buttons, permission results and drawer
     * events.
     */
    @JvmField
    var activeMenu: ActivityCallbacks? = null
    /**
     * The registered bottom picker; while set, showList refuses to open another and back is
     * offered to it first.
     */
    private var bottomBox: ActivityCallbacks? = null
    /**
     * True from showList until closeBottomBox; it is saved as the state's refreshing flag.
     */
    private var bottomShown: Boolean = false
    @JvmField
    var titleText: String? = null
    @JvmField
    var subtitleText: String? = null
    /**
     * Values stored by showError and read by indexOfItem, keyed by id; the map survives recreation
     * through ScreenState.attributes.
     */
    private var resultCodes: MutableMap<String?, Int?>? = null
    /**
     * Restored from the state's loaded flag; setResult2 clears it, and openHomeIfNeeded opens home
     * while it is still set.
     */
    private var rightMenuPending = false
    /**
     * Set only on a fresh launch; a reminder check-in clears it so onStart does not cover that
     * screen with home.
     */
    private var pendingStart = false
    /**
     * Back stack of screens that the back key pops; a fresh launch starts it empty.
     */
    private var navStack: FragmentStack? = null
    private var bottomFrameView: View? = null
    private var bottomLayoutParams: RelativeLayout.LayoutParams? = null
    @JvmField
    var configChanging: Boolean = false
    /**
     * A deep-link dispatch waiting until the nav menu reports ready; it clears itself when run.
     */
    private var onReadyCallback: (() -> Unit)? = null
    @JvmField
    var drawerLayout: DrawerLayout? = null
    @JvmField
    var menuProvider: FilterListener? = null

    /**
     * Returns subtitleText (the second value of loadTitles' pair), loading titles on first use;
     * gives "" if it is still null.
     */
    override fun getLabel(): String? {
            if (subtitleText == null) loadTitles()
            return subtitleText ?: ""
        }
    /**
     * Stores nothing: the text is only shown in a member dialog.
     */
    override fun setLabel(msg: String?) {
            val d = MemberDialogFragment.newInstance(msg)
            this.showDialog(d)
        }

    /**
     * Returns titleText (the first value of the pair), with the same lazy load and "" fallback.
     */
    override fun getSubtitle(): String? {
            if (titleText == null) loadTitles()
            return titleText ?: ""
        }
    /**
     * Shows the text in a guest dialog and stores nothing.
     */
    fun setSubtitle(msg: String?) {
            val d = GuestDialogFragment.newInstance(msg)
            this.showDialog(d)
        }

    override fun getState2(): FilterListener? {
        return menuProvider
    }

    override fun setState(state: FilterListener?) {
        menuProvider = state
    }

    /**
     * Reuses a nav fragment already held by the fragment manager under this tag, so recreation
     * does not add a second one. Returns whether it already existed.
     */
    private fun attachNavFragment(): Boolean {
        var exists = false
        val fm = getSupportFragmentManager()
        var navFragment = fm.findFragmentByTag("inner_applauncher")
        exists = navFragment != null
        if (navFragment == null) {
            navFragment = NavigationListFragment()
            // Added with no container view, so the fragment has no place in the layout; commit
            // runs asynchronously.
            fm.beginTransaction().add(navFragment, "inner_applauncher").commit()
        }
        try {
            // The nullable cast throws ClassCastException for a fragment that is not AccountAware;
            // it is rethrown with the fragment's description.
            navMenu = navFragment as AccountAware?
        } catch (unused: ClassCastException) {
            throw ClassCastException(navFragment.toString() + " should implement INavMenu intefrace")
        }
        return exists
    }

    @SuppressLint("InflateParams")
    private fun addBottomFrame() {
        bottomFrameView = getLayoutInflater().inflate(R.layout.bottom_frame, null, false)
        // Full width, content height, aligned to the parent's bottom; showList reapplies these
        // after setPosition has changed the height.
        bottomLayoutParams = RelativeLayout.LayoutParams(-1, -2)
        bottomLayoutParams!!.addRule(12)
        (findViewById<View>(R.id.actvity_content_frame) as RelativeLayout).addView(bottomFrameView, bottomLayoutParams)
    }

    private fun openHomeIfNeeded() {
        // Runs at each onStart but acts once, because both flags are cleared. When a deep link is
        // pending, its handler already pushed home as the back target and picks its own screen, so
        // home is not opened over it.
        if (pendingStart || rightMenuPending) {
            pendingStart = false
            rightMenuPending = false
            if (getIntent().hasExtra("deep_link")) {
                getIntent().removeExtra("deep_link")
                return
            }
            replaceFragment(HomePageFragment.newInstance(), "0", true)
        }
    }

    /**
     * Ignored entirely while input is disabled; that is why the reminder and deep-link handlers
     * enable input around their calls. The current screen hears onReplace before the helper swaps
     * fragments, with navStack and activeMenu passed along.
     */
    fun replaceFragment(f: Fragment?, tag: String?, animated: Boolean) {
        if (isInputEnabled()) {
            activeMenu?.onReplace()
            ListAdapters.replaceFragmentWithCallback(
                f,
                supportFragmentManager,
                tag,
                animated,
                true,
                navStack,
                activeMenu
            )
        }
    }

    override fun replaceFragment(fragment: Fragment?, tag: String?) {
        replaceFragment(fragment, tag, false)
    }

    /**
     * Only one kind of extra is handled per launch, checked in this order: screen name, reminder,
     * deep link.
     */
    fun handleIntentExtras() {
        val b = getIntent().getExtras()
        if (b != null) {
            if (b.containsKey("view")) {
                // if some screen is specified in param, open it directly
                val screenName = b.getString("view")
                val gid = b.getLong("gid")
                // The feed is pushed as the back target unless the request is the plain feed
                // itself. Example: view "events" with gid 0 pushes it, view "feed" with gid 5
                // pushes it, and view "feed" with gid 0 does not.
                if (!screenName.equals("feed", true) || gid != 0L) {
                    navStack?.push(ActivityFeedFragment.newFeed())
                }
                // The screen is not opened here; the name and a non-zero group id are left in
                // NavigationListFragment's companion fields.
                NavigationListFragment.pendingNavName = screenName
                if (gid != 0L) NavigationListFragment.pendingGroupId = gid
                // Removed from the activity's intent so that a later pass over the same intent
                // does not repeat the navigation.
                this.getIntent().removeExtra("view")
                b.remove("view")
            } else if (b.containsKey("reminder_type")) {
                handleReminderExtras(b, false)
                this.getIntent().removeExtra("reminder_type")
            } else if (b.containsKey("deep_link")) {
                handleDeepLinkExtras(b, false)
            }
        }
    }

    /**
     * Acts only for the CheckIn reminder type and only when both ids are present; the -1 defaults
     * mark a missing id. fromState true skips pushing the feed as the back target.
     */
    fun handleReminderExtras(b: Bundle, fromState: Boolean) {
        val reminderType = b.getInt("reminder_type")
        val type = ReminderUtils.ReminderType.fromTypeNum(reminderType)
        if (type == ReminderUtils.ReminderType.CheckIn) {
            val applicationId = b.getLong("applicationId", -1)
            val registrationId = b.getLong("registrationId", -1)
            if (applicationId < 0) return
            if (registrationId < 0) return
            // Input is forced on so replaceFragment is not ignored, then set back to what it was.
            val enable = this.isInputEnabled()
            this.setInputEnabled(true)
            if (!fromState) navStack?.push(ActivityFeedFragment.newFeed())
            replaceFragment(
                CheckInMapFragment.newInstance(applicationId, registrationId),
                "checkIn" + registrationId
            )
            // The reminder's check-in is the first screen of a fresh launch, so home does not replace it at onStart.
            pendingStart = false
            this.setInputEnabled(enable)
        }
    }

    /**
     * A cancel action only removes the notification named by its tag and returns. Otherwise the
     * JSON is parsed into DeepLinkNotification and dispatched now or when the nav menu is ready.
     */
    fun handleDeepLinkExtras(b: Bundle, fromState: Boolean) {
        if (b.getBoolean("deep_link_cancel_action", false)) {
            val tag = b.getString("deep_link_notification_tag")
            NotificationManagerCompat.from(this).cancel(tag, 3)
            return
        }

        val deepLinkJson = b.getString("deep_link") ?: return
        val enable = this.isInputEnabled()
        this.setInputEnabled(true)
        // Home becomes the back target under the linked screen, unless the call replays saved
        // state.
        if (!fromState) navStack?.push(HomePageFragment.newInstance())

        val deepLink = Gson().fromJson(
            deepLinkJson,
            DeepLinkNotification::class.java
        ) ?: return

        // A feature the nav menu knows is opened as a fragment with the link params merged into
        // its arguments. Any other feature goes to TileNavigator with the group id. Both paths
        // then cancel the notification and restore input.
        val dispatch: () -> Unit = {
            onReadyCallback = null
            val fragment = navMenu?.findFragment(deepLink.feature)
            if (fragment == null) {
                TileNavigator.navigate(deepLink.groupId.toLong(), deepLink.feature, this, deepLink.params)
            } else {
                // Existing arguments are kept; only the "params" entry is added or overwritten.
                val args = fragment.getArguments() ?: Bundle()
                args.putBundle(
                    "params",
                    TileNavigator.toBundle(deepLink.params)
                )
                fragment.setArguments(args)
                replaceFragment(fragment, deepLink.title)
            }
            NotificationManagerCompat.from(this).cancel(deepLink.getTag(), 3)
            this.setInputEnabled(enable)
        }

        // A null navMenu also counts as not ready, so the dispatch waits for onNavMenuReady.
        if (navMenu?.isReady == true) {
            dispatch()
        } else {
            // The nav menu is not ready yet; run once it reports ready.
            onReadyCallback = dispatch
        }
    }

    /** A push link tapped while this screen is open: the sign-in screen brings it to the front with the link. */
    override fun onNewIntent(intent: Intent) {
        // Only the deep-link path runs for a new intent; screen-name and reminder extras are not
        // handled here.
        super.onNewIntent(intent)
        intent.extras?.let { handleDeepLinkExtras(it, false) }
    }

    /**
     * Replaces any pending deep-link dispatch.
     */
    fun setOnReadyCallback(callback: (() -> Unit)?) {
        onReadyCallback = callback
    }

    override fun onNavMenuReady() {
        onReadyCallback?.invoke()
    }

    /**
     * The home button always counts as handled; it toggles the right drawer only when a drawer
     * exists and isDrawerUnlockedOrClosed holds. Other items go to the front screen first, then to
     * the superclass.
     */
    override fun onOptionsItemClicked(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            val layout = drawerLayout
            if (layout != null && layout.isDrawerUnlockedOrClosed()) {
                if (drawerLayout?.isDrawerOpen(Gravity.RIGHT) == true) {
                    drawerLayout?.closeDrawer(Gravity.RIGHT)
                } else {
                    drawerLayout?.openDrawer(Gravity.RIGHT)
                }
            }
            return true
        }
        if (activeMenu?.onMenuItemSelected(item) == true) return true
        return super.onOptionsItemClicked(item)
    }

    override fun getAdapter(): ActivityCallbacks? {
            return activeMenu
        }

    /**
     * Clears the front screen only if the caller is that instance, so a leaving screen cannot
     * clear one registered after it. removeCallback, unregisterObserver and setHeader follow the
     * same rule.
     */
    override fun setAdapter(adapter: ActivityCallbacks?) {
        if (activeMenu === adapter) activeMenu = null
    }

    override fun unregisterObserver(listener: ActivityCallbacks?) {
        if (bottomBox === listener) bottomBox = null
    }

    override fun registerObserver(listener: ActivityCallbacks?) {
        bottomBox = listener
    }

    override fun setCallback(menu: AccountAware?) {
        navMenu = menu
    }

    override fun removeCallback(menu: AccountAware?) {
        if (navMenu === menu) navMenu = null
    }

    /**
     * Registering a screen counts as the first screen being shown, so openHomeIfNeeded will no
     * longer replace it. The drawer is locked closed unless the screen uses a right menu.
     */
    override fun setResult2(adapter: ActivityCallbacks?) {
        activeMenu = adapter
        rightMenuPending = false

        val rightMenu = adapter != null && adapter.usesRightMenu()
        drawerLayout?.setDrawerLockMode(if (rightMenu) DrawerLayout.LOCK_MODE_UNLOCKED else DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    /**
     * The built-in title is hidden; the app title goes in a custom TextView instead, and selecting
     * it lets long text scroll.
     */
    fun setupToolbar() {
        val appTitle = DCApplication.instance.getAppTitle()

        val toolbar = findViewById<View>(R.id.my_toolbar) as Toolbar
        toolbar.setContentInsetsAbsolute(0, 0)
        setSupportActionBar(toolbar)

        // including the action bar
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(false)
        actionBar?.setDisplayShowHomeEnabled(false)
        actionBar?.setDisplayShowTitleEnabled(false)

        val tv = toolbar.findViewById<View>(R.id.ab_title) as TextView
        tv.text = appTitle
        tv.isSelected = true //need this controll for the title to scroll

        // The progress bar may be absent from the toolbar, so a null result is allowed.
        progressBar = toolbar.findViewById<View?>(R.id.progress_bar) as ProgressBar?
    }

    /**
     * The filter menu applies the choice, then the picker is closed.
     */
    override fun applyOptions(groupFilter: Int, dataFilter: FilterType?) {
        menuProvider?.applyOptions(groupFilter, dataFilter)
        closeBottomBox()
    }

    /**
     * popBackStackImmediate removes whatever entry is on top, so this assumes the "bottom" picker
     * entry is topmost.
     */
    override fun closeBottomBox() {
        getSupportFragmentManager().popBackStackImmediate()
        bottomShown = false
    }

    /**
     * Both arguments are ignored; any positive click opens the help address. With no app to view
     * it, a toast is shown instead.
     */
    override fun onDialogPositiveClick(fragment: DialogFragment?, isOkClick: Boolean) {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(getResources().getString(R.string.registration_get_help_address))
            )
            if (getActivityContext() != null) {
                startActivity(intent)
            }
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(getActivityContext(), R.string.no_activity, Toast.LENGTH_LONG).show()
        }
    }

    override fun requestLogout() {
        logout()
    }

    override fun requestRefresh() {
        refresh()
    }

    /**
     * Looks up the pair for the user's own contact id; first becomes titleText, second becomes
     * subtitleText.
     */
    fun loadTitles() {
        val pair = DirectoryFacade.getPairById(getMyContactId())
        this.titleText = pair.first as String?
        this.subtitleText = pair.second as String?
    }

    override fun updateFilters(
        filters: String?,
        dataFilters: String?,
        messageFilters: String?,
        keys: String?,
        positiveText: String?,
        dialogType: DialogType?
    ) {
        val d = SimpleDialog.newInstance(
            filters,
            dataFilters,
            messageFilters,
            keys,
            positiveText,
            dialogType
        )
        this.showDialog(d)
    }

    // The buttons of a dialog shown through updateFilters go to the active screen, which asked for it.
    override fun onPositiveButtonClicked(dialog: DialogInterface, type: DialogType?) {
        activeMenu?.onPositiveButtonClicked(dialog, type)
    }

    override fun onNegativeButtonClicked(dialog: DialogInterface, type: DialogType?) {
        activeMenu?.onNegativeButtonClicked(dialog, type)
    }

    override fun onNeutralButtonClicked(dialog: DialogInterface, type: DialogType?) {
        activeMenu?.onNeutralButtonClicked(dialog, type)
    }

    /**
     * Runs the full back-key path in onKeyDown with a synthetic key-down; no key-up is sent.
     */
    override fun simulateBackPress() {
        onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    }

    /**
     * The back-stack name "rightMenu" is what closeRightMenu pops to.
     */
    override fun showRightMenu(fragment: Fragment?) {
        if (fragment == null) return
        val transaction = getSupportFragmentManager().beginTransaction()
        transaction.replace(R.id.drawer, fragment)
        transaction.addToBackStack("rightMenu")
        transaction.commit()
    }

    /** A screen's filter button: opens or closes the right drawer, which holds its filter menu. */
    override fun reload() = toggleRightMenu()

    /** A screen's side fragment (its filter menu) goes to the right drawer. */
    override fun showFragment(fragment: Fragment?) = showRightMenu(fragment)

    /**
     * Works only in the foreground. A picker on top is closed first so bottomShown is reset;
     * otherwise the inclusive pop would remove it too and leave the flag set, and showList would
     * then refuse to open.
     */
    override fun closeRightMenu() {
        if (isForeground) {
            val fm = getSupportFragmentManager()
            if (bottomShown && fm.backStackEntryCount > 0 && fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name == "bottom") closeBottomBox()
            fm.popBackStack("rightMenu", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /**
     * Same as toggleDrawer: opens the right drawer when closed and closes it when open.
     */
    override fun toggleRightMenu() {
        if (drawerLayout?.isDrawerOpen(Gravity.RIGHT) == true) {
            drawerLayout?.closeDrawer(Gravity.RIGHT)
        } else {
            drawerLayout?.openDrawer(Gravity.RIGHT)
        }
    }

    override fun toggleDrawer() {
        if (drawerLayout?.isDrawerOpen(Gravity.RIGHT) == true) {
            drawerLayout?.closeDrawer(Gravity.RIGHT)
        } else {
            drawerLayout?.openDrawer(Gravity.RIGHT)
        }
    }

    /**
     * Null tasks are ignored; others are tracked by stateKeeper.
     */
    override fun startTask(task: BaseTask?) {
        if (task == null) return
        stateKeeper.startTask(task)
    }

    override fun stopTask(task: BaseTask?) {
        if (task == null) return
        stateKeeper.stopTask(task)
    }

    /**
     * Only one picker at a time: nothing happens while one is registered or bottomShown is set.
     * The frame is created on first use; on later uses it is found and its bottom-aligned,
     * content-height params are restored.
     */
    override fun showList(items: List<String>?, type: FilterType?, currItem: Int) {
        if (bottomBox == null && !bottomShown) {
            bottomShown = true
            if (bottomFrameView == null && findViewById<View?>(R.id.bottom_frame) == null) {
                addBottomFrame()
            } else {
                if (bottomFrameView == null) {
                    bottomFrameView = findViewById<View?>(R.id.bottom_frame)
                }
                bottomFrameView?.setLayoutParams(bottomLayoutParams)
            }
            val transaction = getSupportFragmentManager().beginTransaction()
            val filterFragment = BarrelFilterFragment.newInstance(ArrayList(items), type, currItem)
            val enterAnimation = R.animator.slide_from_bottom_enter
            val exitAnimation = R.animator.slide_from_top_exit
            // Enters sliding up from the bottom; exit, pop-enter and pop-exit all use the same
            // exit animation.
            transaction.setCustomAnimations(enterAnimation, exitAnimation, exitAnimation, exitAnimation)
            // Fragment tag and back-stack name are both "bottom"; closeRightMenu checks the top
            // entry's name against it.
            transaction.replace(R.id.bottom_frame, filterFragment, "bottom")
            transaction.addToBackStack("bottom")
            transaction.commit()
        }
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    /**
     * Shrinks the bottom frame to zero height once an animation this activity listens to has
     * ended.
     */
    override fun onAnimationEnd(animation: Animator) {
        setPosition(0)
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        attachNavFragment()
    }

    override fun onStart() {
        super.onStart()
        openHomeIfNeeded()
    }

    /**
     * Detaches from stateKeeper before teardown, pairing with setController at the end of
     * initActivity.
     */
    override fun onDestroy() {
        stateKeeper.clearController()
        super.onDestroy()
    }

    @SuppressLint("InflateParams")
    override fun initActivity(activityState: AT?) {
        super.initActivity(activityState)
        // The custom theme is set before setContentView so the layout is inflated with it.
        if (settings.hasCustomTheme()) {
            setTheme(DCApplication.instance.getThemeResId())
        }
        setContentView(R.layout.activity_navigation)
        drawerLayout = findViewById<View?>(R.id.drawer_layout) as DrawerLayout?
        pendingStart = false
        if (activityState != null) {
            navStack = activityState.navigationStack
            bottomShown = activityState.refreshing
            rightMenuPending = activityState.loaded
            firstLaunch = false
            titleText = activityState.savedTitle
            subtitleText = activityState.savedSubtitle
            resultCodes = activityState.attributes
            configChanging = activityState.dirty
        } else {
            // Fresh launch: new map, titles from the directory, empty stack, and pendingStart so
            // onStart opens home.
            resultCodes = HashMap()
            loadTitles()
            navStack = FragmentStack()
            firstLaunch = true
            pendingStart = true
        }
        initFirstLaunch(firstLaunch)
        if (firstLaunch) {
            val extras = launchExtras
            // A "sync-reload" launch marks sync and update as not done and commits the settings.
            if (extras != null && extras.getBoolean("sync-reload")) {
                settings.setSyncDone(appContext, false)
                settings.setUpdateDone(appContext, false)
                settings.commit()
            }
        }
        // Runs after navStack is set, because the handlers push back targets onto it.
        handleIntentExtras()
        // A picker was open before recreation, so its container is added back before fragments are
        // restored into it.
        if (bottomShown) {
            ensureBottomFrame()
        }
        setupToolbar()
        drawerLayout?.addDrawerListener(DrawerStateListener())
        stateKeeper.setController(this)
    }

    private fun ensureBottomFrame() {
        if (findViewById<View?>(R.id.bottom_frame) == null) {
            addBottomFrame()
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun currentState(): AT {
        val state = getSavedState() as ScreenState?
        if (state != null) {
            state.actionBarTitle = getSupportActionBar()?.getTitle().toString()
        }
        state?.loaded = rightMenuPending
        state?.refreshing = bottomShown
        state?.navigationStack = navStack
        state?.attributes = resultCodes
        state?.dirty = this.isChangingConfigurations()
        return state as AT
    }

    /**
     * Each registered listener's packed state is stored under its own name, the same names
     * onPostResume and checkPermission match on.
     */
    override fun saveState() {
        // saving onscreen objects
        super.saveState()

        // saving state listeners
        if (activeMenu != null) {
            stateKeeper.putFragmentState(activeMenu!!.packState(), activeMenu!!.getName())
        }
        if (menuProvider != null) {
            stateKeeper.putFragmentState(menuProvider!!.packState(), menuProvider!!.getName())
        }
        if (bottomBox != null) {
            stateKeeper.putFragmentState(bottomBox!!.packState(), bottomBox!!.getName())
        }
        if (navMenu != null) {
            stateKeeper.putFragmentState(navMenu!!.packState(), navMenu!!.name)
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // reload saved tasks
        if (activeMenu != null) {
            stateKeeper.dockReceiver(activeMenu!!.getName())
            // The screen in front hears that the activity is back (the home page refreshes its
            // data once the refresh interval has passed).
            activeMenu!!.onActivityResumed()
        }
        if (navMenu != null) {
            stateKeeper.dockReceiver(navMenu!!.name)
        }
    }

    /**
     * dy is the new frame height; width fills the parent and the frame stays aligned to the
     * bottom, so 0 collapses it.
     */
    override fun setPosition(dy: Int) {
        val layoutParams = RelativeLayout.LayoutParams(-1, dy)
        layoutParams.addRule(12)
        bottomFrameView?.setLayoutParams(layoutParams)
    }

    override fun setRefreshing(refreshing: Boolean) {
        // 0 is LOCK_MODE_UNLOCKED and 1 is LOCK_MODE_LOCKED_CLOSED, so the drawer can be opened
        // only while refreshing is true.
        drawerLayout?.setDrawerLockMode(if (refreshing) 0 else 1)
    }

    /**
     * Records a value for later lookup. Example: showError("a", 2) makes indexOfItem("a") return
     * 2, while an unknown id returns -1. Null ids are ignored.
     */
    override fun showError(id: String?, state: Int) {
        if (id == null) return
        if (resultCodes != null) resultCodes!![id] = state
    }

    override fun setHeader(state: FilterListener?) {
        if (menuProvider === state) menuProvider = null
    }

    /**
     * Gives the result to the first holder whose name matches its receiver, checked in order: nav
     * menu, front screen, filter menu, then this activity. Returns false when none match; a null
     * result counts as handled.
     */
    override fun checkPermission(taskResult: TaskResult?): Boolean {
        if (taskResult == null) return true
        if (navMenu?.name == taskResult.getReceiver()) {
            navMenu?.onTaskCompleted(taskResult)
            return true
        }
        if (activeMenu?.getName() == taskResult.getReceiver()) {
            activeMenu?.onTaskCompleted(taskResult)
            return true
        }
        if (menuProvider?.getName() == taskResult.getReceiver()) {
            menuProvider?.onTaskCompleted(taskResult)
            return true
        }
        if (this.getName() == taskResult.getReceiver()) {
            onTaskCompleted(taskResult)
            return true
        }
        return false
    }

    override fun onDialogDismissed(dlg: DialogFragment?, isOkClick: Boolean) {
    }

    override fun showMessage(title: String?, msg: String?) {
        val d = MessageDialog.newInstance(title, msg)
        this.showDialog(d)
    }

    override fun setLoading(loading: Boolean) {
        this.setProgressVisible(loading)
    }

    override fun indexOfItem(name: String?): Int {
        return if ((resultCodes != null && resultCodes!!.containsKey(name))) resultCodes!![name]!! else -1
    }

    /**
     * True only while the right drawer is open and isDrawerUnlockedOrClosed holds.
     */
    override fun isEnabled(): Boolean {
            val layout = drawerLayout
            return layout != null && layout.isDrawerOpen(Gravity.RIGHT) && layout.isDrawerUnlockedOrClosed()
        }

    abstract fun onTaskCompleted(taskResult: TaskResult)

    /**
     * For back, each step is checked in turn. Disabled input swallows the key, and an open drawer
     * is closed. Then the picker, or else the screen, may consume it. Then the previous screen is
     * popped from navStack, or the activity finishes.
     */
    public override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!this.isInputEnabled()) return true

            if (drawerLayout != null && drawerLayout!!.isDrawerUnlockedOrClosed()
                && drawerLayout != null && drawerLayout!!.isDrawerOpen(Gravity.RIGHT)
            ) {
                drawerLayout?.closeDrawer(Gravity.RIGHT)
                return true
            } else {
                // If the picker declines the key, the front screen is not asked; control drops to
                // the stack pop below.
                if (bottomBox != null) {
                    if (bottomBox!!.onKeyDown(keyCode, event)) {
                        Log.v("TEST", "mBottomBox return true")
                        return true
                    }
                } else {
                    if (drawerLayout != null && drawerLayout!!.isDrawerOpen(Gravity.RIGHT)) {
                        drawerLayout?.closeDrawer(Gravity.RIGHT)
                        Log.v("TEST", "toggle() return true")
                        return true
                    }
                    if (activeMenu != null && activeMenu!!.onKeyDown(keyCode, event)) return true
                }

                // With a screen showing and an empty stack, there is nothing to go back to, so the
                // activity finishes. Otherwise the popped screen is shown without animation; an
                // empty pop still consumes the key.
                if (activeMenu != null || rightMenuPending) {
                    // if we were on a right menu at first screen then force exit
                    if (activeMenu != null && (navStack != null && navStack!!.size() == 0)) {
                        finish()
                        return true
                    }
                    activeMenu?.onReplace()
                    val ls = navStack?.pop()
                    if (ls != null) ListAdapters.replaceFragmentAnimated(
                        ls.getSelfFragment(),
                        supportFragmentManager,
                        null,
                        false,
                        false
                    )
                    return true
                }

                finish()
                return true
            }
        }
        // Keys other than back go to the front screen before the superclass.
        if (activeMenu != null && activeMenu!!.onKeyDown(keyCode, event)) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // While the right drawer is open, back key-up returns false without reaching the
        // superclass.
        return if (keyCode == KeyEvent.KEYCODE_BACK && (drawerLayout != null && drawerLayout!!.isDrawerOpen(
                Gravity.RIGHT
            ))
        ) {
            false
        } else super.onKeyUp(keyCode, event)
    }

    override fun onRightMenuResult(resultCode: Int, values: List<String>?) {
        activeMenu?.onRightMenuResult(resultCode, values)
    }

    override fun onPermissionStateChanged(permission: String, approved: Boolean) {
        super.onPermissionStateChanged(permission, approved)
        // Pass permission result to ACTIVE Fragment
        if (activeMenu != null) activeMenu!!.onPermissionResult(permission, approved)
    }

    /**
     * Forwards drawer open and close to the front screen; registered in initActivity.
     */
    inner class DrawerStateListener : DrawerLayout.SimpleDrawerListener() {
        override fun onDrawerClosed(drawerView: View) {
            super.onDrawerClosed(drawerView)
            // Close events are not passed on while input is disabled.
            if (!this@BaseNavActivity.isInputEnabled()) {
                return
            }
            if (activeMenu != null) activeMenu!!.onPanelClosed()
        }

        override fun onDrawerOpened(drawerView: View) {
            super.onDrawerOpened(drawerView)
            AppUtils.hideKeyboard(this@BaseNavActivity)
            if (activeMenu != null) activeMenu!!.onPanelOpened()
            // Rebuilds the options menu after opening, so the screen's items can reflect the open
            // panel.
            invalidateOptionsMenu()
        }
    }
}
