// Stand-in for com.haibin:calendarview's CalendarLayout (not served): a vertical layout around a
// CalendarView that shows either the whole month (expanded) or only the selected week (shrunk).
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class CalendarLayout extends LinearLayout {
    private boolean expanded = true;

    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public boolean isExpand() {
        return expanded;
    }

    /** Shows the whole month. */
    public void expand() {
        setExpanded(true);
    }

    /** Shows only the selected day's week. */
    public void shrink() {
        setExpanded(false);
    }

    private void setExpanded(boolean expand) {
        expanded = expand;
        CalendarView calendarView = findCalendarView(this);
        if (calendarView != null) {
            calendarView.showWeekOnly(!expand);
        }
    }

    private static CalendarView findCalendarView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CalendarView) {
                return (CalendarView) child;
            }
            if (child instanceof ViewGroup) {
                CalendarView found = findCalendarView((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
