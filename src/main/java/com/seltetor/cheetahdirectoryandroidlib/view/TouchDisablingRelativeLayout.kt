package com.seltetor.cheetahdirectoryandroidlib.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout

/**
 * A container that tells its listener when a touch on it starts and ends, and keeps every touch
 * from its children while touch is disabled (while the right menu is open).
 */
class TouchDisablingRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs) {

    interface TouchListener {
        fun onOutsideTouch(touching: Boolean)
        fun onTouchFinished()
    }

    private var listener: TouchListener? = null
    private var touchEnabled = true

    fun setListener(listener: TouchListener?) {
        this.listener = listener
    }

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> listener?.onOutsideTouch(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.onTouchFinished()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return !touchEnabled || super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While disabled the touches stop here.
        return !touchEnabled || super.onTouchEvent(event)
    }
}
