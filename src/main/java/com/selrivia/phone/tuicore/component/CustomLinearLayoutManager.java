package com.selrivia.phone.tuicore.component;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The kit's linear layout manager.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
