package com.seltetor.cheetahdirectoryandroidlib.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * The comments container, which slides in from below. A screen restored from saved state turns
 * the slide off with setCanSetY(false), so the container stays where it is laid out.
 */
class SlidingRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs) {

    private var canSetY = true

    fun setCanSetY(canSetY: Boolean) {
        this.canSetY = canSetY
    }

    override fun setY(y: Float) {
        if (canSetY) {
            super.setY(y)
        }
    }

    override fun setTranslationY(translationY: Float) {
        if (canSetY) {
            super.setTranslationY(translationY)
        }
    }
}
