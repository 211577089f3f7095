package com.galdalor.common;

import java.io.Serializable;

/**
 * The user entering a live room, handed to the room under "userBean". The room fills liveToken and user_id
 * (course permission), appId and userSig (RTC signature).
 */
public class User implements Serializable {

    public String token;
    public String fansId;
    public String user_id;
    public String roomId;
    public String channel_id;
    public String org_id;
    public String liveToken;
    public String userSig;
    public String appId;
    public String icon;
    public String nick_name;
    public String account;
    public String sign;
    public String imAccount;
    public String checkUrl;
    /** A room from the cached list of the error mode: its RoomInfo comes along and the server checks are skipped. */
    public boolean isError;
}
