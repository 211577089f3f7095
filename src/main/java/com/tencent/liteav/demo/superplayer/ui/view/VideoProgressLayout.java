/*
 * Builds, in code, a vertical stack of a white time label over a horizontal bar, hidden until
 * show(). Callers set the text and a percent progress and then call show(), which arms a
 * one-second hide timer.
 */
package com.tencent.liteav.demo.superplayer.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The seek preview shown while the user drags or swipes: the target time and a bar. It hides a
 * second after the last show().
 */
public class VideoProgressLayout extends LinearLayout {
    private final TextView timeText;
    private final ProgressBar progressBar;
    private final Runnable hide = () -> setVisibility(GONE);

    public VideoProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        timeText = new TextView(context);
        timeText.setTextColor(Color.WHITE);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // With a max of 100, setProgress() takes a percent; the bar clamps values outside 0..100.
        progressBar.setMax(100);
        addView(timeText);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setTimeText(String text) {
        timeText.setText(text);
    }

    public void show() {
        setVisibility(VISIBLE);
        // Cancelling the queued hide before posting a new one restarts the second on each call.
        removeCallbacks(hide);
        postDelayed(hide, 1000);
    }
}
