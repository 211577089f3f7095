/*
 * A RecyclerView that replaces the height limit given by its parent, so it measures itself tall
 * enough to lay out every item.
 */
package com.selrivia.coral.noti;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class NoScrollRecyclerView extends RecyclerView {
    public NoScrollRecyclerView(Context context) {
        super(context);
    }

    public NoScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The height is capped at Integer.MAX_VALUE>>2 because MeasureSpec keeps the mode in the top
     * two bits, so the size has to fit in the remaining 30 bits. The width spec passes through
     * unchanged.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Measure with an unbounded AT_MOST height so all items are laid out
        int heightSpec_new = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, heightSpec_new);
    }
}
