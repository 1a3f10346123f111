/*
 * Turns a view-type string, or a home-screen tile, into a screen shown through the ItemScreen's
 * replaceFragment. navigate is the public entry and calls navigateTarget without a tile.
 * navigateTarget first tries to read the view type, or else the tile's url, as an http URI. If
 * that works, the page opens in the in-app WebFragment or a custom tab, as the tile's browser type
 * says. Otherwise the lowercased name picks a fragment, which gets the group id and the params as
 * a Bundle; an unknown name is looked up among the home page's tiles and routed again with that
 * tile.
 */
package app.core

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import app.alerts.HomePageFragment
import app.alerts.fragmentTag
import browser.getCustomTabsBuilder
import app.callbacks.ItemScreen
import app.checkin.ActivityFeedFragment
import app.checkin.CalendarListingFragment
import app.checkin.QrCodeMembershipFragment
import app.checkin.SelfCheckInAdminFragment
import app.checkin.SelfCheckinListFragment
import app.permission.core.PreferencesManager
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group
import com.seltetor.cheetahdirectoryandroidlib.fragment.BaseListFragment
import com.seltetor.cheetahdirectoryandroidlib.fragment.FavoritesFragment
import com.seltetor.cheetahdirectoryandroidlib.fragment.GroupListingFragment
import com.seltetor.cheetahdirectoryandroidlib.fragment.ProfileEditFragment
import com.seltetor.cheetahdirectoryandroidlib.fragment.ProfileFragment
import com.seltetor.cheetahdirectoryandroidlib.fragment.WebFragment
import com.seltetor.cheetahdirectoryandroidlib.realmdata.BrowserType
import com.seltetor.cheetahdirectoryandroidlib.realmdata.TileDataRM
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.HomePageViewModel
import java.util.Locale

/**
 * Holds only companion functions, so callers use TileNavigator.navigate without an instance.
 */
class TileNavigator {
    companion object {

        /**
         * Copies each entry into a new Bundle as a string extra; a null map gives an empty Bundle.
         */
        fun toBundle(map: Map<String, String>?): Bundle {
            val target = Bundle()
            map?.keys?.forEach {
                target.putString(it, map[it])
            }
            return target
        }

        private fun navigateTarget(
            groupId: Long,
            viewType: String?,
            item: ItemScreen,
            params: Map<String, String>?, tileDataRM: TileDataRM?
        ) {
            // Read only by the "badge" case.
            val pref = PreferencesManager()

            val context: Context = item.getActivity()
            // May be null; only the "contacts" case reads it, and it falls back to a string
            // resource when the group is missing.
            val group: Group? = AppDatabase.shared().groupModel().getGroup(groupId)
            // The view type wins over the tile's url. When both are absent the resulting text does
            // not start with "http", so no URI is produced and the name-based branch runs.
            val uri = parseHttpUri(viewType ?: tileDataRM?.url.toString())
            // apply returns the URI itself, so the run block below runs only when parsing gave
            // null.
            uri?.apply {
                when {
                    else -> {

                        // A null tile has a null browser type and lands in the last branch. The !!
                        // in the first two branches cannot throw, because a non-null browser type
                        // requires a non-null tile.
                        when (tileDataRM?.browserType) {
                            BrowserType.INTERNAL -> {
                                // The URL string is both the page to load and the fragment tag.
                                item.replaceFragment(
                                    WebFragment.newInstance(
                                        tileDataRM!!.title,
                                        uri.toString()
                                    ), uri.toString()
                                )
                            }

                            BrowserType.EXTERNAL -> {
                                // The builder comes from the browser helper; launching uses the
                                // activity from the ItemScreen as context.
                                val c: CustomTabsIntent = getCustomTabsBuilder().build()
                                try {

                                    // A failed launch opens the URL in the in-app web view
                                    // instead.
                                    c.launchUrl(context, uri)
                                } catch (ea: Exception) {
                                    item.replaceFragment(
                                        WebFragment.newInstance(
                                            tileDataRM!!.title,
                                            uri.toString()
                                        ), uri.toString()
                                    )
                                }
                            }

                            else -> {
                                item.replaceFragment(
                                    WebFragment.newInstance(
                                        tileDataRM?.title ?: viewType ?: "",
                                        uri.toString()
                                    ), uri.toString()
                                )
                            }
                        }
                    }
                }
            } ?: run {

                (viewType?.lowercase(Locale.ROOT) ?: tileDataRM?.view?.lowercase(Locale.ROOT))?.apply {
                    // When both the view type and the tile's view are null, this block is skipped
                    // and nothing is shown; an empty name also leaves without navigating.
                    if (isEmpty()) return

                    // Built once; only the favorites, activity, calendar, contacts, self-checkin
                    // and checkin-admin screens receive it.
                    val bundle = toBundle(params)

                    // Matching is case-insensitive because of the Locale.ROOT lowercasing, and
                    // several screens accept two spellings. For example, "Edit_Profile" becomes
                    // "edit_profile" and opens ProfileEditFragment.
                    when (this) {
                        "favorites" -> {

                            FavoritesFragment.newGroupInstance(
                                context.getString(R.string.contact_listing_activity_fav),
                                groupId,
                                context.getString(R.string.contact_listing_title),
                                bundle
                            ).run {
                                item.replaceFragment(this, this.fragmentTag())
                            }
                        }

                         "activity" -> {

                            ActivityFeedFragment.newGroupFeedWithParams(context.getString(R.string.feed_title),
                                null,
                                groupId,
                                bundle).run {
                                item.replaceFragment(this, this.fragmentTag())
                            }
                        }

                        "groups" -> {

                            GroupListingFragment.newInstance(context.getString(R.string.group_listing_title)).run {
                                item.replaceFragment(this, this.fragmentTag())
                            }
                        }

                          "access_website" -> {

                            // Asks for the group's applications of type "shtml" whose name is one
                            // of the listed aliases.
                            val apps = AppDatabase.shared().applicationModel().getApplicationsByGroupIdAndTypesAndNames(
                                groupId, listOf("shtml"), listOf("Access Website", "Website", "Access", "website", "site")
                            )

                            apps?.apply {
                                // A null or empty result shows nothing and does not fall back to
                                // the home page; otherwise the first entry is passed as the page
                                // to open.
                                if (isNotEmpty()) {

                                    WebFragment.newInstance(
                                        "Access Website",
                                        get(0)
                                    ).run {

                                        item.replaceFragment(this, this.fragmentTag())
                                    }
                                }
                            }
                        }

                         "calendar" -> {

                            CalendarListingFragment.newInstanceWithParams(context.getString(R.string.calendar_listing_title),
                                null, groupId, bundle).run {
                                item.replaceFragment(this, this.fragmentTag())
                            }
                        }

                         "contacts" -> {

                            // The group's name serves as both text arguments.
                            BaseListFragment.createWithParams(
                                groupId, group?.name?: context.getString(R.string.contact_listing_title),
                                group?.name?: context.getString(R.string.contact_listing_title),
                                bundle
                            ).run {
                                item.replaceFragment(this, this.fragmentTag())
                            }
                        }

                        "user", "profile" -> ProfileFragment().run { item.replaceFragment(this, this.fragmentTag()) }

                        "profile_edit", "edit_profile" ->
                        {

                            ProfileEditFragment.newInstance(context.getString(R.string.contact_myprofile_title)).run {
                                item.replaceFragment(this, this.fragmentTag())
                            }
                        }

                         "self-checkin", "checkin" -> {

                            SelfCheckinListFragment.newInstance(context.getString(R.string.checkin_title),
                                groupId, bundle).run {
                                item.replaceFragment(this, this.fragmentTag())
                            }
                        }
                         "checkin_admin", "admin_checkin" -> {

                            SelfCheckInAdminFragment.newInstance(context.getString(R.string.checkin_in_admin_title),
                                groupId, bundle).run { item.replaceFragment(this, this.fragmentTag()) }
                        }

                          "badge" -> {

                            // Passes the user's external id for this group, read from preferences
                            // with the group id as a string key.
                            QrCodeMembershipFragment.newInstance(
                                groupId,
                                pref.getExtUserIdInGroup(groupId.toString())
                            ).run { item.replaceFragment(this, this.fragmentTag()) }
                        }

                        else -> {

                            // A tile was already supplied, so an unknown view ends here with
                            // nothing shown. This also bounds the recursion below: the second call
                            // always carries a tile, so it cannot look tiles up again.
                            if (tileDataRM != null) return@apply // already tried local / realm

                            // look the view type up among the local tiles

                            val tileList = HomePageViewModel(DCApplication.instance).tdList

                            // The first tile whose title or view equals the view type, ignoring
                            // case, wins. For example, "News" matches a tile titled "news", and
                            // the call below routes by that tile's url or view.
                            tileList?.firstOrNull {
                                it.title.lowercase(Locale.ROOT) == viewType?.lowercase(Locale.ROOT) ||
                                        it.view?.lowercase(Locale.ROOT) == viewType?.lowercase(
                                    Locale.ROOT
                                )
                            }?.run {
                                // Returning here keeps the home page fallback from also being
                                // shown.
                                return navigateTarget(groupId, null, item, params, this)
                            }


                            // no mapping to fragment, then navigate to home page

                            HomePageFragment.newInstance().run { item.replaceFragment(this, this.fragmentTag()) }
                        }
                    }
                }
            }
        }


        /** Parse a string as a valid Http URI */
        fun parseHttpUri(uriString: String?): Uri? {
            // A null string gives null.
            uriString ?: return null
            // Only strings that begin with "http", which includes "https", are parsed; anything
            // else, such as a bare view name, yields null. Any exception from Uri.parse is turned
            // into null.
            return if (uriString.startsWith("http")) {
                try {
                    Uri.parse(uriString)
                } catch (_: Exception) {
                    null
                }
            } else {
                null
            }
        }

        /**
         * Public entry point: routes by view type alone, with no tile data.
         */
        fun navigate(groupId: Long, viewType: String?, mController: ItemScreen, params: Map<String, String>?){
            navigateTarget(groupId,viewType,mController,params, null)
        }
    }

}
