// Stand-in for android-spinnerwheel's AbstractWheel (not served): a wheel that shows a window of
// visible rows centred on its current item (the centre row opaque, the others faded) and tells its
// listeners of changes and taps. Subclasses turn gestures into item steps.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

public abstract class AbstractWheel extends LinearLayout {
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();
    private AbstractWheelTextAdapter adapter;
    private int visibleItems = 5;
    private int currentItem;

    protected AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuild();
    }

    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        adapter = viewAdapter;
        rebuild();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves the wheel to index (kept within the items) and tells the listeners if it changed. */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemCount();
        int newItem = Math.max(0, Math.min(count - 1, index));
        if (count == 0 || newItem == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = newItem;
        rebuild();
        for (OnWheelChangedListener l : changingListeners) {
            l.onChanged(this, old, newItem);
        }
    }

    /** The item shown in the given row, or -1 for an empty row. */
    protected int itemAtRow(int row) {
        int index = currentItem - visibleItems / 2 + row;
        return adapter != null && index >= 0 && index < adapter.getItemCount() ? index : -1;
    }

    /** Tells the click listeners of the tapped item; the wheel stays where it is. */
    protected void clickItem(int index) {
        for (OnWheelClickedListener l : clickingListeners) {
            l.onItemClicked(this, index);
        }
    }

    private void rebuild() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int row = 0; row < visibleItems; row++) {
            int index = itemAtRow(row);
            // rows past either end keep their place, empty
            View view = adapter.getItemView(Math.max(0, Math.min(adapter.getItemCount() - 1, index)), this);
            if (index < 0) {
                view.setVisibility(INVISIBLE);
            }
            view.setAlpha(row == visibleItems / 2 ? 1f : 0.4f);
            addView(view);
        }
    }
}
