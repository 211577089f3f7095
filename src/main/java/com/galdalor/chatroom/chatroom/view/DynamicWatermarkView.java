/*
 * Draws "nickname fansId" from a DynamicWaterConfig at a random spot and moves it every MOVE_MS.
 * setData sets the size and colour, show starts the repeating move, and release stops it and
 * clears the text.
 */
package com.galdalor.chatroom.chatroom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Watermark over the video that moves to a new random place every few seconds, so a recording shows who watched.
 */
public class DynamicWatermarkView extends View {

    private static final long MOVE_MS = 5000;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private DynamicWaterConfig config;
    private float x;
    private float y;
    /**
     * x falls in [0, width − text width] and the baseline y in [text size, height], so the text
     * stays inside the view. For example, width 1080 and text 300 px give x from 0 to 780. The
     * runnable then reschedules itself.
     */
    private final Runnable move = new Runnable() {
        @Override
        public void run() {
            // Math.max keeps the range at 0 when the text is wider than the view, which pins the
            // text to the left edge.
            float w = Math.max(0, getWidth() - paint.measureText(text()));
            float h = Math.max(0, getHeight() - paint.getTextSize());
            x = random.nextFloat() * w;
            y = paint.getTextSize() + random.nextFloat() * h;
            invalidate();
            postDelayed(this, MOVE_MS);
        }
    };

    public DynamicWatermarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(DynamicWaterConfig config) {
        this.config = config;
        paint.setTextSize(config.textSize);
        paint.setColor(config.color);
    }

    public void show() {
        // Removing the runnable first stops a second show call from starting a second loop.
        removeCallbacks(move);
        post(move);
    }

    public void release() {
        removeCallbacks(move);
        config = null;
        invalidate();
    }

    private String text() {
        return config == null ? "" : config.nickName + " " + config.fansId;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (config != null) canvas.drawText(text(), x, y, paint);
    }
}
