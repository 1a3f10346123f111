package com.seltetor.cheetahdirectoryandroidlib.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.seltetor.cheetahdirectoryandroidlib.R
import app.fragment.BaseCheetahDialogFragment
import state.FragmentType

/**
 * Screen that shows a users favorites.
 */
class FavoritesFragment : BaseListFragment() {

    /**
     * Title for screen.
     */
    override fun getScreenTitle(): String = "Favorites"

    /**
     * {@inheritDoc}
     *
     * Overridden to show that this fragment contains only favorites.
     */
    override fun getSubtitle(): String {
        return getString(R.string.contact_listing_activity_fav)
    }


    override fun usesRightMenu(): Boolean {
        // no right menu on the favorites screen
        return false
    }

    /**
     * {@inheritDoc}
     *
     * Filer is enabled for this fragment.
     */
    override fun isFilterEnabled(): Boolean {
        return true
    }

    /**
     * {@inheritDoc}
     */
    override fun setFilterEnabled(isShowFavsOnly: Boolean) {
        super.setFilterEnabled(isShowFavsOnly)
    }

    /**
     * {@inheritDoc}
     *
     * Overridden to make the toolbar 55 shorter than the default.
     */
    override fun getToolbarHeight(): Int {
        // Subtracts 55 from the base height. For example, a base of 200 gives 145.
        return super.getToolbarHeight() - 55
    }

    /**
     * {@inheritDoc}
     *
     * Overridden to show a slightly different message when the list is empty
     */
    override fun onSyncCompletedUIThread(intent: Intent?) {
        super.onSyncCompletedUIThread(intent)

        // This runs after the super call so that the favorites-specific empty message replaces the
        // one the base class set. requireView throws if the view is not created yet.
        val emptyView = requireView().findViewById<View>(R.id.empty_info) as TextView
        emptyView.setText(R.string.contact_listing_activity_no_fav)
    }


    /**
     * {@inheritDoc}
     *
     * Overridden to return a [FavoritesFragment]
     */
    override fun getNewSearchedInstance(oldArgs: Bundle, searchArgs: Bundle): Fragment {
        // A missing "title" entry gives a null title, which is passed on as is.
        val title: String? = oldArgs.getString("title")
        return newSearchInstance(title, oldArgs, searchArgs)
    }

    /**
     * {@inheritDoc}
     * Overridden to return [FragmentType.Favorites]
     */
    override fun getFragmentType(): FragmentType = FragmentType.Favorites

    /**
     * Generates instances of [FavoritesFragment].
     */
    companion object {
        /**
         * Generates a new instance of fragment
         *
         * @param title  of the screen
         */
        fun newInstance(title: String?): FavoritesFragment {
            val favsFrag = FavoritesFragment()
            val args = BaseCheetahDialogFragment.createArgs(title)
            args.putBoolean("show_groups", true)
            favsFrag.arguments = args

            return favsFrag
        }

        /**
         * Generates an instance from search.
         */
        fun newSearchInstance(
            title: String?,
            oldArgs: Bundle,
            searchArgs: Bundle?
        ): FavoritesFragment {
            val favsFrag = FavoritesFragment()
            val args = BaseCheetahDialogFragment.createArgs(title)
            args.putBoolean("show_groups", true)
            // The search arguments are stored under "app_data" and may be null.
            args.putBundle("app_data", searchArgs)
            args.putLong("groupId", oldArgs.getLong("groupId", -1))
            args.putString(
                "group_name",
                oldArgs.getString("group_name")
            )
            favsFrag.arguments = args

            return favsFrag
        }

        /**
         * Generates an instance of a group with a given id.
         */
        fun newGroupInstance(
            title: String?,
            groupId: Long?,
            groupName: String?,
            params: Bundle? = null
        ): FavoritesFragment {
            val favsFrag = FavoritesFragment()
            val args = BaseCheetahDialogFragment.createArgs(title)
            // A null groupId throws NullPointerException here, so callers must pass a value even
            // though the type allows null.
            args.putLong("groupId", groupId!!)
            args.putString("group_name", groupName)
            // With the default, "params" is stored as null.
            args.putBundle("params", params)
            favsFrag.arguments = args

            return favsFrag
        }
    }
}
