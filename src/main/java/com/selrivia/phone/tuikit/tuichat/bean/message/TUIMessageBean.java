package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.selrivia.phone.tuikit.tuichat.bean.message.reply.TUIReplyQuoteBean;
import com.tencent.imsdk.v2.V2TIMMessage;

import java.io.Serializable;

/**
 * A chat message as the screens use it. The IM message's common fields are copied, so a bean saved as JSON (the
 * IM message itself is not saved) still shows its time and sender.
 */
public abstract class TUIMessageBean implements Serializable {
    private transient V2TIMMessage v2TIMMessage;
    private String id;
    private long messageTime;
    private String sender;
    private String nickName;
    private String faceUrl;
    private String userId;
    private String groupId;
    private boolean self;
    private int msgType;
    private String extra;
    private int status;
    private int downloadStatus;

    public void setCommonAttribute(V2TIMMessage message) {
        v2TIMMessage = message;
        id = message.getMsgID();
        messageTime = message.getTimestamp();
        sender = message.getSender();
        nickName = message.getNickName();
        faceUrl = message.getFaceUrl();
        userId = message.getUserID();
        groupId = message.getGroupID();
        self = message.isSelf();
        msgType = message.getElemType();
    }

    /** Reads the kind's own content from the message. */
    public abstract void onProcessMessage(V2TIMMessage message);

    /** The line that stands for the message in lists. */
    public String onGetDisplayString() {
        return getExtra();
    }

    public Class<? extends TUIReplyQuoteBean> getReplyQuoteBeanClass() {
        return TUIReplyQuoteBean.class;
    }

    public V2TIMMessage getV2TIMMessage() {
        return v2TIMMessage;
    }

    public String getId() {
        return id;
    }

    /** In seconds. */
    public long getMessageTime() {
        return messageTime;
    }

    public String getSender() {
        return sender;
    }

    public String getNickName() {
        return nickName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isGroup() {
        return groupId != null && !groupId.isEmpty();
    }

    public boolean isSelf() {
        return self;
    }

    /** The IM element type: 1 text, 2 custom, 3 image, 4 sound, 5 video, 6 file. */
    public int getMsgType() {
        return msgType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
