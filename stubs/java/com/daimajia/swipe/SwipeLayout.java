// Stand-in for com.daimajia.swipe's SwipeLayout (not served): a FrameLayout whose last child is the
// surface and whose other children are bottom views. Opening slides the surface aside to reveal the
// bottom view added for that edge; with PullOut the bottom view slides in beside the surface, with
// LayDown it lies still under it. Dragging the surface sideways opens or closes it when swiping is on.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.EnumMap;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    public enum DragEdge { Left, Right }

    public enum ShowMode { LayDown, PullOut }

    private final Map<DragEdge, View> bottomViews = new EnumMap<>(DragEdge.class);
    private ShowMode showMode = ShowMode.LayDown;
    private boolean swipeEnabled = true;
    private DragEdge openEdge;
    private float downX;
    private boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public ShowMode getShowMode() {
        return showMode;
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    /** The view that slides: the last child. */
    public View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    /** Makes child the bottom view revealed when the surface slides away from edge. */
    public void addDrag(DragEdge edge, View child) {
        bottomViews.put(edge, child);
        requestLayout();
    }

    /** Opens towards the first edge that has a bottom view, or closes when open. */
    public void toggle() {
        if (openEdge != null) {
            close(true);
        } else if (!bottomViews.isEmpty()) {
            open(bottomViews.containsKey(DragEdge.Right) ? DragEdge.Right : DragEdge.Left, true);
        }
    }

    public void close(boolean smooth) {
        openEdge = null;
        slideTo(0, smooth);
    }

    private void open(DragEdge edge, boolean smooth) {
        openEdge = edge;
        int width = bottomViews.get(edge).getWidth();
        slideTo(edge == DragEdge.Right ? -width : width, smooth);
    }

    /** Puts the surface at offset x; in PullOut mode the bottom views move with it. */
    private void slideTo(float x, boolean smooth) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != getSurfaceView() && showMode != ShowMode.PullOut) {
                continue;
            }
            if (smooth) {
                child.animate().translationX(x).setDuration(200).start();
            } else {
                child.animate().cancel();
                child.setTranslationX(x);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        for (Map.Entry<DragEdge, View> e : bottomViews.entrySet()) {
            View v = e.getValue();
            int w = v.getMeasuredWidth();
            boolean pullOut = showMode == ShowMode.PullOut;
            int l = e.getKey() == DragEdge.Right ? (pullOut ? width : width - w) : (pullOut ? -w : 0);
            v.layout(l, v.getTop(), l + w, v.getBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || bottomViews.isEmpty()) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > 16) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || bottomViews.isEmpty()) {
            return super.onTouchEvent(ev);
        }
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                DragEdge edge = dx < 0 ? DragEdge.Right : DragEdge.Left;
                if (openEdge == null && bottomViews.containsKey(edge)) {
                    float limit = bottomViews.get(edge).getWidth();
                    slideTo(Math.max(-limit, Math.min(limit, dx)), false);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                DragEdge pulled = dx < 0 ? DragEdge.Right : DragEdge.Left;
                View bottom = bottomViews.get(pulled);
                // past half the bottom view's width opens; a drag back towards it closes
                if (openEdge == null && bottom != null && Math.abs(dx) > bottom.getWidth() / 2f) {
                    open(pulled, true);
                } else {
                    close(true);
                }
                return true;
            default:
                return true;
        }
    }
}
