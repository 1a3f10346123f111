/*
 * Lists the member's top-level groups by name from the local database and passes the id of the
 * tapped group to the listener set through setListener.
 */
package groups

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase

/**
 * Lets the member pick one of their top-level groups; the chosen group's id goes to the listener.
 */
class ContactListState : DialogFragment() {

    interface OnGroupSelectedListener {
        fun onGroupSelected(groupId: Long)
    }

    /**
     * Held only in a field, so after the dialog is recreated it is null, and a pick is dropped
     * until setListener is called again.
     */
    private var listener: OnGroupSelectedListener? = null

    fun setListener(listener: OnGroupSelectedListener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // toList fixes the list, so the index which maps to the group whose name was shown. With
        // no groups, only Cancel appears.
        val groups = AppDatabase.shared().groupModel().getTopLevelGroups().toList()
        val names = groups.map { it.name }.toTypedArray()
        return AlertDialog.Builder(requireActivity())
            .setTitle(R.string.dialog_group_picker_title)
            .setItems(names) { _, which ->
                listener?.onGroupSelected(groups[which].groupId)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        @JvmStatic
        fun create(): ContactListState = ContactListState()
    }
}
