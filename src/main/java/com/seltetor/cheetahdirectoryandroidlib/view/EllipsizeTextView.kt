package com.seltetor.cheetahdirectoryandroidlib.view

import android.content.Context
import android.graphics.Canvas
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView

/**
 * A replacement for a text view, which clips the text based an available view height.
 *
 * EllipsizeTextView(Context context)
 * Constructs an instance of this view.
 *
 * EllipsizeTextView(Context context, AttributeSet attrs)
 * Constructs an instance of this view.
 *
 * EllipsizeTextView(Context context, AttributeSet attrs, int defStyle)
 * Constructs an instance of this view.
 */
class EllipsizeTextView : AppCompatTextView {
    /**
     * Holds a number of lines based on available view height
     */
    private var ellipsizeLines: Int? = null

    /**
     * A null context throws a NullPointerException here.
     */
    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrSet: AttributeSet?) : super(context!!, attrSet)

    constructor(context: Context?, attrSet: AttributeSet?, defStyle: Int) : super(context!!, attrSet, defStyle)

    override fun onDraw(canvas : Canvas) {
        val absoluteHeight = lineCount * lineHeight

        // Computed at most once per text, and only when the full text is taller than the view.
        // setText clears it.
        if (ellipsizeLines == null) {
            var lines = lineCount
            if (height < absoluteHeight) {
                // Example: lineHeight 20, height 50, lineCount 4 gives 80 > 50. lines drops 4→3→2,
                // and 2×20=40 fits. A view shorter than one line ends at 0.
                while (lines * lineHeight > height) {
                    --lines
                }

                ellipsizeLines = lines

                maxLines = ellipsizeLines!!
                ellipsize = TextUtils.TruncateAt.END
            }
        }

        super.onDraw(canvas)
    }

    override fun setText(sequence : CharSequence?, type : TextView.BufferType?) {
        // Cleared so the next draw recomputes the line limit for the new text.
        ellipsizeLines = null

        super.setText(sequence, type)
    }
}
