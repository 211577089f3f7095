/*
 * While scroll is on, draws its text itself, starting at the right edge and moving left by speed ×
 * density pixels each animation frame. With scroll off, normal TextView drawing is used.
 */
package com.galdalor.chatroom.chatroom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One-line text that, with scroll on, runs from right to left over and over, speed px a frame (times the density).
 */
public class MarqueeTextView extends AppCompatTextView {

    private boolean scroll;
    private float speed = 1f;
    private float offset;

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }

    public void setScroll(boolean scroll) {
        this.scroll = scroll;
        offset = 0;
        invalidate();
    }

    public void setTextSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!scroll) {
            super.onDraw(canvas);
            return;
        }
        float width = getPaint().measureText(getText().toString());
        getPaint().setColor(getCurrentTextColor());
        canvas.drawText(getText().toString(), getWidth() - offset, getBaseline(), getPaint());
        offset += speed * getResources().getDisplayMetrics().density;
        // Resets once the text's right end has passed the left edge; for example, width 400 and
        // text 300 reset when offset goes above 700.
        if (offset > getWidth() + width) offset = 0;
        // Asking for the next frame from inside onDraw keeps the loop going only while scroll
        // stays on.
        postInvalidateOnAnimation();
    }
}
