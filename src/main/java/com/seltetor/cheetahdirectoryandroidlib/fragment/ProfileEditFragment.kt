/*
 * Builds a web-based screen for editing the user's profile; only the companion factory does real
 * work, packing the arguments. It takes the user's chosen UI group, falling back to the enabled
 * top-level group from the shared database, then finds that group's profile-edit application.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment

import android.os.Bundle
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.RApplicationDao
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData
import app.fragment.BaseCheetahDialogFragment
import app.types.ApplicationType
import app.core.AppUtils

/**
 * Screen that allows a user to edit their profile.
 */
class ProfileEditFragment : WebFragment() {

    /**
     * Title for screen.
     */
    override fun getScreenTitle(): String = "Profile Edit"

    /**
     * Generates instances of [ProfileEditFragment]
     */
    companion object {
        /**
         * Generates a new instance of [ProfileEditFragment] for the profile edit application
         * of the chosen group.
         *
         * @param title of the screen
         */
        fun newInstance(title: String?): ProfileEditFragment {
            // A null title becomes an empty string, and the result is passed through
            // AppUtils.toSpanned and back to plain text before becoming the screen title.
            val args: Bundle =
                BaseCheetahDialogFragment.createArgs(AppUtils.toSpanned(title ?: "").toString())

            val userAccountData: UserAccountData = UserAccountData.instance()
            var subscriberGroupId = userAccountData.getChosenUIGroup()
            if (subscriberGroupId == null) {
                val appDatabase = AppDatabase.shared()
                // Fallback used only when the user has no chosen UI group.
                subscriberGroupId =
                    appDatabase.groupModel().getEnabledTopLevelGroupId()
            }

            val applicationModel: RApplicationDao =
                AppDatabase.shared().applicationModel()

            // The non-null assertion throws NullPointerException if neither source gave a group
            // id; a missing application yields null, which is still stored.
            val appModel: RApplication? = applicationModel.getApplicationByGroupIdAndType(
                subscriberGroupId!!,
                ApplicationType.PROFILE_EDIT.typeName
            )

            val editProfileFragment =
                ProfileEditFragment()
            args.putParcelable("appModel", appModel)
            args.putBoolean("webview_hide_navigation", true)

            editProfileFragment.arguments = args
            return editProfileFragment
        }
    }
}
