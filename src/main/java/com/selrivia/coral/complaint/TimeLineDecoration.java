/*
 * Draws a vertical timeline down the left of a RecyclerView. getItemOffsets pushes every item 100
 * px to the right, and onDraw, which paints beneath the item views, fills that strip with a blue
 * circle at each item's vertical centre and line segments joining it to its neighbours. The lines
 * are drawn per visible child, so together they read as one continuous line.
 */
package com.selrivia.coral.complaint;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class TimeLineDecoration extends RecyclerView.ItemDecoration {

    /**
     * One paint serves both circles and lines; its stroke width of 5 also sets the gap left
     * between a circle and its lines.
     */
    private Paint mPaint;

    public TimeLineDecoration() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLUE);
        mPaint.setStrokeWidth(5f);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // 获取左侧可用空间的宽度，可用空间是在ItemDecoration中设置的
            int width = layoutManager.getLeftDecorationWidth(child);


            // 获取这个child的目前所处的位置
            int position = parent.getChildAdapterPosition(child);


            // 画圆，我们规定圆心在左侧可用宽度的中心，半径为20
            float cx = width / 2;
            // The circle is centred vertically on the child; cx comes from the 100 px left offset,
            // so cx is 50.
            float cy = child.getTop() + child.getHeight() / 2;
            float radius = 20;
            canvas.drawCircle(cx, cy, radius, mPaint);



            // 画线
            if (parent.getAdapter().getItemCount() == 1) continue;

            // With one item the loop skips lines, so only the circle shows. The first item gets
            // only a downward segment, the last only an upward one, middle items both. Each
            // segment stops radius plus stroke width, 25 px, short of the centre: for a child with
            // top 0 and height 100, cy is 50, the downward line runs from 75 to 100 and the upward
            // one from 0 to 25.
            if (position == 0) {    //第一个Item
                canvas.drawLine(cx, cy + mPaint.getStrokeWidth() + radius, cx, child.getBottom(), mPaint);
            } else if (position == parent.getAdapter().getItemCount() - 1) {    // 最后一个Item
                canvas.drawLine(cx, child.getTop(), cx, cy - mPaint.getStrokeWidth() - radius, mPaint);
            } else {    // 中间元素
                canvas.drawLine(cx, cy + mPaint.getStrokeWidth() + radius, cx, child.getBottom(), mPaint);
                canvas.drawLine(cx, child.getTop(), cx, cy - mPaint.getStrokeWidth() - radius, mPaint);
            }

        }


    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);


    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // This reserved width is what getLeftDecorationWidth returns in onDraw, so changing it
        // moves the circles and lines.
        outRect.left = 100;
    }
}
