package com.selrivia.phone.tuikit.tuichat.util;

import android.net.Uri;

import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean;
import com.selrivia.phone.tuikit.tuichat.config.TUIChatConfigs;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;

/**
 * Builds the messages the chat sends, from text or local files.
 */
public class ChatMessageBuilder {

    public static TUIMessageBean buildTextMessage(String text) {
        return bean(V2TIMManager.getMessageManager().createTextMessage(text));
    }

    public static TUIMessageBean buildImageMessage(Uri uri, String path) {
        return bean(V2TIMManager.getMessageManager().createImageMessage(path));
    }

    /** duration in milliseconds. */
    public static TUIMessageBean buildAudioMessage(String recordPath, int duration) {
        return bean(V2TIMManager.getMessageManager().createSoundMessage(recordPath, duration / 1000));
    }

    /** duration in milliseconds. */
    public static TUIMessageBean buildVideoMessage(String imgPath, String videoPath, int width, int height, long duration) {
        return bean(V2TIMManager.getMessageManager().createVideoMessage(videoPath, "mp4", (int) (duration / 1000), imgPath));
    }

    private static TUIMessageBean bean(V2TIMMessage message) {
        message.setNeedReadReceipt(TUIChatConfigs.getConfigs().getGeneralConfig().isShowRead());
        TUIMessageBean bean = new TUIMessageBean();
        bean.setCommonAttribute(message);
        return bean;
    }
}
