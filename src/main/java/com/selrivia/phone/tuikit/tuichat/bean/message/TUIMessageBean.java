package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.tencent.imsdk.v2.V2TIMMessage;

import java.io.Serializable;

/**
 * A chat message as the kit holds it, over the IM SDK's message.
 */
public class TUIMessageBean implements Serializable {

    private V2TIMMessage v2TIMMessage;

    public void setCommonAttribute(V2TIMMessage v2TIMMessage) {
        this.v2TIMMessage = v2TIMMessage;
    }

    /** Reads what a kind of message shows from its element; a message with nothing of its own to read keeps this. */
    public void onProcessMessage(V2TIMMessage v2TIMMessage) {
    }

    public V2TIMMessage getV2TIMMessage() {
        return v2TIMMessage;
    }

    /** The group the message belongs to, or null for a one-to-one message. */
    public String getGroupId() {
        return v2TIMMessage.getGroupID();
    }
}
