package com.tencent.liteav.demo.superplayer.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * The player's progress bar. Besides the whole-step progress it keeps where the finger is as a
 * fraction of the track, so long videos can be sought finer than one step.
 */
public class PointSeekBar extends SeekBar {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(PointSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(PointSeekBar seekBar);

        void onStopTrackingTouch(PointSeekBar seekBar);
    }

    private double touchFraction = -1;

    public PointSeekBar(Context context) {
        super(context);
    }

    public PointSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(PointSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(PointSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(PointSeekBar.this);
                touchFraction = -1;
            }
        });
    }

    /** The finger's place on the track while it is down, otherwise progress / max. */
    public double getProgressFraction() {
        if (touchFraction >= 0) return touchFraction;
        return getMax() > 0 ? (double) getProgress() / getMax() : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int track = getWidth() - getPaddingLeft() - getPaddingRight();
        if (track > 0 && event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
            touchFraction = Math.max(0, Math.min(1, (event.getX() - getPaddingLeft()) / (double) track));
        }
        return super.onTouchEvent(event);
    }
}
