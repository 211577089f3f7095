// Stand-in for the Tencent IM SDK's message: sender, receiver, time in seconds and a custom element.
package com.tencent.imsdk.v2;

public class V2TIMMessage {
    final String sender;
    final String receiver;
    private final long timestamp;
    private final V2TIMCustomElem customElem;

    V2TIMMessage(String sender, String receiver, long timestamp, V2TIMCustomElem customElem) {
        this.sender = sender;
        this.receiver = receiver;
        this.timestamp = timestamp;
        this.customElem = customElem;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public V2TIMCustomElem getCustomElem() {
        return customElem;
    }
}
