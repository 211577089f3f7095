package com.selrivia.phone.tuikit.tuichat.bean;

import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean;

/**
 * Posted on EventBus about a message; "5" tells that it was sent.
 */
public class NimMessageEvent {

    public final String code;
    public final TUIMessageBean messageBean;

    public NimMessageEvent(String code, TUIMessageBean messageBean) {
        this.code = code;
        this.messageBean = messageBean;
    }
}
