package com.selrivia.phone.tuicore.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A badge with an unread count; its layout gives the red round look.
 */
public class UnreadCountTextView extends AppCompatTextView {

    public UnreadCountTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
