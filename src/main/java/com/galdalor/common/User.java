package com.galdalor.common;

import java.io.Serializable;

/**
 * The user and the room handed to the live room (route /live/chatroom, extra "userBean").
 */
public class User implements Serializable {
    public String token;
    public String fansId;
    public String icon;
    public String nick_name;
    public String account;
    public String sign;
    public String org_id;
    public String imAccount;
    public String roomId;
    public String channel_id;
    public String checkUrl;
}
