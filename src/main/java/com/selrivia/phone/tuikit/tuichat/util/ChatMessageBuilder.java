/*
 * Turns text, pictures, recordings, videos and card payloads into chat message beans. Each builder
 * asks the IM SDK's message manager for a raw message. bean() then sets the read-receipt flag from
 * the chat config and loads the raw message into the matching bean subclass. mergeCloudCustomData
 * edits the cloud custom data of any bean's message.
 */
package com.selrivia.phone.tuikit.tuichat.util;

import android.net.Uri;

import com.selrivia.phone.tuikit.tuichat.bean.message.CustomCardMessageBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.ImageMessageBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.SoundMessageBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.TextMessageBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.VideoMessageBean;
import com.selrivia.phone.tuikit.tuichat.config.TUIChatConfigs;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Makes the messages the screens send.
 */
public class ChatMessageBuilder {

    public static TUIMessageBean buildTextMessage(String text) {
        return bean(new TextMessageBean(), V2TIMManager.getMessageManager().createTextMessage(text));
    }

    /** The picture at path, or null when there is no such file. */
    public static TUIMessageBean buildImageMessage(Uri uri, String path) {
        if (path == null || !new File(path).isFile()) return null;
        return bean(new ImageMessageBean(), V2TIMManager.getMessageManager().createImageMessage(path));
    }

    /** duration in milliseconds. */
    public static TUIMessageBean buildAudioMessage(String recordPath, int duration) {
        // The SDK is given whole seconds, truncated: 2500 ms becomes 2, and anything under 1000 ms
        // becomes 0.
        return bean(new SoundMessageBean(), V2TIMManager.getMessageManager().createSoundMessage(recordPath, duration / 1000));
    }

    /** duration in milliseconds. */
    public static TUIMessageBean buildVideoMessage(String imgPath, String videoPath, int width, int height, long duration) {
        // The video goes out with format "mp4" and whole seconds, truncated the same way: 61999 ms
        // becomes 61.
        return bean(new VideoMessageBean(), V2TIMManager.getMessageManager().createVideoMessage(videoPath, "mp4", (int) (duration / 1000), imgPath));
    }

    /** The app's one custom message is the personal card. */
    public static TUIMessageBean buildCustomMessage(String data, String description, byte[] extension) {
        // data must not be null; its bytes are taken in the platform's default charset.
        return bean(new CustomCardMessageBean(), V2TIMManager.getMessageManager().createCustomMessage(data.getBytes(), description, extension));
    }

    /** Sets key in the message's cloud custom data, a JSON object, keeping its other keys. */
    public static void mergeCloudCustomData(TUIMessageBean bean, String key, String value) {
        V2TIMMessage message = bean.getV2TIMMessage();
        try {
            String data = message.getCloudCustomData();
            // Null or empty data starts a fresh object; anything else must parse as a JSON object,
            // or the catch below leaves the message as it was. Example: {"a":"1"} with key "b" and
            // value "2" becomes {"a":"1","b":"2"}, and an existing "b" is overwritten.
            JSONObject json = data == null || data.isEmpty() ? new JSONObject() : new JSONObject(data);
            message.setCloudCustomData(json.put(key, value).toString());
        } catch (JSONException e) {
            TUIChatLog.e("ChatMessageBuilder", "cloud custom data is no JSON object: " + e.getMessage());
        }
    }

    private static TUIMessageBean bean(TUIMessageBean bean, V2TIMMessage message) {
        // The receipt flag goes on the raw message before the bean takes it, so the bean is filled
        // from a message that already carries it.
        message.setNeedReadReceipt(TUIChatConfigs.getConfigs().getGeneralConfig().isShowRead());
        bean.setCommonAttribute(message);
        bean.onProcessMessage(message);
        return bean;
    }
}
