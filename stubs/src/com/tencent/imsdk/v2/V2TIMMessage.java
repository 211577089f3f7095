// Stand-in for the Tencent IM SDK's message: id, sender, receiver, time in seconds and a custom element.
package com.tencent.imsdk.v2;

public class V2TIMMessage {
    String msgID;
    String sender;
    String receiver;
    private long timestamp;
    private V2TIMCustomElem customElem;

    V2TIMMessage() {
    }

    V2TIMMessage(String sender, String receiver, long timestamp, V2TIMCustomElem customElem) {
        this.sender = sender;
        this.receiver = receiver;
        this.timestamp = timestamp;
        this.customElem = customElem;
    }

    public String getMsgID() {
        return msgID;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public V2TIMCustomElem getCustomElem() {
        return customElem;
    }
}
