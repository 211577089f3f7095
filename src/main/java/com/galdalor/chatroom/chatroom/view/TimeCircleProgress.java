/*
 * Draws a grey full ring, then a blue arc from the top, clockwise, for current out of max, with
 * "Ns" in the middle. The setters store volatile values and call postInvalidate, which works from
 * any thread.
 */
package com.galdalor.chatroom.chatroom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring of the seconds left out of max, with the seconds in its middle. SetCurrent may be called off the main thread.
 */
public class TimeCircleProgress extends View {

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile int max;
    private volatile int current;

    public TimeCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        // The stroke is 8 dp and also serves as the inset, so the ring is not clipped at the
        // view's edges.
        ring.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(24 * getResources().getDisplayMetrics().density);
        text.setColor(Color.parseColor("#3073F4"));
    }

    public void SetMax(int max) {
        this.max = max;
        postInvalidate();
    }

    public void SetCurrent(int current) {
        this.current = current;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ring.getStrokeWidth();
        ring.setColor(Color.LTGRAY);
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, 0, 360, false, ring);
        ring.setColor(Color.parseColor("#3073F4"));
        // A max of zero or less draws no arc and avoids dividing by zero. For example, current 15
        // of max 60 gives 90°, and a current above max just draws a full ring.
        float sweep = max <= 0 ? 0 : 360f * Math.max(current, 0) / max;
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, -90, sweep, false, ring);
        // Shifting by half of descent plus ascent centres the digits vertically.
        canvas.drawText(current + "s", getWidth() / 2f, getHeight() / 2f - (text.descent() + text.ascent()) / 2, text);
    }
}
