/*
 * Base paging adapter for lists of dated items that also keeps per-date header statistics. The
 * paging diff callback tells items apart with simpleEquals and compares contents with ==. setStats
 * must be called to fill the date lookup, the position lookup and the uppercase date-to-position
 * index, which getItemViewType, subclasses and the section and fast-scroll interfaces then read.
 */
package com.seltetor.cheetahdirectoryandroidlib.adapters.recyclerview

import android.view.View
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CalendarStats
import fastscroll.FastScrollIndexer
import app.model.DatedItem
import sections.SectionIndexer
import java.util.Locale

abstract class BaseDatePagingAdapter<AT : DatedItem, VH : RecyclerView.ViewHolder> :
    PagedListAdapter<AT, VH>(
        object : DiffUtil.ItemCallback<AT>() {
            //<editor-fold defaultstate="collapsed" desc="Diff Util">
            override fun areItemsTheSame(oldItem: AT, newItem: AT): Boolean {
                return oldItem.simpleEquals(newItem)
            }

            override fun areContentsTheSame(oldItem: AT, newItem: AT): Boolean {
                return oldItem == newItem
            } //</editor-fold>
        }
    ), View.OnClickListener, FastScrollIndexer, SectionIndexer {
    protected var dateStats: Map<String, CalendarStats>? = null
    protected var positionStats: HashMap<Int, CalendarStats>? = null
    private var statsList: List<CalendarStats>? = null
    private var dateIndex = HashMap<String, Int>()

    override fun getFastScrollIndex(position: Int, scrollPosition: Int): Int {
        return 0
    }

    override fun getDateIndexMap(): HashMap<String, Int> {
        return dateIndex
    }

    override fun getSectionTitle(sectionIndex: Int, scrollPosition: Int): String {
        val item = getItem(sectionIndex)
        return item?.main_date ?: ""
    }

    public override fun getItem(position: Int): AT? {
        // Positions past itemCount give null instead of reaching the paged list.
        return if (position >= itemCount) {
            null
        } else {
            super.getItem(position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        if (item == null) {
            // An unloaded position counts as a header row (3) when setStats recorded stats there,
            // otherwise as a null row (2).
            return if (positionStats?.containsKey(position) == true) 3 else 2
        }
        return if ("A" == item.ord_type) { // ITEM_TYPE_ANNOUNCEMENT
            1
        } else { // ITEM_TYPE_NORMAL
            0
        }
    }

    fun getStats(date: String): CalendarStats? {
        return dateStats?.get(date)
    }

    // Open so subclasses can swap the index map; setStats calls this before filling the map
    // through getDateIndexMap.
    open fun setDateIndex(map: HashMap<String, Int>) {
        dateIndex = map
    }

    fun setStats(statsMap: Map<String, CalendarStats>, list: List<CalendarStats>?) {
        dateStats = statsMap
        statsList = list
        // Stats sharing a position overwrite each other, so the last one in map order wins.
        positionStats = HashMap()
        for (stats in statsMap.values) {
            positionStats!![stats.position] = stats
        }
        setDateIndex(HashMap())
        for (s in statsMap.keys) {

            val stats = statsMap[s]
            if (stats != null) {
                // Keys are uppercased with Locale.ROOT: a key "x" whose stats have position 12
                // gives dateIndex["X"] = 12 and positionStats[12].
                getDateIndexMap()[s.uppercase(Locale.ROOT)] = stats.position
            }
        }
    }

    companion object
}
