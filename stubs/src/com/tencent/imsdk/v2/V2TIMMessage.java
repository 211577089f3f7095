// Stand-in for the Tencent IM SDK's message: the message a send produced.
package com.tencent.imsdk.v2;

public class V2TIMMessage {
    String msgID;
    String sender;

    public String getMsgID() {
        return msgID;
    }
}
