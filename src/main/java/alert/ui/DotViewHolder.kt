/*
 * Caches the single dot button from the alert_dot layout for DotAdapter to bind.
 */
package alert.ui

import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import com.seltetor.cheetahdirectoryandroidlib.R

class DotViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val dotView: AppCompatImageButton = view.findViewById(R.id.dot)
}
