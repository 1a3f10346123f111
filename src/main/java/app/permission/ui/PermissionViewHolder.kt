/*
 * Looks up the views of one permission row once, when the holder is built, so binding code reads
 * these fields instead of calling findViewById again. Each cast throws if a view id is absent from
 * the layout or names a different view type.
 */
package app.permission.ui

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltetor.cheetahdirectoryandroidlib.R

/**
 * A ViewHolder describes an item view and metadata about its place within the RecyclerView.
 */
class PermissionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById<View>(R.id.icon) as ImageView
    val title: TextView = itemView.findViewById<View>(R.id.tv_title) as TextView
    val description: TextView = itemView.findViewById<View>(R.id.tv_desc) as TextView
    val topSeparator: View
    val continueButton: Button = itemView.findViewById<View>(R.id.bt_continue) as Button
    val deniedText: TextView = itemView.findViewById<View>(R.id.tv_denied) as TextView
    val deniedButton: Button = itemView.findViewById<View>(R.id.bt_denied) as Button
    val grantedText: TextView = itemView.findViewById<View>(R.id.tv_granted) as TextView


    init {
            // topSeparator is kept as a plain View, with no cast.
            topSeparator = itemView.findViewById<View>(R.id.top_separator)
    }
}
