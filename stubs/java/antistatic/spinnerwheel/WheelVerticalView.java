// Stand-in for android-spinnerwheel's WheelVerticalView (not served): the wheel's rows stacked
// vertically; dragging up or down by a row's height steps one item, a tap reports the row's item.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class WheelVerticalView extends AbstractWheel {
    private float lastY;
    private float downY;

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int rowHeight = getChildCount() == 0 ? 0 : getChildAt(0).getHeight();
                // A drag moves by whole rows only, with no fling or momentum, unlike the library's
                // wheel, which scrolls smoothly and flings.
                if (rowHeight > 0 && Math.abs(ev.getY() - lastY) >= rowHeight) {
                    // dragging up brings later items to the centre
                    int steps = (int) ((lastY - ev.getY()) / rowHeight);
                    setCurrentItem(getCurrentItem() + steps);
                    lastY -= steps * rowHeight;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(ev.getY() - downY) < 16) {
                    for (int row = 0; row < getChildCount(); row++) {
                        View child = getChildAt(row);
                        if (ev.getY() >= child.getTop() && ev.getY() < child.getBottom() && itemAtRow(row) >= 0) {
                            clickItem(itemAtRow(row));
                            break;
                        }
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
