/*
 * Draws its text at an offset that a frame Runnable raises by the speed every 16 ms, wrapping back
 * once the text has passed the left edge. The loop runs only while scrolling is on and the view is
 * attached. setScroll() starts and stops it, and so do the attach and detach callbacks.
 */
package com.tencent.liteav.demo.superplayer.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * One line of text that scrolls from right to left across the player, again and again, while
 * scrolling is on. Text size is in pixels; speed is in pixels per frame of about 16 ms.
 */
public class MarqueeTextView extends View {
    private static final long FRAME_MS = 16;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            offset += speed;
            // Example: a 500 px view and 200 px of text wrap once the offset passes 700, about 700
            // frames at speed 1.
            if (offset > getWidth() + paint.measureText(text)) offset = 0;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };
    private String text = "";
    private float speed = 1f;
    private float offset;
    private boolean scroll;

    public MarqueeTextView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setText(CharSequence value) {
        text = value == null ? "" : value.toString();
        // Starting again at offset 0 brings new text in from the right edge.
        offset = 0;
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setTextSize(float px) {
        paint.setTextSize(px);
        // The height from onMeasure() depends on the font's ascent and descent, so a size change
        // needs a new layout.
        requestLayout();
    }

    public void setTextSpeed(float pxPerFrame) {
        speed = pxPerFrame;
    }

    public void setScroll(boolean scroll) {
        this.scroll = scroll;
        // Removing first keeps at most one frame chain running. Before attachment only the flag is
        // stored.
        removeCallbacks(frame);
        if (scroll && isAttachedToWindow()) post(frame);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-applies the stored flag, so scrolling that was turned on before attachment starts
        // now.
        setScroll(scroll);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is one line of text plus vertical padding; the width is whatever the parent
        // offers.
        int height = (int) Math.ceil(paint.descent() - paint.ascent()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // At offset 0 the text begins at the inner right edge and lies out of view to its right.
        float x = getWidth() - getPaddingRight() - offset;
        canvas.drawText(text, x, getPaddingTop() - paint.ascent(), paint);
    }
}
