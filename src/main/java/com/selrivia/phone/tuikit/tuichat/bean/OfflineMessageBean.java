package com.selrivia.phone.tuikit.tuichat.bean;

/**
 * What an offline push shows for a message: its text, the sender (a group's id for a group message), the name and
 * the avatar.
 */
public class OfflineMessageBean {
    public String content;
    public String sender;
    public String nickname;
    public String faceUrl;
    /** 1 one-to-one, 2 group (V2TIMConversation types). */
    public int chatType = 1;
}
