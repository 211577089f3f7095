/*
 * Gives a video message a fixed label as its line in lists and reads no video content.
 */
package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.tencent.imsdk.v2.V2TIMMessage;

/**
 * A video message.
 */
public class VideoMessageBean extends TUIMessageBean {

    @Override
    public void onProcessMessage(V2TIMMessage message) {
        setExtra("[视频]");
    }
}
