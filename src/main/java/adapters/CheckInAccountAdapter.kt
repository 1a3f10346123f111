/*
 * Shows one CheckBox per AccountItem and writes each tick straight into that item, so the array
 * passed in holds the selection afterwards. A null array gives an empty list and no binds.
 */
package adapters

import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import model.AccountItem

/**
 * Lists the related accounts of a check-in with a tick box each; ticking sets [AccountItem.isChecked].
 */
class CheckInAccountAdapter(private val accounts: Array<AccountItem>?) :
    RecyclerView.Adapter<CheckInAccountAdapter.AccountViewHolder>() {

    class AccountViewHolder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        val checkBox = CheckBox(parent.context)
        checkBox.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return AccountViewHolder(checkBox)
    }

    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        val account = accounts?.get(position) ?: return
        // The holder may be recycled, so the old listener is removed first. Otherwise setting
        // isChecked would write this row's state into the previous row's account.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.text = account.accountName
        holder.checkBox.isChecked = account.isChecked
        holder.checkBox.setOnCheckedChangeListener { _, checked -> account.isChecked = checked }
    }

    override fun getItemCount(): Int = accounts?.size ?: 0
}
