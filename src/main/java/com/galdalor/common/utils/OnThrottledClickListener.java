package com.galdalor.common.utils;

import android.view.View;

/**
 * Click listener that passes on at most one click a second, such as a send button tapped twice.
 */
public abstract class OnThrottledClickListener extends NoDoubleClickListener {

    @Override
    protected void onNoDoubleClick(View v) {
        onThrottledClick(v);
    }

    public abstract void onThrottledClick(View v);
}
