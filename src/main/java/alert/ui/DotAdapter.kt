/*
 * Shows a row of dot buttons, one for each entry in the list given to setStates. The dot at
 * selectedPosition is drawn filled and the others use the ripple drawable. A click reports its
 * position to the listener set through setListener.
 */
package alert.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltetor.cheetahdirectoryandroidlib.R

class DotAdapter(private val context: Context, private val textColor: Int? = null, private val bgColor: Int? = null) : RecyclerView.Adapter<DotViewHolder>() {

    private val inflater : LayoutInflater = LayoutInflater.from(context)
    /**
     * Starts at 0, so the first dot appears selected until setSelectedPosition is called.
     */
    private var selectedPosition = 0
    private var clickListener : OnDotClickListener? = null
    private var states : List<Boolean> = listOf()

    override fun onBindViewHolder(holder: DotViewHolder, position: Int) {
        // The position is captured at bind time; setStates rebinds every dot, so it stays in step
        // with the list.
        holder.dotView.setOnClickListener { clickListener?.onDotClick(position) }
        holder.itemView.tag = position
        if(position == selectedPosition){
            holder.dotView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.dot_filled_selected))
        }else{
            holder.dotView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.dot_ripple))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DotViewHolder  = DotViewHolder(
        inflater.inflate(R.layout.alert_dot, parent, false)
    )

    override fun getItemCount(): Int = states.size

    interface OnDotClickListener {
        fun onDotClick(position : Int)
    }

    fun setListener(listener : OnDotClickListener?) {
        clickListener = listener
    }

    fun setStates(value : List<Boolean>){
        states = value
        notifyDataSetChanged()
    }

    /**
     * Rebinds only the old and new dots, so moving from 2 to 4 refreshes items 2 and 4; passing
     * the current value refreshes that one item twice.
     */
    fun setSelectedPosition(value : Int){
        val tempPosition = selectedPosition
        selectedPosition = value
        notifyItemChanged(tempPosition)
        notifyItemChanged(selectedPosition)
    }
}
