/*
 * Draws the index bar of a FastScrollRecyclerView by reading its sections and indexBarWidth, and
 * draws nothing for any other parent. Each key gets an equal slice of the list's height.
 */
package com.seltetor.cheetahdirectoryandroidlib.view.fastscroll

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the index bar of a [FastScrollRecyclerView]: its section keys spread down the right edge.
 */
class FastScrollRecyclerViewItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textAlign = Paint.Align.CENTER
        textSize = 11 * context.resources.displayMetrics.scaledDensity
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val list = parent as? FastScrollRecyclerView ?: return
        val sections = list.sections
        if (sections.isEmpty()) return
        // The index bar's height is split into equal slices. For example, a height of 1000 with 4
        // sections gives a step of 250, and a text size of 33 puts the first baseline at (250 +
        // 33) / 2 = 141.5. Only the first character of each key is drawn.
        val step = parent.height.toFloat() / sections.size
        val x = parent.width - list.indexBarWidth / 2
        for ((i, title) in sections.withIndex()) {
            c.drawText(title.take(1), x, step * i + (step + paint.textSize) / 2, paint)
        }
    }
}
