/*
 * Paged RecyclerView adapter that shows check-in items with date header rows, and passes clicks
 * back through ItemClickListener. Each row's view type comes from the base adapter, and
 * onCreateViewHolder and onBindViewHolder pick a layout and a binding from it. Header and normal
 * rows are drawn by CheckInItemBinder, which reads the stats that setStats stored. submitList also
 * fills a separate filtered list of check-ins that are still open, which getItems exposes. The
 * paged list shown on screen is not changed by that filter.
 */
package com.seltetor.cheetahdirectoryandroidlib.adapters.recyclerview

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.paging.PagedList
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem.WithCalPagingInfo
import app.calendar.CheckInItemBinder
import viewholder.DescriptionViewHolder
import kotlin.math.min

class CheckInPagingAdapter
    (
    activity: Activity,
    private val listener: ItemClickListener?
) :
    BaseDatePagingAdapter<WithCalPagingInfo, DescriptionViewHolder>() {
    interface ItemClickListener {
        fun onItemClick(item: WithCalPagingInfo?)
    }

    private val binder: CheckInItemBinder
    // Rebuilt by each non-null submitList; it holds only the open check-ins found among the first
    // 50 entries.
    private val items = ArrayList<WithCalPagingInfo>()
    fun getItems(): List<WithCalPagingInfo> {
        return items
    }

    @SuppressLint("SwitchIntDef")
    override fun onBindViewHolder(holder: DescriptionViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        when (viewType) {
            ITEM_TYPE_ANNOUNCEMENT ->
            {

                val announcement = getItem(position)
                if (announcement == null) {
                    return
                }
                holder.title.text = announcement.main_date
                val stats = dateStats?.get(announcement.main_date)
                // When there are no stats for this date, the binder gets header index 0.
                val statsPosition = stats?.header_index ?: 0
                binder.bindDate(holder, announcement, statsPosition)
            }

            ITEM_TYPE_CALENDAR -> {
                if (positionStats == null) {
                    return
                }
                // Keyed by list position, as built in setStats.
                val stats = positionStats!![position]
                if (stats == null) {
                    holder.clear()
                    return
                }
                holder.title.text = stats.main_date
            }

            ITEM_TYPE_NORMAL -> {
                val cal = getItem(position)
                if (cal == null) {
                    return
                }
                val calStats = dateStats?.get(cal.main_date)
                // True when this item comes right after its date's header
                var followsHeader = false
                if (calStats != null) {
                    val statsPosition = calStats.position
                    // With the date's header at position 4, the item at position 5 follows the
                    // header, but the item at 6 does not.
                    if (statsPosition == position - 1) {
                        followsHeader = true
                    }
                }
                val res = DCApplication.instance.resources
                binder.bindItem(holder, cal, res, followsHeader)
                // The tag lets onClick get the item back from the clicked view.
                holder.itemView.tag = cal
                holder.itemView.setOnClickListener(this)
            }

            ITEM_TYPE_NULL -> {
                holder.clear()
                return
            }
        }
    }

    /**
     * Create item ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DescriptionViewHolder {
        val layoutId: Int
        // Announcement and calendar header rows use the same separator layout.
        layoutId =  when (viewType) {
            ITEM_TYPE_NULL -> R.layout.calendar_null_item
            ITEM_TYPE_NORMAL -> R.layout.check_in_item
            else -> R.layout.calendar_list_item_separator
        }
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: DescriptionViewHolder = DescriptionViewHolder(
            inflater.inflate(layoutId, parent, false)
        )
        viewHolder.itemView.setOnClickListener(this)
        val rippleView: View? = viewHolder.itemView.findViewById(R.id.ripple_container)
        if (rippleView != null) {
            // Moves the ripple hotspot to the touch point and calls performClick; returning false
            // leaves the event unconsumed.
            rippleView.setOnTouchListener { view: View, motionEvent: MotionEvent ->
                view.background.setHotspot(
                    motionEvent.x, motionEvent.y
                )
                view.performClick()
                false
            }
        }
        return viewHolder
    }

    override fun onClick(v: View) {
        if (listener != null) {
            // The safe cast gives the listener null for any view whose tag is not a
            // WithCalPagingInfo.
            listener.onItemClick(v.tag as? WithCalPagingInfo)
        }
    }

    /**
     * Refresh items
     */
    override fun submitList(pagedList: PagedList<WithCalPagingInfo>?) {
        // A null list goes straight to the paging adapter, and items keeps its old contents.
        if (pagedList == null) {
            super.submitList(null)
            return
        }
        items.clear()
        // At most 50 entries are checked, and unloaded placeholders or entries with no check-in
        // are skipped.
        val size = min(50, pagedList.size)
        for (i in 0 until size) {
            val item = pagedList[i] ?: continue
            val cin: CheckInItem? = item.checkInItem
            if (cin == null) {
                continue
            }
            val is_checked_in =  cin.is_checked_in()

            if (is_checked_in) {
                // IN_ONLY check-ins are never kept. Any other type is kept only while it is
                // checked in and not yet checked out.
                if(cin.type == CheckInItem.ServerCheckInType.IN_ONLY)
                     continue;

               val is_checked_out =  cin.is_checked_out()

                if(!is_checked_out)
                     items.add(item)


            }
        }
        // The paging adapter gets the full list, whatever the filter kept.
        super.submitList(pagedList)
    }

    companion object {
        /**
         * These values must match the numbers returned by the base getItemViewType.
         */
        private const val ITEM_TYPE_NORMAL = 0
        private const val ITEM_TYPE_ANNOUNCEMENT = 1
        private const val ITEM_TYPE_NULL = 2
        private const val ITEM_TYPE_CALENDAR = 3
    }

    init {
        binder = CheckInItemBinder(activity)
    }
}
