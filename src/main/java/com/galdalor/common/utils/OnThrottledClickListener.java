package com.galdalor.common.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that passes on at most one click a second, such as a send button tapped twice.
 */
public abstract class OnThrottledClickListener implements View.OnClickListener {

    private static final long INTERVAL = 1000;
    private long last = -INTERVAL;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - last >= INTERVAL) {
            last = now;
            onThrottledClick(v);
        }
    }

    public abstract void onThrottledClick(View v);
}
