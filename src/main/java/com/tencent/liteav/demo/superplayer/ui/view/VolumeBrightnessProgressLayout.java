/*
 * Builds, in code, an icon above a 0–100 horizontal bar. Callers pick the volume or brightness
 * icon with setImageResource(), set the percent, and call show().
 */
package com.tencent.liteav.demo.superplayer.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * The volume or brightness level shown during a vertical swipe: an icon and a 0–100 bar. It hides
 * a second after the last show().
 */
public class VolumeBrightnessProgressLayout extends LinearLayout {
    private final ImageView icon;
    private final ProgressBar progressBar;
    /**
     * Hides the layout. show() posts it with a one-second delay.
     */
    private final Runnable hide = () -> setVisibility(GONE);

    public VolumeBrightnessProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        icon = new ImageView(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        addView(icon);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Starts hidden, so nothing shows before the first show().
        setVisibility(GONE);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setImageResource(int resId) {
        icon.setImageResource(resId);
    }

    public void show() {
        setVisibility(VISIBLE);
        // Removing the queued hide first means only the timer from the latest show() runs.
        removeCallbacks(hide);
        postDelayed(hide, 1000);
    }
}
