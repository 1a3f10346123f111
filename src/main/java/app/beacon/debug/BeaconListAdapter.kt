/*
 * Binds each beacon in a nullable list to one list_item_beacon row and colors the whole row by the
 * beacon's status. The fragment sets beacons and highlightedBeacons and then calls
 * notifyDataSetChanged. While beacons is null, getItemCount reports 0 rows. The closest beacon is
 * read from the view model on every bind, so its row color follows the latest value at bind time.
 */
package app.beacon.debug

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.BeaconCheckinViewModel
import org.altbeacon.beacon.Beacon

class BeaconListAdapter(
    private val inflater: LayoutInflater,
    private val vm: BeaconCheckinViewModel
) : RecyclerView.Adapter<BeaconViewHolder>() {

    var beacons: List<Beacon>? = null
    var highlightedBeacons: List<Beacon>? = null

    override fun onBindViewHolder(holder: BeaconViewHolder, position: Int) {
        // When beacons is null, nothing is bound, which matches the zero item count.
        beacons?.let {
            val beacon = it[position] ?: return

            // Comparing Bluetooth addresses lets a different Beacon instance still match the closest
            // beacon.
            if (beacon.bluetoothAddress == vm.closestBeacon.value?.bluetoothAddress) {
                applyTextColor(Color.BLUE, holder)
            } else {
                // Beacons in the latest detection batch are shown in black. Those kept only from
                // earlier batches are shown in gray. The check uses the Beacon's equals.
                applyTextColor(
                    if (highlightedBeacons?.contains(beacon) == true) Color.BLACK else Color.GRAY,
                    holder
                )
            }

            // The manufacturer name is looked up by the manufacturer code.
            holder.manufacturerView.text = BluetoothManufacturers.manufacturerNames()[beacon.manufacturer]

            holder.uuidView.text = beacon.id1.toString()
            // The minor field shows id3 and the major field shows id2.
            holder.minorView.text = beacon.id3.toString()
            holder.majorView.text = beacon.id2.toString()
            holder.nameView.text = beacon.bluetoothName
            holder.addressView.text = beacon.bluetoothAddress

            // The distance is rounded to two decimals using the default locale. For example,
            // 1.2345 becomes "1.23 meters".
            String.format("%.2f", beacon.distance).let { distance ->
                holder.distanceView.text = "$distance meters"
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BeaconViewHolder {
        val view = inflater.inflate(R.layout.list_item_beacon, parent, false);
        return BeaconViewHolder(view)
    }

    override fun getItemCount(): Int {
        return beacons?.size ?: 0
    }

    /**
     * One color is applied to all seven text fields, so a recycled row never keeps an earlier
     * row's color.
     */
    fun applyTextColor(@ColorInt color: Int, holder: BeaconViewHolder) {
        holder.manufacturerView.setTextColor(color)
        holder.uuidView.setTextColor(color)
        holder.minorView.setTextColor(color)
        holder.majorView.setTextColor(color)
        holder.nameView.setTextColor(color)
        holder.addressView.setTextColor(color)
        holder.distanceView.setTextColor(color)
    }
}
