// Stand-in for com.haibin:calendarview's CalendarView (not served): a month grid (weeks start on
// Sunday) drawn by this view, or only the selected day's week while its CalendarLayout is shrunk.
// A tap selects a day; a horizontal swipe pages a month (a week when shrunk). Marked (scheme)
// dates get a dot. The listeners hear of week, month and selection changes.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalendarView extends View {

    public interface OnWeekChangeListener {
        void onWeekChange(List<Calendar> weekCalendars);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnCalendarSelectListener {
        /** Part of the interface; this stand-in has no date range, so it never calls it. */
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    /** The selected day, always at midnight. */
    private final GregorianCalendar selected = weekStart(new GregorianCalendar(), false);
    private final Set<Calendar> schemes = new HashSet<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean weekOnly;
    private float downX;
    private float downY;
    private OnWeekChangeListener weekListener;
    private OnMonthChangeListener monthListener;
    private OnCalendarSelectListener selectListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * density);
    }

    public void setOnWeekChangeListener(OnWeekChangeListener listener) {
        weekListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthListener = listener;
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        selectListener = listener;
    }

    public Calendar getSelectedCalendar() {
        return toCalendar(selected);
    }

    /** Selects the day (1-based month) and shows its month, as if picked but not by a click. */
    public void scrollToCalendar(int year, int month, int day) {
        moveTo(new GregorianCalendar(year, month - 1, day), false);
    }

    /** Replaces the marked dates with the map's values; null clears them. */
    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        schemes.clear();
        if (schemeDates != null) {
            schemes.addAll(schemeDates.values());
        }
        invalidate();
    }

    /** The week row is drawn by this view itself, so the week "pager" is this view. */
    public View getWeekViewPager() {
        return this;
    }

    void showWeekOnly(boolean weekOnly) {
        this.weekOnly = weekOnly;
        requestLayout();
        invalidate();
    }

    private static Calendar toCalendar(GregorianCalendar c) {
        return new Calendar(c.get(GregorianCalendar.YEAR), c.get(GregorianCalendar.MONTH) + 1,
                c.get(GregorianCalendar.DAY_OF_MONTH));
    }

    /** Midnight of the day, or of the Sunday on or before it when toSunday. */
    private static GregorianCalendar weekStart(GregorianCalendar day, boolean toSunday) {
        GregorianCalendar c = new GregorianCalendar(day.get(GregorianCalendar.YEAR),
                day.get(GregorianCalendar.MONTH), day.get(GregorianCalendar.DAY_OF_MONTH));
        if (toSunday) {
            c.add(GregorianCalendar.DAY_OF_MONTH, GregorianCalendar.SUNDAY - c.get(GregorianCalendar.DAY_OF_WEEK));
        }
        return c;
    }

    /** The first cell of the grid: the Sunday starting the month's first week (or the selected week). */
    private GregorianCalendar firstCell() {
        GregorianCalendar c = (GregorianCalendar) selected.clone();
        if (!weekOnly) {
            c.set(GregorianCalendar.DAY_OF_MONTH, 1);
        }
        return weekStart(c, true);
    }

    private int rows() {
        if (weekOnly) {
            return 1;
        }
        GregorianCalendar first = (GregorianCalendar) selected.clone();
        first.set(GregorianCalendar.DAY_OF_MONTH, 1);
        int cells = first.get(GregorianCalendar.DAY_OF_WEEK) - GregorianCalendar.SUNDAY
                + selected.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
        return (cells + 6) / 7;
    }

    private void moveTo(GregorianCalendar day, boolean isClick) {
        Calendar old = toCalendar(selected);
        Calendar oldWeek = toCalendar(weekStart(selected, true));
        selected.setTimeInMillis(weekStart(day, false).getTimeInMillis());
        Calendar now = toCalendar(selected);
        requestLayout();
        invalidate();
        if ((old.getYear() != now.getYear() || old.getMonth() != now.getMonth()) && monthListener != null) {
            monthListener.onMonthChange(now.getYear(), now.getMonth());
        }
        if (!oldWeek.equals(toCalendar(weekStart(selected, true))) && weekListener != null) {
            List<Calendar> week = new ArrayList<>();
            GregorianCalendar c = weekStart(selected, true);
            for (int i = 0; i < 7; i++, c.add(GregorianCalendar.DAY_OF_MONTH, 1)) {
                week.add(toCalendar(c));
            }
            weekListener.onWeekChange(week);
        }
        if (selectListener != null) {
            selectListener.onCalendarSelect(now, isClick);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize((int) (rows() * 44 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int rows = rows();
        float cellW = getWidth() / 7f;
        float cellH = getHeight() / (float) rows;
        int month = selected.get(GregorianCalendar.MONTH);
        GregorianCalendar c = firstCell();
        for (int i = 0; i < rows * 7; i++, c.add(GregorianCalendar.DAY_OF_MONTH, 1)) {
            boolean inMonth = c.get(GregorianCalendar.MONTH) == month;
            if (!inMonth && !weekOnly) {
                continue;
            }
            float cx = (i % 7 + 0.5f) * cellW;
            float cy = (i / 7 + 0.5f) * cellH;
            boolean isSelected = toCalendar(c).equals(toCalendar(selected));
            if (isSelected) {
                paint.setColor(Color.rgb(33, 150, 243));
                canvas.drawCircle(cx, cy, Math.min(cellW, cellH) * 0.4f, paint);
            }
            paint.setColor(isSelected ? Color.WHITE : inMonth ? Color.BLACK : Color.GRAY);
            canvas.drawText(String.valueOf(c.get(GregorianCalendar.DAY_OF_MONTH)), cx,
                    cy - (paint.descent() + paint.ascent()) / 2, paint);
            if (schemes.contains(toCalendar(c))) {
                paint.setColor(Color.rgb(244, 67, 54));
                canvas.drawCircle(cx, cy + cellH * 0.32f, 2.5f * density, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        float dx = event.getX() - downX;
        GregorianCalendar target = (GregorianCalendar) selected.clone();
        if (Math.abs(dx) > getWidth() / 6f && Math.abs(dx) > Math.abs(event.getY() - downY)) {
            // swipe left shows the next month (week), swipe right the previous one
            target.add(weekOnly ? GregorianCalendar.WEEK_OF_YEAR : GregorianCalendar.MONTH, dx < 0 ? 1 : -1);
            moveTo(target, false);
            return true;
        }
        int col = Math.min(6, Math.max(0, (int) (event.getX() / (getWidth() / 7f))));
        int row = Math.min(rows() - 1, Math.max(0, (int) (event.getY() / (getHeight() / (float) rows()))));
        GregorianCalendar tapped = firstCell();
        tapped.add(GregorianCalendar.DAY_OF_MONTH, row * 7 + col);
        if (weekOnly || tapped.get(GregorianCalendar.MONTH) == selected.get(GregorianCalendar.MONTH)) {
            moveTo(tapped, true);
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
