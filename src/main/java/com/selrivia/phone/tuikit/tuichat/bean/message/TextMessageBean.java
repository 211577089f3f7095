/*
 * Reads the text element's text and uses it both as the message text and as its line in lists.
 */
package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.tencent.imsdk.v2.V2TIMMessage;

/**
 * A text message.
 */
public class TextMessageBean extends TUIMessageBean {
    private String text;

    @Override
    public void onProcessMessage(V2TIMMessage message) {
        text = message.getTextElem().getText();
        setExtra(text);
    }

    public String getText() {
        return text;
    }
}
