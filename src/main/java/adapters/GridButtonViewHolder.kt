/*
 * Holds the icon text view, title text view and view switcher of one grid button, each looked up
 * once when the holder is created.
 */
package adapters

import android.view.View
import android.widget.ViewSwitcher
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltetor.cheetahdirectoryandroidlib.R

class GridButtonViewHolder
internal constructor(view: View) : RecyclerView.ViewHolder(view) {
    val iconView: AppCompatTextView = view.findViewById(R.id.itv_icon)
    val titleView: AppCompatTextView = view.findViewById(R.id.tv_title)
    val switcherView: ViewSwitcher = view.findViewById(R.id.view_switcher)
}
