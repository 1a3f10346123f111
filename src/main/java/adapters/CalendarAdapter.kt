/*
 * Binds paged calendar events and their date headers to rows. The row kind comes from the base
 * paging adapter's getItemViewType, and per-date data comes from the inherited dateStats, keyed by
 * date, and positionStats, keyed by list position. Event rows keep their item as the view tag and
 * route clicks through onClick to the optional listener. One CalendarItemBinder fills both date
 * rows and event rows.
 */
package adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.calendar.CalendarItemBinder
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.adapters.recyclerview.BaseDatePagingAdapter
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem
import viewholder.CalendarEventViewHolder
import viewholder.TitleViewHolder

/**
 * The calendar's event list: paged events under date headers. rightTab is the "mine"
 * (attending) tab, whose rows show only the attending and waiting-list markers.
 */
class CalendarAdapter(
    private val rightTab: Boolean,
    private val listener: OnCalendarItemClickListener?,
    activity: Activity?
) : BaseDatePagingAdapter<AppSubItem.WithCalPagingInfo, TitleViewHolder>() {

    interface OnCalendarItemClickListener {
        fun onItemClick(appSubItemAndMore: AppSubItem.WithCalPagingInfo)
    }

    /**
     * Made once per adapter with the possibly null activity, then used for every date row and
     * event row.
     */
    private val binder = CalendarItemBinder(activity)

    override fun onBindViewHolder(holder: TitleViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM_TYPE_ANNOUNCEMENT -> {
                val header = getItem(position) ?: return
                val stats = dateStats?.get(header.main_date)
                // When there are no stats for the header's date, index 0 is passed.
                binder.bindDate(holder, header, stats?.header_index ?: 0)
            }
            ITEM_TYPE_CALENDAR -> {
                // A header placeholder: the date comes from the stats at this position.
                val stats = positionStats?.get(position)
                // Holders are recycled, so without clearing, this row would keep the date it
                // showed before.
                if (stats == null) {
                    holder.clear()
                    return
                }
                holder.title.text = stats.main_date
            }
            ITEM_TYPE_NORMAL -> {
                val item = getItem(position) ?: return
                // The first event of a day sits right after its date header.
                val followsHeader = dateStats?.get(item.main_date)?.position == position - 1
                binder.bindItem(holder, item, DCApplication.instance.resources, rightTab, followsHeader)
                // onClick reads this tag back, and the adapter itself is the click listener for
                // every event row.
                holder.itemView.tag = item
                holder.itemView.setOnClickListener(this)
            }
            else -> holder.clear()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Only event rows get a CalendarEventViewHolder. Null rows have their own layout, and the
        // header and placeholder types share the separator layout.
        val holder = when (viewType) {
            ITEM_TYPE_NORMAL -> CalendarEventViewHolder(inflater.inflate(R.layout.calendar_event_item, parent, false))
            ITEM_TYPE_NULL -> TitleViewHolder(inflater.inflate(R.layout.calendar_null_item, parent, false))
            else -> TitleViewHolder(inflater.inflate(R.layout.calendar_list_item_separator, parent, false))
        }
        val rippleView: View? = holder.itemView.findViewById(R.id.ripple_container)
        // Moves the ripple's hotspot to the touch point. Returning false leaves the touch
        // unconsumed, so the row's click listener still fires.
        rippleView?.setOnTouchListener { view: View, event: MotionEvent ->
            view.background?.setHotspot(event.x, event.y)
            false
        }
        return holder
    }

    override fun onClick(v: View) {
        // Views whose tag is not an event, including untagged ones, are ignored.
        val item = v.tag as? AppSubItem.WithCalPagingInfo ?: return
        listener?.onItemClick(item)
    }

    companion object {
        private const val ITEM_TYPE_NORMAL = 0
        private const val ITEM_TYPE_ANNOUNCEMENT = 1
        private const val ITEM_TYPE_NULL = 2
        private const val ITEM_TYPE_CALENDAR = 3
    }
}
