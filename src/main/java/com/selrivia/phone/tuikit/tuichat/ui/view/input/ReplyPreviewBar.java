/*
 * Layout container that fills itself with the reply preview layout when created. All three
 * standard view constructors run the same inflation, so the bar works whether it is built in code
 * or from XML.
 */
package com.selrivia.phone.tuikit.tuichat.ui.view.input;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.selrivia.phone.tuikit.tuichat.R;

public class ReplyPreviewBar extends RelativeLayout {
    public ReplyPreviewBar(Context context) {
        super(context);
        initViews();
    }
    public ReplyPreviewBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    public ReplyPreviewBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Passing this as the root attaches the inflated views directly under this RelativeLayout.
        inflate(getContext(), R.layout.reply_preview_layout, this);
    }
}
