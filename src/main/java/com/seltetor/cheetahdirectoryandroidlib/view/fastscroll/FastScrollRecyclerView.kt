package com.seltetor.cheetahdirectoryandroidlib.view.fastscroll

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import sections.SectionIndexer

/**
 * A list with an index bar on its right edge: the section keys of a [SectionIndexer] adapter,
 * drawn by [FastScrollRecyclerViewItemDecoration]. Touching a key scrolls to its section.
 */
class FastScrollRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    /** The section keys in the order of their first positions. */
    var sections: List<String> = emptyList()
        private set
    private var sectionPositions: List<Int> = emptyList()

    internal val indexBarWidth: Float = 20 * resources.displayMetrics.density

    /**
     * Reads the adapter's sections again; called after the adapter's items change.
     */
    fun refreshSections() {
        val indexer = adapter as? SectionIndexer
        val entries = indexer?.getDateIndexMap()?.entries?.sortedBy { it.value } ?: emptyList()
        sections = entries.map { it.key }
        sectionPositions = entries.map { it.value }
        invalidateItemDecorations()
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN && inIndexBar(e)) {
            return true
        }
        return super.onInterceptTouchEvent(e)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (sections.isNotEmpty() && inIndexBar(e) &&
            (e.actionMasked == MotionEvent.ACTION_DOWN || e.actionMasked == MotionEvent.ACTION_MOVE)) {
            val section = (e.y / height * sections.size).toInt().coerceIn(0, sections.size - 1)
            val position = sectionPositions[section]
            (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
                ?: scrollToPosition(position)
            return true
        }
        return super.onTouchEvent(e)
    }

    private fun inIndexBar(e: MotionEvent) = sections.isNotEmpty() && e.x >= width - indexBarWidth
}
