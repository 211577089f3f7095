/*
 * A NestedScrollView with an optional height cap, taken from a layout attribute or set in code;
 * the cap rewrites the height measure spec before normal measuring.
 */
package com.selrivia.coral.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

import com.selrivia.coral.R;

public class MaxHeightNestedScrollView extends NestedScrollView {

    /**
     * A value of 0 or less means no cap; init replaces -1 with the attribute value, or 0 when the
     * attribute is absent.
     */
    private int maxHeight = -1;

    public MaxHeightNestedScrollView(Context context) {
        this(context, null);
    }

    public MaxHeightNestedScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxHeightNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MaxHeightNestedScrollView, defStyleAttr, 0);
        // Index 0 is the first attribute declared in the MaxHeightNestedScrollView styleable.
        maxHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * Takes effect on the next measure pass; nothing here requests a layout.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a cap of 600 under an EXACTLY 400 parent gives AT_MOST 400, and under
        // UNSPECIFIED it gives AT_MOST 600. AT_MOST is used even for an EXACTLY parent, so the
        // view may come out shorter than the parent asked.
        if (maxHeight > 0) {
            int height = maxHeight;
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
