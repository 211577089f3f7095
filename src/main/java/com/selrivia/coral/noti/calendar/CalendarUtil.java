/*
 * Static helpers for the calendar screen: zero-padded day text, a weekday label from a 0–6 index,
 * and a fade-and-slide animation that shows or hides a toolbar view.
 */
package com.selrivia.coral.noti.calendar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class CalendarUtil {

    /**
     * Any value up to 9 gets a leading 0, e.g. 7 becomes "07", while 12 stays "12".
     */
    public static String getShowDay(int day){
        return day > 9 ? day + "" : "0" + day;
    }

    /**
     * Index 0 maps to Sunday through 6 for Saturday; any other value returns an empty string.
     */
    public static String getSelectWeek(int week) {
        String selectWeek = "";
        switch (week) {
            case 0 : selectWeek = "星期日";break;
            case 1 : selectWeek = "星期一";break;
            case 2 : selectWeek = "星期二";break;
            case 3 : selectWeek = "星期三";break;
            case 4 : selectWeek = "星期四";break;
            case 5 : selectWeek = "星期五";break;
            case 6 : selectWeek = "星期六";break;
        }
        return selectWeek;
    }

    /**
     * When isMonthView is true the view fades in and slides down from one view-height above over
     * 120 ms; otherwise it fades out and slides up over 80 ms.
     */
    public static void enterAnimator(final View mRelativeTool, final boolean isMonthView) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(mRelativeTool, "alpha", isMonthView ? 0 : 1, isMonthView ? 1 : 0);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(mRelativeTool, "translationY", isMonthView ? -mRelativeTool.getHeight() : 0, isMonthView ? 0 : -mRelativeTool.getHeight());
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(isMonthView ? 120L : 80L);
        animatorSet.playTogether(anim, anim2);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mRelativeTool.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The view is made visible at the start in both cases so the exit animation can be
                // seen; hiding takes effect only here, when GONE is set at the end.
                mRelativeTool.setVisibility(isMonthView ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.start();
    }

}
