package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.tencent.imsdk.v2.V2TIMMessage;

/**
 * A chat message as the kit's lists hold it, over the IM SDK's message.
 */
public class TUIMessageBean {

    private V2TIMMessage v2TIMMessage;

    public void setCommonAttribute(V2TIMMessage v2TIMMessage) {
        this.v2TIMMessage = v2TIMMessage;
    }

    public V2TIMMessage getV2TIMMessage() {
        return v2TIMMessage;
    }

    /** In seconds. */
    public long getMessageTime() {
        return v2TIMMessage.getTimestamp();
    }
}
