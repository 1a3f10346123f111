/*
 * Looks up the icon, title, content and card views of the card_static_alert layout once, so
 * AlertAdapter can bind them without repeated lookups.
 */
package alert.ui

import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.seltetor.cheetahdirectoryandroidlib.R
import com.mikepenz.iconics.view.IconicsTextView

class AlertViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val iconView: IconicsTextView = view.findViewById(R.id.alert_icon)
    val titleView: TextView = view.findViewById(R.id.title)
    val contentView: TextView = view.findViewById(R.id.content)
    val cardView: CardView = view.findViewById(R.id.card)
}
