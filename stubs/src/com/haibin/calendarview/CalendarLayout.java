// Stand-in for haibin CalendarView's layout (not served): holds a CalendarView and a content view below it;
// shrinking shows the selected day's week only, expanding the whole month. A drag up on it shrinks, a drag
// down expands once the content is scrolled to its top.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class CalendarLayout extends LinearLayout {
    private final int slop;
    private CalendarView calendarView;
    private CalendarScrollView content;
    private boolean expand = true;
    private float downY;

    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CalendarView) calendarView = (CalendarView) child;
            if (child instanceof CalendarScrollView) content = (CalendarScrollView) child;
        }
    }

    public boolean isExpand() {
        return expand;
    }

    public void expand() {
        setExpand(true);
    }

    public void shrink() {
        setExpand(false);
    }

    private void setExpand(boolean expand) {
        if (this.expand == expand) return;
        this.expand = expand;
        calendarView.setWeekMode(!expand);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - downY;
            if (expand && dy < -slop) {
                shrink();
                return true;
            }
            if (!expand && dy > slop && content != null && content.isScrollToTop()) {
                expand();
                return true;
            }
        }
        return false;
    }

    /** The content below the calendar: the calendar expands on a drag down only when this is at its top. */
    public interface CalendarScrollView {
        boolean isScrollToTop();
    }
}
