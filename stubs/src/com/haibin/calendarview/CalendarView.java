// Stand-in for haibin CalendarView (not served): a month grid, Sunday first, limited to a range of months; a tap
// selects a day, marked days get a dot, the selected day a filled circle, and in week mode only its week shows.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class CalendarView extends View {
    private final int curYear;
    private final int curMonth;
    private final int curDay;
    private final float cellHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int minMonth = Integer.MIN_VALUE;
    private int maxMonth = Integer.MAX_VALUE;
    private int shown = -1;
    private Calendar selected;
    private Map<String, Calendar> schemes = new HashMap<>();
    private boolean weekMode;
    private OnCalendarSelectListener selectListener;
    private OnViewChangeListener viewChangeListener;
    private OnMonthChangeListener monthChangeListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        java.util.Calendar now = java.util.Calendar.getInstance();
        curYear = now.get(java.util.Calendar.YEAR);
        curMonth = now.get(java.util.Calendar.MONTH) + 1;
        curDay = now.get(java.util.Calendar.DAY_OF_MONTH);
        selected = day(curYear, curMonth, curDay);
        // Cell size, text size and colours are fixed in this stub; the library's view takes them
        // from its XML attributes, such as its calendar height.
        cellHeight = 44 * getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public int getCurYear() {
        return curYear;
    }

    public int getCurMonth() {
        return curMonth;
    }

    public int getCurDay() {
        return curDay;
    }

    /** Whole months from the first to the second year and month; the days (-1 here) are not used. */
    public void setRange(int minYear, int minYearMonth, int minYearDay, int maxYear, int maxYearMonth, int maxYearDay) {
        minMonth = minYear * 12 + minYearMonth - 1;
        maxMonth = maxYear * 12 + maxYearMonth - 1;
    }

    /** One selected day is the only mode of this stand-in. */
    public void setSelectSingleMode() {
    }

    public Calendar getSelectedCalendar() {
        return selected;
    }

    public void setSchemeDate(Map<String, Calendar> schemeDate) {
        schemes = new HashMap<>(schemeDate);
        invalidate();
    }

    public void scrollToCurrent() {
        int month = curYear * 12 + curMonth - 1;
        if (month < minMonth || month > maxMonth) {
            if (selectListener != null) selectListener.onCalendarOutOfRange(day(curYear, curMonth, curDay));
            return;
        }
        show(curYear, curMonth, curDay, false);
    }

    /**
     * The smoothScroll flag is ignored here and in scrollToNext: the month changes at once, where
     * the library animates the page when it is true.
     */
    public void scrollToPre(boolean smoothScroll) {
        moveMonth(-1);
    }

    public void scrollToNext(boolean smoothScroll) {
        moveMonth(1);
    }

    /** Shows the month before or after within the range and selects its first day, or today in today's month. */
    private void moveMonth(int by) {
        int to = shownMonth() + by;
        if (to < minMonth || to > maxMonth) return;
        int year = to / 12;
        int month = to % 12 + 1;
        show(year, month, year == curYear && month == curMonth ? curDay : 1, false);
    }

    private void show(int year, int month, int day, boolean isClick) {
        int index = year * 12 + month - 1;
        boolean newMonth = index != shown;
        shown = index;
        selected = day(year, month, day);
        if (newMonth) {
            requestLayout();
            if (monthChangeListener != null) monthChangeListener.onMonthChange(year, month);
        }
        invalidate();
        if (selectListener != null) selectListener.onCalendarSelect(selected, isClick);
    }

    void setWeekMode(boolean weekMode) {
        this.weekMode = weekMode;
        requestLayout();
        if (viewChangeListener != null) viewChangeListener.onViewChange(!weekMode);
    }

    private int shownMonth() {
        return shown < 0 ? curYear * 12 + curMonth - 1 : shown;
    }

    private static Calendar day(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        return calendar;
    }

    /** Column of the month's first day (0 for Sunday) and the month's length. */
    private int[] layoutOfMonth() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(shownMonth() / 12, shownMonth() % 12, 1);
        return new int[]{c.get(java.util.Calendar.DAY_OF_WEEK) - 1, c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)};
    }

    private int selectedRow() {
        return (layoutOfMonth()[0] + selected.getDay() - 1) / 7;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] m = layoutOfMonth();
        int rows = weekMode ? 1 : (m[0] + m[1] + 6) / 7;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (rows * cellHeight));
    }

    /**
     * Draws the day cells only, with no bar of weekday names above them as the library's view has.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int[] m = layoutOfMonth();
        float cellWidth = getWidth() / 7f;
        int firstRow = weekMode ? selectedRow() : 0;
        for (int d = 1; d <= m[1]; d++) {
            int pos = m[0] + d - 1;
            if (weekMode && pos / 7 != firstRow) continue;
            float cx = (pos % 7 + 0.5f) * cellWidth;
            float cy = (pos / 7 - firstRow + 0.5f) * cellHeight;
            Calendar day = day(shownMonth() / 12, shownMonth() % 12 + 1, d);
            boolean isSelected = day.toString().equals(selected.toString());
            if (isSelected) {
                paint.setColor(0xFF1E88E5);
                canvas.drawCircle(cx, cy, cellHeight * 0.4f, paint);
            }
            Calendar marked = schemes.get(day.toString());
            if (marked != null && !marked.schemes.isEmpty()) {
                paint.setColor(isSelected ? Color.WHITE : 0xFFFF7043);
                canvas.drawCircle(cx, cy + cellHeight * 0.28f, cellHeight * 0.05f, paint);
            }
            boolean today = day.getYear() == curYear && day.getMonth() == curMonth && d == curDay;
            paint.setColor(isSelected ? Color.WHITE : today ? 0xFF1E88E5 : 0xFF333333);
            canvas.drawText(String.valueOf(d), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int[] m = layoutOfMonth();
            int row = (int) (event.getY() / cellHeight) + (weekMode ? selectedRow() : 0);
            int d = row * 7 + (int) (event.getX() / (getWidth() / 7f)) - m[0] + 1;
            if (d >= 1 && d <= m[1]) {
                show(shownMonth() / 12, shownMonth() % 12 + 1, d, true);
            }
            performClick();
        }
        return true;
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        selectListener = listener;
    }

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        viewChangeListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnViewChangeListener {
        void onViewChange(boolean isMonthView);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }
}
