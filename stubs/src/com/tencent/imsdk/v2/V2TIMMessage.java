// Stand-in for the Tencent IM SDK's message: one element, and once sent its ID, sender, receiver or group and time.
package com.tencent.imsdk.v2;

import java.io.Serializable;

public class V2TIMMessage implements Serializable {
    String msgID;
    String sender;
    String receiver;
    String groupID;
    long timestamp;
    boolean needReadReceipt;
    V2TIMTextElem textElem;
    V2TIMImageElem imageElem;
    V2TIMVideoElem videoElem;
    V2TIMSoundElem soundElem;
    V2TIMFileElem fileElem;

    /** A copy of the content, not yet sent. */
    V2TIMMessage copy() {
        V2TIMMessage m = new V2TIMMessage();
        m.needReadReceipt = needReadReceipt;
        m.textElem = textElem;
        m.imageElem = imageElem;
        m.videoElem = videoElem;
        m.soundElem = soundElem;
        m.fileElem = fileElem;
        return m;
    }

    public String getGroupID() {
        return groupID;
    }

    public boolean isNeedReadReceipt() {
        return needReadReceipt;
    }

    public void setNeedReadReceipt(boolean needReadReceipt) {
        this.needReadReceipt = needReadReceipt;
    }

    public V2TIMTextElem getTextElem() {
        return textElem;
    }

    public V2TIMImageElem getImageElem() {
        return imageElem;
    }

    public V2TIMVideoElem getVideoElem() {
        return videoElem;
    }

    public V2TIMSoundElem getSoundElem() {
        return soundElem;
    }

    public V2TIMFileElem getFileElem() {
        return fileElem;
    }
}
