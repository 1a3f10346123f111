/*
 * Adapts a date-paged list of check-in entries into four kinds of rows: check-in rows, date
 * headers, headers found by adapter position, and empty rows. Each row kind is chosen in
 * onCreateViewHolder and onBindViewHolder by view type. Item lookup and the dateStats and
 * positionStats maps come from BaseDatePagingAdapter, and drawing is passed to CheckInRowBinder.
 * Check-in rows get their button and swipe wiring once, when the holder is created, so binding
 * only fills in data. Taps on the scan and attendance buttons all arrive in onClick, which sends
 * the button's tag to the matching listener.
 */
package adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.calendar.CheckInRowBinder
import com.daimajia.swipe.SwipeLayout
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.adapters.recyclerview.BaseDatePagingAdapter
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import viewholder.SwipeViewHolder

/**
 * The scan listener is required, while the attendance listener may be null, in which case
 * attendance taps are ignored.
 */
class CheckInAdapter(
        activity: Activity?,
        private val attendanceListener: OnAttendanceClickListener?,
        private val scanListener: OnScanClickListener
) : BaseDatePagingAdapter<CheckInItem.WithCalPagingInfo, SwipeViewHolder>() {

    /**
     * Built once from the activity given to the adapter and reused for every check-in and date row
     * this adapter binds.
     */
    private val itemRenderer = CheckInRowBinder(activity)

    interface OnAttendanceClickListener {
        fun onAttendanceClick(pagingInfo: CheckInItem.WithCalPagingInfo?)
    }

    interface OnScanClickListener {
        fun onScanClick(pagingInfo: CheckInItem.WithCalPagingInfo?)
    }

    // View types: 0 check-in row, 1 date separator, 2 empty row, 3 separator from position stats
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwipeViewHolder {
        // View types 1 and 3, and any unknown type, all use the same separator layout; they differ
        // only in how onBindViewHolder finds the title text.
        val holder: SwipeViewHolder = when (viewType) {
            2 -> SwipeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.calendar_null_item, parent, false))

            3 -> SwipeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.calendar_list_item_separator, parent, false))

            1 -> SwipeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.calendar_list_item_separator, parent, false))

            0 -> {
                // The adapter itself is the click listener for both buttons, so every button tap
                // ends in onClick below.
                SwipeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.check_in_admin_item, parent, false)).apply {
                    val btnScan = this.scanButton
                    btnScan.setOnClickListener(this@CheckInAdapter)

                    val btnAttendance = this.attendanceButton
                    btnAttendance.setOnClickListener(this@CheckInAdapter)

                    // Dragging is turned off, so the hidden right-hand view can only be opened or
                    // closed by the tap handling set up below.
                    swipeLayout.setSwipeEnabled(false)
                    swipeLayout.showMode = SwipeLayout.ShowMode.PullOut
                    swipeLayout.addDrag(
                            SwipeLayout.DragEdge.Right,
                            swipeLayout.findViewById(R.id.behind_view)
                    )

                    // Stores the SwipeLayout on its own surface view under the swipe_container
                    // key, so code holding only the surface view can get back to the layout.
                    swipeLayout.surfaceView.setTag(R.id.swipe_container, swipeLayout)
                    // Each finished tap (ACTION_UP) opens or closes the swipe, and returning false
                    // leaves the touch unconsumed so the surface's other handlers still get it.
                    swipeLayout.surfaceView.setOnTouchListener { surfaceView, event ->
                        if(event.action == MotionEvent.ACTION_UP) {
                            swipeLayout.toggle()
                        }
                        false
                    }
                }
            }

            else -> SwipeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.calendar_list_item_separator, parent, false))
        }

        // Only layouts that have a ripple_container get this listener; it moves the background's
        // ripple hotspot to the touch point and returns false so clicks still go through.
        val ripple_container = holder.itemView.findViewById<View>(R.id.ripple_container)
        if(ripple_container != null) {
            ripple_container.setOnTouchListener { v, event ->
                v.background.setHotspot(event.x, event.y)
                false
            }
        }

        return holder
    }

    override fun onBindViewHolder(holder: SwipeViewHolder, position: Int) {
        when (getItemViewType(position)) {
             0 ->
             {
                // A null item leaves the row as it was and binds nothing.
                val pagingInfo = getItem(position) ?: return
                val calendar = dateStats?.get(pagingInfo.main_date)
                // The row is first in its day when its date's entry in dateStats sits exactly one
                // position earlier, that is, right after the header; for example, with the header
                // at 4, the row at 5 is first and the row at 6 is not.
                val firstInDay = calendar != null && dateStats?.get(pagingInfo.main_date)?.position == position - 1
                // The flag is saved on the item and also passed to the binder, so both see the
                // same value.
                pagingInfo.checkInItem.isFirstInDay = firstInDay
                itemRenderer.bindCheckIn(holder, pagingInfo, DCApplication.instance.resources, firstInDay)
             }

            3 ->
            {
                // Type 3 headers are looked up by adapter position, not by item, and the row is
                // cleared when no entry exists for that position.
                val stats = positionStats?.get(position)
                if (stats == null) {
                    holder.clear()
                    return
                }
                holder.title.text = stats.main_date
            }

            1 ->
            {
                val pagingInfo = getItem(position) ?: return
                holder.title.text = pagingInfo.main_date
                val calendar = dateStats?.get(pagingInfo.main_date)
                // The header index falls back to 0 when the date has no dateStats entry or its
                // header_index is null.
                val headerIndex = if(calendar != null) { dateStats?.get(pagingInfo.main_date)?.header_index ?: 0 } else { 0 }
                itemRenderer.bindDate(holder, pagingInfo, headerIndex)
             }

            2 ->
            {
                holder.clear()
            }
        }
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.scan -> {
                // The scan listener always gets a call, with null when the button's tag is missing
                // or is not a WithCalPagingInfo.
                scanListener.onScanClick(v.tag as? CheckInItem.WithCalPagingInfo)
            }
            R.id.attendance -> {
                attendanceListener?.onAttendanceClick(v.tag as? CheckInItem.WithCalPagingInfo)
            }
        }
    }
}
