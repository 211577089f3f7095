package com.galdalor.chatroom.chatroom.bean;

/**
 * The mic link message the student sends: module applyLink, sureLink or refuseLink.
 */
public class SendLinkMsg {
    public String fans_id;
    public long msgid;
    public String time;
    public String module;
    public String header_url;
    public String nick;
}
