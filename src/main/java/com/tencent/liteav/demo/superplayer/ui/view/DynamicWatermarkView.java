/*
 * Paints one line of watermark text at a spot chosen by two random fractions. While shown, it
 * picks a new spot every four seconds through a Runnable that posts itself again. setData()
 * supplies the text, show() starts the cycle, and hide() or release() stops it.
 */
package com.tencent.liteav.demo.superplayer.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

import com.tencent.liteav.demo.superplayer.model.entity.DynamicWaterConfig;

import java.util.Random;

/**
 * Draws the watermark tip over the video and moves it to another random place every few seconds
 * while shown, so it cannot be cropped away.
 */
public class DynamicWatermarkView extends View {
    private static final long MOVE_INTERVAL_MS = 4000;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    /**
     * Picks new fractions in 0..1, redraws, and reposts itself, so one chain keeps running until
     * its callbacks are removed.
     */
    private final Runnable move = new Runnable() {
        @Override
        public void run() {
            fx = random.nextFloat();
            fy = random.nextFloat();
            invalidate();
            postDelayed(this, MOVE_INTERVAL_MS);
        }
    };
    private String tip = "";
    private float fx;
    private float fy;

    public DynamicWatermarkView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(DynamicWaterConfig config) {
        tip = config == null || config.dynamicWatermarkTip == null ? "" : config.dynamicWatermarkTip;
        invalidate();
    }

    public void show() {
        setVisibility(VISIBLE);
        // Dropping any pending run first keeps repeated show() calls from starting a second chain.
        removeCallbacks(move);
        post(move);
    }

    public void hide() {
        removeCallbacks(move);
        setVisibility(GONE);
    }

    public void release() {
        removeCallbacks(move);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (TextUtils.isEmpty(tip)) return;
        float width = paint.measureText(tip);
        // The fraction scales only the free width, so the text stays inside the view. Example: a
        // 1000 px view, 200 px of text and fx 0.5 give x = 400.
        float x = fx * Math.max(0, getWidth() - width);
        // This is a baseline: -ascent puts the text's top at 0, and fy spreads it over the height
        // left after one line.
        float y = -paint.ascent() + fy * Math.max(0, getHeight() - paint.descent() + paint.ascent());
        canvas.drawText(tip, x, y, paint);
    }
}
