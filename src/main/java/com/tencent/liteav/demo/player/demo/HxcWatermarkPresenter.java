/*
 * Manages the overlay views for a dynamic watermark and a scrolling marquee inside one
 * FrameLayout. Each setup method adds its view to the overlay the first time, then updates the
 * view's data and an enabled flag. show and hide act only on those flags and views. release
 * removes every child of the overlay and clears the references, so a later setup builds fresh
 * views.
 */
package com.tencent.liteav.demo.player.demo;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.liteav.demo.superplayer.model.entity.DynamicWaterConfig;
import com.tencent.liteav.demo.superplayer.ui.view.DynamicWatermarkView;
import com.tencent.liteav.demo.superplayer.ui.view.MarqueeTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态水印和跑马灯管理器。
 */
public class HxcWatermarkPresenter {

    private final FrameLayout overlay;
    private DynamicWatermarkView watermarkView;
    private MarqueeTextView marqueeView;
    /**
     * True only when the config has a non-empty tip; show reads it.
     */
    private boolean watermarkEnabled = false;
    /**
     * True only when the parsed marquee text is non-empty.
     */
    private boolean marqueeEnabled = false;

    public HxcWatermarkPresenter(FrameLayout overlay) {
        this.overlay = overlay;
    }

    public void setupDynamicWatermark(Context context, DynamicWaterConfig config, float transparency) {
        if (overlay == null || context == null) {
            return;
        }
        // Reused across setups so a repeated call does not add another view to the overlay.
        if (watermarkView == null) {
            watermarkView = new DynamicWatermarkView(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            overlay.addView(watermarkView, params);
        }
        watermarkView.setData(config);
        watermarkView.setAlpha(transparency);
        // Stays hidden after setup; show decides whether it appears.
        watermarkView.hide();
        watermarkEnabled = config != null && !TextUtils.isEmpty(config.dynamicWatermarkTip);
    }

    public void setupMarquee(Context context, String param) {
        if (overlay == null || context == null) {
            return;
        }
        if (marqueeView == null) {
            marqueeView = new MarqueeTextView(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            marqueeView.setLayoutParams(layoutParams);
            marqueeView.setBackgroundColor(0x80333333);
            // Paddings in dp are converted to pixels for the current screen density.
            int padding = dpToPx(context, 6);
            int paddingV = dpToPx(context, 8);
            marqueeView.setPadding(padding, paddingV, padding, paddingV);
            overlay.addView(marqueeView);
        }
        // Empty input disables the marquee and clears its text but leaves the view in the overlay.
        if (TextUtils.isEmpty(param)) {
            marqueeEnabled = false;
            marqueeView.setText("");
            return;
        }
        try {
            JSONObject inputValue = new JSONObject(param);
            String copyright = inputValue.optString("inputValue");
            int copyrightTrans = inputValue.optInt("copyrightTrans");
            // The view is made visible here, before show is called.
            marqueeView.setVisibility(View.VISIBLE);
            marqueeView.setScroll(true);
            marqueeView.setText(copyright);
            marqueeView.setTextColor(Color.WHITE);
            marqueeView.setTextSpeed(1f);
            marqueeView.setTextSize(dpToPx(context, 15));
            marqueeView.setAlpha(copyrightTrans / 100.f);
            marqueeEnabled = !TextUtils.isEmpty(copyright);
        } catch (JSONException exception) {
            marqueeEnabled = false;
            marqueeView.setText("");
        }
    }

    public void show() {
        // With nothing enabled, the overlay's visibility is left as it was.
        if (overlay == null || (!watermarkEnabled && !marqueeEnabled)) {
            return;
        }
        overlay.setVisibility(View.VISIBLE);
        if (watermarkView != null) {
            if (watermarkEnabled) {
                watermarkView.show();
            } else {
                watermarkView.hide();
            }
        }
        if (marqueeView != null) {
            marqueeView.setVisibility(marqueeEnabled ? View.VISIBLE : View.GONE);
        }
    }

    public void hide() {
        if (watermarkView != null) {
            watermarkView.hide();
        }
        if (marqueeView != null) {
            marqueeView.setVisibility(View.GONE);
        }
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
    }

    public void release() {
        if (watermarkView != null) {
            watermarkView.release();
        }
        if (overlay != null) {
            // Removes all overlay children, not only the two views created here.
            overlay.removeAllViews();
        }
        watermarkView = null;
        marqueeView = null;
        watermarkEnabled = false;
        marqueeEnabled = false;
    }

    private int dpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 6dp at density 2.75 is 16.5 + 0.5 = 17.0, giving 17.
        return (int) (dp * scale + 0.5f);
    }
}
