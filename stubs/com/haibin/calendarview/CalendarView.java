// Stand-in for the CalendarView library's CalendarView: one month as a grid of days (Sunday first), marked days
// drawn on a circle of their scheme color; moves between months and reports the shown month and tapped days.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The library's widget pages months with a week bar, days of adjacent months, a selected-day mark
 * and range limits; this stub draws one bare month and never calls onCalendarOutOfRange.
 */
public class CalendarView extends View {
    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Map<String, Calendar> schemes = new HashMap<>();
    private OnMonthChangeListener onMonthChangeListener;
    private OnCalendarSelectListener onCalendarSelectListener;
    private int year;
    /** 1-based. */
    private int month;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        java.util.Calendar now = java.util.Calendar.getInstance();
        year = now.get(java.util.Calendar.YEAR);
        month = now.get(java.util.Calendar.MONTH) + 1;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * smoothScroll is ignored: the month changes at once.
     */
    public void scrollToPre(boolean smoothScroll) {
        showMonth(year, month - 1);
    }

    public void scrollToNext(boolean smoothScroll) {
        showMonth(year, month + 1);
    }

    /**
     * The day is ignored: only its month is shown and, unlike the library, no day becomes selected
     * or is reported.
     */
    public void scrollToCalendar(int year, int month, int day) {
        showMonth(year, month);
    }

    /** The listener is told the month shown now, and then every month shown later. */
    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        onMonthChangeListener = listener;
        listener.onMonthChange(year, month);
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        onCalendarSelectListener = listener;
    }

    public void setSchemeDate(Map<String, Calendar> schemes) {
        this.schemes = schemes;
        invalidate();
    }

    private void showMonth(int newYear, int newMonth) {
        java.util.Calendar c = new GregorianCalendar(newYear, newMonth - 1, 1);
        if (c.get(java.util.Calendar.YEAR) == year && c.get(java.util.Calendar.MONTH) + 1 == month) return;
        year = c.get(java.util.Calendar.YEAR);
        month = c.get(java.util.Calendar.MONTH) + 1;
        invalidate();
        if (onMonthChangeListener != null) onMonthChangeListener.onMonthChange(year, month);
    }

    /** Blank cells before the 1st of the shown month. */
    private int offset() {
        return new GregorianCalendar(year, month - 1, 1).get(java.util.Calendar.DAY_OF_WEEK) - 1;
    }

    private int daysInMonth() {
        return new GregorianCalendar(year, month - 1, 1).getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    private Calendar day(int day) {
        Calendar c = new Calendar();
        c.setYear(year);
        c.setMonth(month);
        c.setDay(day);
        Calendar marked = schemes.get(c.toString());
        return marked != null ? marked : c;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width * 6 / 7, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f, cellHeight = getHeight() / 6f;
        paint.setTextSize(Math.min(cellWidth, cellHeight) / 2.5f);
        for (int d = 1; d <= daysInMonth(); d++) {
            int cell = offset() + d - 1;
            float cx = (cell % 7 + 0.5f) * cellWidth, cy = (cell / 7 + 0.5f) * cellHeight;
            Calendar c = day(d);
            if (c.getSchemeColor() != 0) {
                paint.setColor(c.getSchemeColor());
                canvas.drawCircle(cx, cy, Math.min(cellWidth, cellHeight) * 0.4f, paint);
            }
            paint.setColor(c.getSchemeColor() != 0 ? Color.WHITE : Color.DKGRAY);
            canvas.drawText(String.valueOf(d), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int cell = (int) (event.getY() / (getHeight() / 6f)) * 7 + (int) (event.getX() / (getWidth() / 7f));
            int d = cell - offset() + 1;
            if (d >= 1 && d <= daysInMonth() && onCalendarSelectListener != null) {
                onCalendarSelectListener.onCalendarSelect(day(d), true);
            }
            performClick();
        }
        return true;
    }
}
