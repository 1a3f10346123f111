/*
 * Shows a dialog that lists permissions in a RecyclerView through PermissionAdapter. When a row
 * reports a denial, the fragment records the permission in PreferencesManager and asks the host
 * activity to request it. newInstance stores the "perms" list and the "showall" flag as arguments.
 * onCreateView binds the views, onViewCreated builds the adapter from those arguments, and
 * onResume stretches the window. Because adapter is a lateinit set in onViewCreated, refresh must
 * not be called before that. The companion's helpers read the app's requested permissions from
 * PackageManager and narrow them with case-insensitive substring rules.
 */
package app.permission.ui

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.permission.core.PreferencesManager
import com.seltetor.cheetahdirectoryandroidlib.BasePermissionsAwareActivity
import com.seltetor.cheetahdirectoryandroidlib.R
import util.DensityUtil
import java.util.Locale

class PermissionDialogFragment: DialogFragment(), PermissionAdapter.PermissionListener {
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: PermissionAdapter
    /**
     * Used only by onPermissionDenied, to record each permission passed on to the activity.
     */
    private val permissionFilter = PreferencesManager()
    lateinit var btnClose: ImageButton

    private fun closeDialog(view: View){
        // dismissAllowingStateLoss also works after the activity has saved its state, where
        // dismiss would throw.
        dismissAllowingStateLoss()
    }

    public fun refresh(os:Boolean){
        adapter.notifyDataSetChanged()
        // Re-binds every row. When os is true and the dialog was not opened with showall, the
        // dialog also closes itself.
        if(os && !(arguments?.getBoolean("showall") ?: false)){
            dismissAllowingStateLoss()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run here, before onCreateDialog builds the dialog, for the no-title
        // style and the R.style.MyDialog theme to apply.
        setStyle(STYLE_NO_TITLE, R.style.MyDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v= inflater.inflate(R.layout.fragment_permissions, container, false)
        recyclerView = v.findViewById<RecyclerView>(R.id.recyclerview)
        btnClose = v.findViewById(R.id.bt_dismiss)
        btnClose.setOnClickListener {   view ->
           closeDialog(view)
        }

        // Rows are laid out as a vertical list; the adapter is attached later, in onViewCreated.
        recyclerView.layoutManager = LinearLayoutManager(context)

        return v
    }

    override fun onResume() {
        super.onResume()
        // Window attributes exist only once the dialog has a window, so sizing runs on every
        // resume. The edited attributes are assigned back so the window applies them.
        val params = dialog?.window?.attributes
        if (params != null) {
            params.horizontalMargin = DensityUtil.dpToPx(15).toFloat()
            params.verticalMargin = DensityUtil.dpToPx(15).toFloat()
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog?.window?.attributes = params
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing "perms" argument yields an empty array, so the dialog then shows no rows.
        val perms: Array<String> = arguments?.getStringArray("perms")?.toList()?.toTypedArray() ?: arrayOf()
        val showAll:Boolean = arguments?.getBoolean("showall") ?: false
        adapter = PermissionAdapter(perms.toList(),requireActivity())
        adapter.setListener(this)
        // Without showall the close button is hidden, and refresh(true) is what closes the dialog.
        if(!showAll){
            btnClose.visibility = View.GONE
        }else{
            btnClose.visibility = View.VISIBLE
        }
        recyclerView.adapter = adapter

    }

    companion object {

        /**
         * Lists the app's requested permissions that pass the rules below. If getPackageInfo
         * throws, the exception is printed and the list is empty.
         */
        public fun getDeclaredPermissions(context: Context) : List<String>{
            val declaredPermissions: MutableList<String> = ArrayList()
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName,PackageManager.GET_PERMISSIONS)
                packageInfo.requestedPermissions?.forEach {
                    declaredPermissions.add(it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // filterNot drops entries whose branch yields true. Branches are tried in order and
            // the first matching substring decides. For example, ACCESS_COARSE_LOCATION hits
            // "coarse_location" and is dropped, ACCESS_FINE_LOCATION falls through to "location"
            // and is kept, and INTERNET reaches else and is dropped. The result therefore keeps
            // only the names matched by a false branch.
            val filteredPermissions = declaredPermissions.filterNot { s:String ->
                return@filterNot when(true){
                    s.lowercase(Locale.ROOT).contains("read_external") -> {
                        true
                    }
                    s.lowercase(Locale.ROOT).contains("write_external") -> {
                        true
                    }
                    s.lowercase(Locale.ROOT).contains("camera") -> {
                        true
                    }
                    s.lowercase(Locale.ROOT).contains("ad_id") -> {
                        true
                    }
                    s.lowercase(Locale.ROOT).contains("post_notifications") -> {
                        true
                    }
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && s.lowercase(Locale.ROOT).contains("bluetooth_scan")) -> {
                        true
                    }
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && s.lowercase(Locale.ROOT).contains("bluetooth_scan")) -> {
                        false
                    }
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && s.lowercase(Locale.ROOT).contains("foreground_service")) -> {
                        true
                    }
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && s.lowercase(Locale.ROOT).contains("foreground_service")) -> {
                        // On P and later, a foreground-service permission stays only while it is
                        // not yet granted.
                        isPermissionGranted(context,s)
                    }
                    s.lowercase(Locale.ROOT).contains("bind_get_install_referrer_service") -> {
                        true
                    }
                    s.lowercase(Locale.ROOT).contains("coarse_location") -> {
                        true
                    }
                    s.lowercase(Locale.ROOT).contains("location") -> {
                        false
                    }
                    s.lowercase(Locale.ROOT).contains("write_external") -> {
                        false
                    }
                    else -> {
                        true
                    }
                }
            }
            return filteredPermissions.toList()
        }

        /**
         * Starts from the requested permissions that are not granted and removes the listed ones.
         * Unlike getDeclaredPermissions, unmatched names reach else false and are kept; for
         * example, a foreground-service permission on P and later survives. If getPackageInfo
         * fails, the exception is printed and the result is empty.
         */
        public fun getUndecidedPermissions(context: Context, onlyUndecided: Boolean): List<String> {
            val preferencesManager: PreferencesManager = PreferencesManager()
            val permissionsList: MutableList<String> = ArrayList()
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName,PackageManager.GET_PERMISSIONS)
                packageInfo.requestedPermissions?.forEach {
                   if(isPermissionGranted(context, it)) {

                   } else {
                       permissionsList.add(it)
                   }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            var permissionsList2 = permissionsList.filterNot { s: String ->
                return@filterNot when (true) {
                    s.lowercase(Locale.ROOT).contains("read_external") -> {
                        true
                    }
                    s.lowercase(Locale.ROOT).contains("write_external") -> {
                        true
                    }
                    s.lowercase(Locale.ROOT).contains("camera") -> {
                        true
                    }
                    s.lowercase(Locale.ROOT).contains("ad_id") -> {
                        true
                    }
                    s.lowercase(Locale.ROOT).contains("post_notifications") -> {
                        true
                    }
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && s.lowercase(Locale.ROOT)
                        .contains("bluetooth_scan")) -> {
                        true
                    }
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && s.lowercase(Locale.ROOT)
                        .contains("bluetooth_scan")) -> {
                        false
                    }
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && s.lowercase(Locale.ROOT)
                        .contains("foreground_service")) -> {
                        true
                    }
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && s.lowercase(Locale.ROOT)
                        .contains("foreground_service")) -> {
                        false
                    }
                    s.lowercase(Locale.ROOT).contains("coarse_location") -> {
                        true
                    }
                    s.lowercase(Locale.ROOT).contains("bind_get_install_referrer_service") -> {
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
            // With onlyUndecided, only names whose stored result in PreferencesManager equals 0
            // remain.
            permissionsList2 = if(onlyUndecided) permissionsList2.filterNot { s: String ->
                return@filterNot preferencesManager.getPermissionResult(s) != 0
            } else permissionsList2
            return permissionsList2.toList()
        }

        public fun isPermissionGranted(context: Context, permission: String): Boolean {
            return (ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED)
        }

        /**
         * The keys "perms" and "showall" must match those read in onViewCreated and refresh.
         */
        fun newInstance(perms:List<String>, showAll:Boolean): PermissionDialogFragment {
            val args = Bundle()
            val fragment = PermissionDialogFragment()
            fragment.setArguments(args)
            args.putStringArray("perms",perms.toTypedArray())
            args.putBoolean("showall",showAll)
            return fragment
        }

    }

    override fun onPermissionDenied(permission: String) {
       // Acts only when the host activity is a BasePermissionsAwareActivity; otherwise the denial
       // is ignored and nothing is stored.
       val permissionsActivity = activity as? BasePermissionsAwareActivity<*, *>
       if(permissionsActivity!=null){
           // The permission is recorded in PreferencesManager before the activity is asked to
           // request it.
           permissionFilter.setPermissionGranted(permission)
           permissionsActivity.requestPermission(permission)
       }
    }
}
