/*
 * A LinearLayout that the calendar library's CalendarLayout can query, as a CalendarScrollView,
 * for whether its content is scrolled to the top. The answer is delegated to the activity given
 * through setActivity.
 */
package com.selrivia.coral.noti.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.haibin.calendarview.CalendarLayout;
import com.selrivia.coral.main.FragmentAdapter;
import com.selrivia.coral.noti.CalendarStudyActivity;

public class CalendarLinearLayout extends LinearLayout implements CalendarLayout.CalendarScrollView {

    private FragmentAdapter mAdapter;

    private CalendarStudyActivity calendarStudyActivity;

    public CalendarLinearLayout(Context context) {
        super(context);
    }

    public CalendarLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns false until setActivity has supplied an activity, so before that the layout never
     * reports being at the top.
     */
    @Override
    public boolean isScrollToTop() {
        if (calendarStudyActivity != null) {
            return calendarStudyActivity.isScrollTop();
        } else {
            return false;
        }
    }

    public void setActivity(CalendarStudyActivity calendarStudyActivity) {
        this.calendarStudyActivity = calendarStudyActivity;
    }
}
