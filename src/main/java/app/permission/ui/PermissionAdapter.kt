/*
 * Builds the rows of a permission list, each showing the permission's system label and
 * description, then exactly one of three states. The state is worked out at bind time from the
 * live grant check and the result stored in PreferencesManager, so a rebind after a request shows
 * the new state. Continue taps go to the listener from setListener.
 */
package app.permission.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.permission.core.PreferencesManager
import com.seltetor.cheetahdirectoryandroidlib.R
import java.util.Locale

/**
 * One row per permission of the dialog: its name and what it is for, then its state. A granted
 * permission says so; one the user refused (its stored result went below 0) offers the app's
 * system settings; any other offers Continue, which hands it to the listener to be requested.
 */
class PermissionAdapter(private val permissions: List<String>, private val activity: Activity) :
    RecyclerView.Adapter<PermissionViewHolder>() {

    /**
     * Receives the permission of a tapped Continue row, which is neither granted nor stored as
     * refused.
     */
    interface PermissionListener {
        fun onPermissionDenied(permission: String)
    }

    private var listener: PermissionListener? = null
    private val preferences = PreferencesManager()

    fun setListener(listener: PermissionListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int = permissions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PermissionViewHolder =
        PermissionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_permission, parent, false))

    override fun onBindViewHolder(holder: PermissionViewHolder, position: Int) {
        val permission = permissions[position]
        holder.topSeparator.visibility = if (position == 0) View.GONE else View.VISIBLE
        holder.title.text = label(permission)
        holder.description.text = description(permission)

        val granted = PermissionDialogFragment.isPermissionGranted(activity, permission)
        // Refused needs both no live grant and a stored result below 0. For example, a stored -1
        // for a permission later granted in system settings shows as granted.
        val refused = !granted && preferences.getPermissionResult(permission) < 0
        holder.grantedText.visibility = if (granted) View.VISIBLE else View.GONE
        holder.deniedText.visibility = if (refused) View.VISIBLE else View.GONE
        holder.deniedButton.visibility = if (refused) View.VISIBLE else View.GONE
        // The three states never show together: granted shows only its text, refused shows its
        // text and the settings button, and any other state shows only Continue.
        holder.continueButton.visibility = if (!granted && !refused) View.VISIBLE else View.GONE

        // Click listeners are set again on every bind because holders are reused. With no listener
        // set, the tap does nothing.
        holder.continueButton.setOnClickListener { listener?.onPermissionDenied(permission) }
        holder.deniedButton.setOnClickListener {
            // Opens this app's details page in system settings, where the user can grant the
            // permission by hand.
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
            )
        }
    }

    /** The system's label of the permission, else its constant made readable ("Access fine location"). */
    private fun label(permission: String): String {
        val info = try {
            activity.packageManager.getPermissionInfo(permission, 0).loadLabel(activity.packageManager)?.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        // An empty label, or one that only repeats the constant, counts as none, as does an
        // unknown permission.
        if (!info.isNullOrEmpty() && info != permission) return info
        return permission.substringAfterLast('.').replace('_', ' ').lowercase(Locale.ROOT)
            .replaceFirstChar { it.titlecase(Locale.ROOT) }
    }

    private fun description(permission: String): String {
        val info = try {
            activity.packageManager.getPermissionInfo(permission, 0).loadDescription(activity.packageManager)?.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        return info ?: ""
    }
}
