/*
 * Shows a conversation's picture by passing its icon URL to GlideEngine, which loads the image
 * into this view; the constructor lets it be built in code with null attributes.
 */
package com.selrivia.phone.tuikit.tuiconversation.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.selrivia.phone.tuicore.component.imageEngine.impl.GlideEngine;
import com.selrivia.phone.tuikit.tuiconversation.bean.ConversationInfo;

/**
 * A conversation's icon.
 */
public class ConversationIconView extends AppCompatImageView {

    public ConversationIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setConversation(ConversationInfo conversation) {
        GlideEngine.loadImage(this, conversation.getIconUrl());
    }
}
