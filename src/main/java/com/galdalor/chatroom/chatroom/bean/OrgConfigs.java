package com.galdalor.chatroom.chatroom.bean;

/**
 * An organisation setting.
 */
public class OrgConfigs {
    public String key;
    public String value;
}
