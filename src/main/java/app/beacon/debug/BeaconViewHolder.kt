/*
 * Holds the seven TextViews of one beacon row so the adapter can fill and color them without
 * searching the view again.
 */
package app.beacon.debug

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltetor.cheetahdirectoryandroidlib.R

class BeaconViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val manufacturerView: TextView
    val uuidView: TextView
    val minorView: TextView
    val majorView: TextView
    val addressView: TextView
    val nameView: TextView
    val distanceView: TextView

    /**
     * Each view is looked up once, when the holder is created. The holder is then reused across
     * binds.
     */
    init {
        manufacturerView = view.findViewById(R.id.tv_bt_manufacturer)
        uuidView = view.findViewById(R.id.tv_uuid)
        minorView = view.findViewById(R.id.tv_minor)
        majorView = view.findViewById(R.id.tv_major)
        addressView = view.findViewById(R.id.tv_bt_addr)
        nameView = view.findViewById(R.id.tv_bt_name)
        distanceView = view.findViewById(R.id.tv_distance)
    }

}
