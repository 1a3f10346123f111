/*
 * Backs the home screen with the chosen group's tiles, greeting, background image and slider
 * alerts, all read from the default Realm, plus fixed colors for the screen. Construction runs
 * init() to load groups and user data and pick the tile list, then registers a permanent observer
 * on the chosen group id. Each change to that id saves the choice, re-queries the alerts and
 * reruns init(). refreshGroupAndUserData runs a HomePageRefreshTask off the main thread and then
 * reruns init() on the main thread. onCleared removes the observer, disposes pending work and
 * closes the Realm.
 */
package com.seltetor.cheetahdirectoryandroidlib.viewmodels

import android.app.Application
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import base.BaseViewModel
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData
import com.seltetor.cheetahdirectoryandroidlib.realmdata.AlertRM
import com.seltetor.cheetahdirectoryandroidlib.realmdata.GroupDataRM
import com.seltetor.cheetahdirectoryandroidlib.realmdata.TileDataRM
import com.seltetor.cheetahdirectoryandroidlib.realmdata.UserDataRM
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import app.permission.core.PreferencesManager
import app.core.CrashReporter
import app.task.HomePageRefreshTask
import app.types.ApplicationType

class HomePageViewModel(application: Application) : BaseViewModel(application) {
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd hh:mm:ss", Locale.US)
    var tdList: RealmList<TileDataRM>? = null
    /**
     * Opened on first use, which is the first init() call during construction. All queries here
     * share this one instance, so the RealmResults in tdList and sliderAlerts stop being usable
     * once onCleared closes it.
     */
    private val realm: Realm by lazy { Realm.getDefaultInstance() }
    private val pman: PreferencesManager by lazy { PreferencesManager() }
    var dcApplication: DCApplication = application as DCApplication
    private val disposables = CompositeDisposable()
    var isRefreshing = MutableLiveData(false)
    var title: String = dcApplication.getAppTitle()
    var greeting = ""
    var imageURL: String? = null
    var placeHolderImage: Drawable? = AppCompatResources.getDrawable(dcApplication, R.drawable.my_profile_bg)
    val tilesClicked: MutableSet<Int> = HashSet()

    var alertTextColor = Color.WHITE
    var topBarbackgroundColor = dcApplication.getThemeColor()
    var pressedBgColor = topBarbackgroundColor
    var pressedIconColor = Color.WHITE
    var pressedTitleColor = Color.WHITE
    var iconColor = Color.parseColor("#337ab7")
    var bgColor = Color.WHITE
    var titleColor = Color.parseColor("#333333")

    /**
     * Starts from the persisted UI group choice, which may be null when no group has been chosen
     * yet.
     */
    private var _chosenGroupId: MutableLiveData<Long?> =
        MutableLiveData<Long?>(UserAccountData.instance().chosenUIGroup)
    val chosenGroupId: LiveData<Long?> = _chosenGroupId

    // Cached RM lists for current groups/userdata
    private var userGroups: List<GroupDataRM> = emptyList<GroupDataRM>()
    private var userData: List<UserDataRM> = emptyList<UserDataRM>()

    // Slider alerts
    private val _sliderAlerts: MutableLiveData<RealmResults<AlertRM>> by lazy {
        MutableLiveData(retrieveSliderAlerts())
    }
    val sliderAlerts: LiveData<RealmResults<AlertRM>> = _sliderAlerts

    /**
     * Non-null ids are written back to UserAccountData, so the choice survives this ViewModel.
     * Alerts are re-queried before init() rebuilds the tiles for the new group.
     */
    private val chosenGroupIdObserver = Observer<Long?> { chosenGroupId: Long? ->
        chosenGroupId?.let { UserAccountData.updateUserDataWithUIChosenGroup(it) }
        refreshSliderAlerts()
        init()
    }

    init {
        init()
        // observeForever has no lifecycle owner, so onCleared must remove it. The LiveData already
        // holds a value, so the observer fires at once and repeats init() and the alert query
        // right after construction.
        _chosenGroupId.observeForever(chosenGroupIdObserver)
    }

    private fun getChosenUserData(): UserDataRM? {
        // With no chosen group there is nothing to match, so the result is null rather than some
        // user's data.
        val currentChosenGroupId = _chosenGroupId.value ?: return null
        return userData.firstOrNull { it.groupId == currentChosenGroupId }
    }

    private fun refreshSliderAlerts() {
        // Listeners on the old async results are dropped before those results are replaced, so
        // they stop firing for a query that is no longer shown.
        _sliderAlerts.value?.removeAllChangeListeners()
        _sliderAlerts.value = retrieveSliderAlerts()
    }

    /**
     * The results are async, so they arrive empty and fill in later. Only slider alerts whose
     * endDate is still in the future are included, capped at 10. With no chosen group, alerts from
     * every group qualify.
     */
    private fun retrieveSliderAlerts(): RealmResults<AlertRM> {
        val now = Date()
        val currentChosenGroupId = chosenGroupId.value

        if (currentChosenGroupId != null) {
            return realm.where(AlertRM::class.java)
                .equalTo("alertTypeStr", "slider")
                .equalTo("groupId", currentChosenGroupId)
                .greaterThan("endDate", now)
                .limit(10L)
                .sort("startDate")
                .findAllAsync()
        }

        return realm.where(AlertRM::class.java)
            .equalTo("alertTypeStr", "slider")
            .greaterThan("endDate", now)
            .limit(10L)
            .sort("startDate")
            .findAllAsync()
    }


    // Chosen group derived directly from userGroups
    val chosenGroup: GroupDataRM? get() {
        // Looks the id up only in the cached userGroups list, so a group missing from Realm yields
        // null even when an id is set.
        val id = _chosenGroupId.value ?: return null
        return userGroups.firstOrNull { it.groupId == id }
    }

    // Name of the chosen group, falling back to the group stored in the database
    val subtitle get() = chosenGroup?.name ?: chosenGroupId.value?.let { AppDatabase.shared().groupModel().getGroup(it)?.name }

    val welcomeText: String
        get() {
            // A non-empty group greeting wins. Otherwise a profile with first name X gives
            // "Welcome X", and a missing profile or name gives plain "Welcome".
            if (greeting.isNotEmpty()) {
                return greeting
            }
            val profile = pman.getProfile()
            val firstName = profile?.contact?.firstName
            return if (firstName != null) "Welcome $firstName" else "Welcome"
        }

    fun init() {
        // Load RM data for current groups/user data
        userGroups = realm.where(GroupDataRM::class.java).sort("groupId").findAll()
        userData = realm.where(UserDataRM::class.java).sort("groupId").findAll()

        val userAccountData = UserAccountData.instance()
        // Unlike chosenGroup, this falls back to the enabled top-level group from the database
        // when no UI group is stored. The fallback tiles below can therefore exist even while
        // chosenGroup is null.
        val chosenGroupIdValue: Long? = userAccountData.chosenUIGroup ?: AppDatabase.shared().groupModel().getEnabledTopLevelGroupId()
        val isProspective = userAccountData.isProspective()
        // Prospective users get the group's SHTML application named "Home". Everyone else gets the
        // group's PROFILE_EDIT application. With no group id at all, there is no user page.
        val userPage: RApplication? = if (chosenGroupIdValue != null) {
            if (isProspective) {
                AppDatabase.shared().applicationModel()
                    .getApplicationsByGroupIdAndTypesAndNames(
                        chosenGroupIdValue,
                        listOf(ApplicationType.SHTML.typeName),
                        listOf("Home")
                    )
                    .firstOrNull()
            } else {
                AppDatabase.shared().applicationModel().getApplicationByGroupIdAndType(
                    chosenGroupIdValue,
                    ApplicationType.PROFILE_EDIT.typeName
                )
            }
        } else null

        // Fallback tile list
        val fallbackRM = if (userPage == null) {
            // Without a user page there is no fallback tile, so the home screen can end up with an
            // empty list.
            RealmList<TileDataRM>()
        } else if (isProspective) {
            // Prospective users fall back to a single "Intake" tile at position 0, tied to the
            // user page's group.
            RealmList<TileDataRM>(
                TileDataRM().apply {
                    groupId = userPage.groupId
                    position = 0
                    title = "Intake"
                    iconName = "door-open"
                    view = "home_intake"
                }
            )
        } else {
            // Other users fall back to a single "Profile" tile at position 1. It has no groupId
            // set.
            RealmList<TileDataRM>(
                TileDataRM().apply {
                    position = 1
                    title = "Profile"
                    iconName = "info"
                    view = "Profile"
                }
            )
        }

        // Copies the getter result into a local so it is evaluated once and smart-cast to non-null
        // below.
        val chosenGroup = chosenGroup
        if (chosenGroup != null) {
            greeting = chosenGroup.greeting
            imageURL = chosenGroup.bgHomeUrl
            val userData = getChosenUserData()
            // Without per-user data for this group, the group's own tiles are used. Only top-level
            // tiles are kept, ordered by position, and an empty tile list drops to the fallback.
            if (userData == null) {
                tdList = if (chosenGroup.tileItems.size > 0) {
                    val rm = RealmList<TileDataRM>()
                    rm.addAll(
                        chosenGroup.tileItems.where()
                                             .equalTo("isTopLevel", true)
                                             .sort("position")
                                             .findAll()
                    )
                    rm
                } else {
                    fallbackRM
                }
            } else {
                // Per-user homeItems take precedence over the group's tiles, with the same
                // top-level filter and position order.
                val rm = RealmList<TileDataRM>()
                tdList = if (userData.homeItems.size > 0) {
                    rm.addAll(
                        userData.homeItems.where()
                                .equalTo("isTopLevel", true)
                                .sort("position")
                                .findAll()
                    )
                    rm
                } else {
                    fallbackRM
                }
            }
        } else {
            // Clears values left over from a previously chosen group so the screen does not keep
            // its greeting or image.
            greeting = ""
            imageURL = null
            tdList = fallbackRM
        }
    }

    override fun onCleared() {
        super.onCleared()
        // removeObserver expects the exact Observer instance that was registered.
        _chosenGroupId.removeObserver(chosenGroupIdObserver)
        // Disposing cancels an in-flight refresh, so its completion callback cannot run init()
        // against the Realm closed just below.
        disposables.dispose()
        disposables.clear()
        realm.close()
    }

    fun refreshGroupAndUserData() {
        // Starts only when the flag is exactly false, so a refresh already running blocks a second
        // one.
        if (isRefreshing.value != false) return
        isRefreshing.value = true
        // The refresh task runs on the io scheduler. Results are delivered on the main thread,
        // where LiveData setValue is allowed and where init() queries the Realm.
        val homePageRefreshTask = Observable.fromCallable(Callable<Boolean> {
            Log.d("Thread_Debug", "Refreshing Group And User data in viewModelthread: " + Thread.currentThread().name)
            HomePageRefreshTask("").execute()
            true
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        disposables.add(homePageRefreshTask.subscribe({
            Log.d("Thread_Debug", "Finished refreshing Group And User data in viewModelthread: " + Thread.currentThread().name)
        }, {
            Log.d("Thread_Debug", "Callable error: $it")
            Logger.d("" + it)
            CrashReporter.recordThrowable(it)
            // On failure the flag is cleared but init() is not rerun, so the screen keeps its
            // previous data.
            isRefreshing.setValue(false)
        }) {
            // Completion reloads tiles and group fields from the refreshed Realm data before
            // clearing the flag, so observers of isRefreshing see fresh data when it turns false.
            init()
            isRefreshing.value = false
        })
    }

    fun setChosenGroupId(id: Long) {
        // Setting the value triggers chosenGroupIdObserver, which persists the id, re-queries the
        // alerts and reruns init(). As with setValue, this must be called on the main thread.
        _chosenGroupId.value = id
    }
}
