/*
 * Draws a translucent dark rectangle over its bounds, with light vertical lines on the left and
 * right edges, for use as a row background. Alpha and colour filters are ignored, and opacity is
 * always reported as translucent.
 */
package com.tencent.liteav.demo.superplayer.ui.view.node;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DottedRectangleDrawable extends Drawable {
    private Paint paint = new Paint();
    /**
     * Paint for the two side lines: 4 px wide, translucent white.
     */
    private Paint pathBg;
    private Path path;


    public DottedRectangleDrawable(float radius) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#40000000"));

        pathBg = new Paint();
        pathBg.setStyle(Paint.Style.FILL_AND_STROKE);
        pathBg.setStrokeWidth(4f);
        pathBg.setAntiAlias(true);
        pathBg.setColor(Color.parseColor("#2DFFFFFF"));
        path = new Path();
    }


    @Override
    public void draw(@NonNull Canvas canvas) {
        // The edges are recomputed from the current bounds on every draw, so the shape follows
        // setBounds. The path is reset first so earlier rectangles do not pile up.
        int width = this.getBounds().width();
        int height = this.getBounds().height();
        float l = this.getBounds().left;
        float t = this.getBounds().top;
        float r = l + width;
        float b = t + height;
        path.reset();
        path.addRect(l, t, r, b, Path.Direction.CW);
        canvas.drawPath(path, paint);
        // Only the left and right edges get a line, drawn over the fill; the top and bottom get
        // none.
        canvas.drawLine(l,t,l,b,pathBg);
        canvas.drawLine(r,t,r,b,pathBg);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
