package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.tencent.imsdk.v2.V2TIMMessage;

/**
 * A chat record: several messages forwarded as one.
 */
public class MergeMessageBean extends TUIMessageBean {

    @Override
    public void onProcessMessage(V2TIMMessage message) {
        setExtra("[聊天记录]");
    }
}
