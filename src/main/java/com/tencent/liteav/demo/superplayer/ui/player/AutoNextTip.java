/*
 * Shows a countdown overlay and calls the listener when three one-second ticks on a main-looper
 * Handler run out, or sooner when the overlay is tapped. start() sets the running flag, shows the
 * view and schedules tick. Each tick decrements and reschedules itself until zero, then calls
 * fire(). fire() calls cancel() before the listener, so the overlay is hidden and the flag cleared
 * before the host switches episodes.
 */
package com.tencent.liteav.demo.superplayer.ui.player;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tencent.liteav.demo.superplayer.R;

/**
 * 自动播放下一集倒计时浮层。
 * <p>
 * 显示后按秒倒计时，归零或点击浮层时回调 {@link Listener#onAutoNext()}。
 * 只管计时和显示，实际切集由宿主在回调里处理。
 */
public class AutoNextTip {

    private static final int COUNTDOWN_SECONDS = 3;

    public interface Listener {
        void onAutoNext();
    }

    private final View root;
    private final TextView countView;
    /**
     * Bound to the main looper, so tick runs on the UI thread where the TextView can be updated.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int left;
    private boolean running;
    private Listener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // After cancel() clears the flag, a tick that still runs stops here and does not
            // reschedule.
            if (!running) {
                return;
            }
            left--;
            // Starting from 3, the ticks show 2s and 1s, then fire at 0, about three seconds after
            // start().
            if (left <= 0) {
                fire();
            } else {
                countView.setText(left + "s");
                handler.postDelayed(this, 1000L);
            }
        }
    };

    public AutoNextTip(View root) {
        this.root = root;
        countView = root.findViewById(R.id.superplayer_auto_next_count);
        root.setVisibility(View.GONE);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击浮层立即播放下一集
                fire();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** 显示浮层并启动倒计时；已在计时或浮层未挂载时不做处理。 */
    public void start() {
        // Starts nothing when the overlay has no parent view.
        if (running || root.getParent() == null) {
            return;
        }
        running = true;
        left = COUNTDOWN_SECONDS;
        countView.setText(left + "s");
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
        // Drops any pending tick so only one countdown chain is ever queued.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000L);
    }

    /** 取消倒计时并隐藏浮层。 */
    public void cancel() {
        running = false;
        handler.removeCallbacks(tick);
        root.setVisibility(View.GONE);
    }

    private void fire() {
        // Once the countdown has fired or been cancelled, a tap does nothing, so the listener runs
        // at most once per start().
        if (!running) {
            return;
        }
        cancel();
        Listener cb = listener;
        if (cb != null) {
            cb.onAutoNext();
        }
    }
}
