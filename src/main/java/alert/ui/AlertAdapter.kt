/*
 * Binds a list of Realm alert records into card rows for a RecyclerView, each showing an optional
 * icon, a title and a description. Text and card colors use the constructor values when given, and
 * otherwise the alertTextColor and alertBgColor resources. Assigning alerts rebinds every row, and
 * clicks on a row go to the listener passed to setListener.
 */
package alert.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.realmdata.AlertRM
import io.realm.RealmResults

class AlertAdapter(private val context: Context, private val textColor: Int? = null, private val bgColor: Int? = null) : RecyclerView.Adapter<AlertViewHolder>() {

    private val inflater : LayoutInflater = LayoutInflater.from(context)
    private var clickListener : OnAlertClickListener? = null

    /**
     * Each assignment replaces the whole data set and rebinds all rows; null gives zero items
     * through getItemCount.
     */
    var alerts : RealmResults<AlertRM>? = null
        set(value){
            field = value
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(holder: AlertViewHolder, position: Int) {
        // While alerts is null nothing is bound, and the recycled holder keeps whatever it showed
        // before.
        val item : AlertRM? = alerts?.get(position)
        item?.let { alert ->
            with(holder.iconView){
                // A name such as "bell" becomes the token "{faw-bell}", which the Iconics view
                // draws as an icon; with no name the view is GONE so it takes no space.
                if(!alert.iconFAName.isNullOrEmpty()){
                    visibility = View.VISIBLE
                    text = "{faw-${alert.iconFAName}}"
                    setTextColor(textColor?: ContextCompat.getColor(this.context, R.color.alertTextColor))
                }else{
                    visibility = View.GONE
                }
            }

            with(holder.titleView){
                text = alert.title
                setTextColor(textColor?: ContextCompat.getColor(this.context, R.color.alertTextColor))
            }

            with(holder.contentView){
                text = alert.desc
                setTextColor(textColor?: ContextCompat.getColor(this.context, R.color.alertTextColor))
            }

            with(holder.cardView){
                setCardBackgroundColor(bgColor?: ContextCompat.getColor(this@AlertAdapter.context, R.color.alertBgColor))
            }

            // The listener is read at click time, so a later setListener call, or null, takes
            // effect without a rebind.
            holder.cardView.setOnClickListener { clickListener?.onAlertClick(alert) }

            holder.itemView.setOnClickListener { clickListener?.onAlertClick(alert) }

            // Holds the position as of this bind, so it goes stale if rows move without a rebind.
            holder.itemView.tag = position
        }
    }

    override fun getItemCount(): Int = alerts?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlertViewHolder  = AlertViewHolder(
        inflater.inflate(R.layout.card_static_alert, parent, false)
    )

    interface OnAlertClickListener {
        fun onAlertClick(alert : AlertRM)
    }

    fun setListener(listener : OnAlertClickListener?) {
        clickListener = listener
    }

}
