/*
 * Drives a loading overlay whose text is a base string, zero to three animated dots, and a
 * slow-network hint shown after a configurable delay. All callbacks run on a main-looper Handler.
 * show(true) restarts both timers, while show(false) and release cancel them. Each timer callback
 * does nothing once the container is no longer visible, so a dot cycle also ends on its own when
 * the overlay is hidden elsewhere.
 */
package com.tencent.liteav.demo.player.demo;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;

public class PlayerLoadingPresenter {

    private static final String LOADING_SLOW_HINT_MS_KEY = "player_loading_slow_hint_ms";
    private static final long LOADING_SLOW_HINT_MS_MIN = 2000L;
    private static final long LOADING_SLOW_HINT_MS_MAX = 30000L;
    private static final long LOADING_SLOW_HINT_MS_DEFAULT = 8000L;
    private static final long LOADING_DOT_INTERVAL_MS = 450L;
    private static final String LOADING_TEXT_SLOW_HINT = " 网络较慢，仍在尝试加载";

    private final View loadingContainer;
    private final TextView loadingTextView;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private String loadingBaseText = "";
    private int loadingDotCount = 0;
    private boolean loadingShowSlowHint = false;
    private Runnable dotsRunnable;
    private Runnable timeoutRunnable;

    public PlayerLoadingPresenter(View loadingContainer, TextView loadingTextView) {
        this.loadingContainer = loadingContainer;
        this.loadingTextView = loadingTextView;
    }

    /**
     * Effects start before the container becomes visible. The first dot tick comes 450 ms later,
     * when it is visible. Calling show(true) again restarts the dot cycle and the slow-hint timer.
     */
    public void show(boolean show) {
        if (show) {
            startEffects();
        } else {
            stopEffects();
        }
        if (loadingContainer != null) {
            loadingContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null or empty baseText keeps the previous base text and counters; a non-empty one replaces
     * it and resets them.
     */
    public void show(boolean show, String baseText) {
        if (!TextUtils.isEmpty(baseText)) {
            loadingBaseText = baseText;
            loadingDotCount = 0;
            loadingShowSlowHint = false;
        }
        show(show);
    }

    /**
     * Stored values outside 2000..30000 ms fall back to 8000; for example 1000 gives 8000 and
     * 15000 stays 15000.
     */
    public long getSlowHintMs() {
        long value = SPUtils.getInstance().getLong(LOADING_SLOW_HINT_MS_KEY, LOADING_SLOW_HINT_MS_DEFAULT);
        if (value < LOADING_SLOW_HINT_MS_MIN || value > LOADING_SLOW_HINT_MS_MAX) {
            return LOADING_SLOW_HINT_MS_DEFAULT;
        }
        return value;
    }

    public void release() {
        stopEffects();
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    private void startEffects() {
        // Cancels pending callbacks first, so repeated calls never stack two dot chains or two
        // hint timers.
        stopEffects();
        loadingDotCount = 0;
        loadingShowSlowHint = false;
        renderText();
        dotsRunnable = new Runnable() {
            @Override
            public void run() {
                if (loadingContainer == null || loadingContainer.getVisibility() != View.VISIBLE) {
                    return;
                }
                // Cycles 0, 1, 2, 3, 0 dots, one step per 450 ms.
                loadingDotCount = (loadingDotCount + 1) % 4;
                renderText();
                // Reposts itself; the chain ends when stopEffects removes it or when the container
                // is hidden at run time.
                uiHandler.postDelayed(this, LOADING_DOT_INTERVAL_MS);
            }
        };
        timeoutRunnable = () -> {
            if (loadingContainer == null || loadingContainer.getVisibility() != View.VISIBLE) {
                return;
            }
            // One-shot: the hint stays until startEffects or a new base text clears the flag.
            loadingShowSlowHint = true;
            renderText();
        };
        uiHandler.postDelayed(dotsRunnable, LOADING_DOT_INTERVAL_MS);
        uiHandler.postDelayed(timeoutRunnable, getSlowHintMs());
    }

    private void stopEffects() {
        if (dotsRunnable != null) {
            uiHandler.removeCallbacks(dotsRunnable);
            dotsRunnable = null;
        }
        if (timeoutRunnable != null) {
            uiHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    private void renderText() {
        if (loadingTextView == null) {
            return;
        }
        // A null base text renders as an empty string.
        StringBuilder text = new StringBuilder(loadingBaseText == null ? "" : loadingBaseText);
        for (int i = 0; i < loadingDotCount; i++) {
            text.append(".");
        }
        if (loadingShowSlowHint) {
            text.append(LOADING_TEXT_SLOW_HINT);
        }
        loadingTextView.setText(text.toString());
    }
}
