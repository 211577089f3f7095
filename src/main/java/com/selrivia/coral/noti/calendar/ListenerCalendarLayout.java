/*
 * A CalendarLayout that watches touch events to report a downward drag and a finger lift to an
 * OnDownListener. Every event is still passed on to the library's own handling.
 */
package com.selrivia.coral.noti.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.haibin.calendarview.CalendarLayout;

public class ListenerCalendarLayout extends CalendarLayout {
    
    private OnDownListener mListener;
    /**
     * Pixel threshold: a drag must move more than this far from the recorded start Y to count.
     */
    int downYSize = 60;

    public ListenerCalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mineDownY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (mListener != null) {
                    mListener.onUp();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                int currentMoveY = (int) ev.getRawY();
                // A zero start Y means it was reset after an earlier drag crossed the threshold,
                // so the current position becomes the new reference.
                if (mineDownY == 0){
                    mineDownY = currentMoveY;
                }

                int abs = Math.abs(currentMoveY - mineDownY);
                // For example, with start Y 300, moving to 361 fires onDown and resets. Moving to
                // 239 passes 60 upward, which only resets and fires no callback.
                if (currentMoveY > mineDownY + downYSize) {
                    if (mListener!=null) {
                        mListener.onDown();
                    }
                    mineDownY = 0;
                }else {
                    if (abs > downYSize){
                        mineDownY = 0;
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /*********** 手势监听 ************/
    int mineDownY = 0;
    public void setListener(OnDownListener listener) {
        mListener = listener;
    }

    public interface OnDownListener {
        void onDown();
        void onUp();
    }
    
    
}
