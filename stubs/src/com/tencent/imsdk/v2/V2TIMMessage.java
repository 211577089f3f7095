// Stand-in for the Tencent IM SDK's message: one element (text, image, sound, video, file or custom) and what the send adds.
package com.tencent.imsdk.v2;

import java.io.Serializable;

public class V2TIMMessage implements Serializable {
    public static final int V2TIM_PRIORITY_DEFAULT = 0;
    public static final int V2TIM_ELEM_TYPE_TEXT = 1;
    public static final int V2TIM_ELEM_TYPE_CUSTOM = 2;
    public static final int V2TIM_ELEM_TYPE_IMAGE = 3;
    public static final int V2TIM_ELEM_TYPE_SOUND = 4;
    public static final int V2TIM_ELEM_TYPE_VIDEO = 5;
    public static final int V2TIM_ELEM_TYPE_FILE = 6;

    String msgID;
    long timestamp = System.currentTimeMillis() / 1000;
    String sender = V2TIMManager.getInstance().getLoginUser();
    String userID;
    String groupID;
    int elemType;
    V2TIMTextElem textElem;
    V2TIMImageElem imageElem;
    V2TIMSoundElem soundElem;
    V2TIMVideoElem videoElem;
    V2TIMFileElem fileElem;
    V2TIMCustomElem customElem;
    String cloudCustomData;
    boolean needReadReceipt;
    boolean excludedFromUnreadCount;
    boolean excludedFromLastMessage;
    int localCustomInt;

    /** The copy the server keeps for one send. */
    V2TIMMessage copy() {
        V2TIMMessage m = new V2TIMMessage();
        m.timestamp = timestamp;
        m.sender = sender;
        m.elemType = elemType;
        m.textElem = textElem;
        m.imageElem = imageElem;
        m.soundElem = soundElem;
        m.videoElem = videoElem;
        m.fileElem = fileElem;
        m.customElem = customElem;
        m.cloudCustomData = cloudCustomData;
        m.needReadReceipt = needReadReceipt;
        m.excludedFromUnreadCount = excludedFromUnreadCount;
        m.excludedFromLastMessage = excludedFromLastMessage;
        return m;
    }

    public String getMsgID() {
        return msgID;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSender() {
        return sender;
    }

    public String getNickName() {
        V2TIMUserFullInfo profile = senderProfile();
        return profile == null ? null : profile.getNickName();
    }

    public String getFaceUrl() {
        V2TIMUserFullInfo profile = senderProfile();
        return profile == null ? null : profile.getFaceUrl();
    }

    private V2TIMUserFullInfo senderProfile() {
        V2TIMManager manager = V2TIMManager.getInstance();
        synchronized (manager) {
            return manager.profiles.get(sender);
        }
    }

    public String getUserID() {
        return userID;
    }

    public String getGroupID() {
        return groupID;
    }

    public boolean isSelf() {
        return sender != null && sender.equals(V2TIMManager.getInstance().getLoginUser());
    }

    public int getElemType() {
        return elemType;
    }

    public V2TIMTextElem getTextElem() {
        return textElem;
    }

    public V2TIMImageElem getImageElem() {
        return imageElem;
    }

    public V2TIMSoundElem getSoundElem() {
        return soundElem;
    }

    public V2TIMVideoElem getVideoElem() {
        return videoElem;
    }

    public V2TIMFileElem getFileElem() {
        return fileElem;
    }

    public V2TIMCustomElem getCustomElem() {
        return customElem;
    }

    public String getCloudCustomData() {
        return cloudCustomData;
    }

    public void setCloudCustomData(String data) {
        cloudCustomData = data;
    }

    public boolean isNeedReadReceipt() {
        return needReadReceipt;
    }

    public void setNeedReadReceipt(boolean needReadReceipt) {
        this.needReadReceipt = needReadReceipt;
    }

    public void setExcludedFromUnreadCount(boolean excluded) {
        excludedFromUnreadCount = excluded;
    }

    public void setExcludedFromLastMessage(boolean excluded) {
        excludedFromLastMessage = excluded;
    }

    /**
     * The value is kept only on this object. The Tencent IM SDK also saves it to the local message
     * store, so later loads of the message return it.
     */
    public void setLocalCustomInt(int value) {
        localCustomInt = value;
    }

    public int getLocalCustomInt() {
        return localCustomInt;
    }
}
