package com.galdalor.chatroom.chatroom.bean;

import java.util.List;
import java.util.Objects;

/**
 * A chat message or an IM room message, told apart by module. Two messages with the same _id are the same.
 */
public class ChatRoomMessage {
    public String _id;
    public String key;
    public String fans_id;
    public String to_fans_id;
    public String nick;
    public String header;
    public String create_time;
    public String module;
    public String content;
    public String pic_url;
    public String terminal_type;
    public String ds_id;
    public String bind;
    public String pull_url;
    public String status;
    public String effective;
    public String id;
    public String title;
    public String sign_reminder;
    public List<String> fans_id_list;
    public Object params;

    public static class ParamsBean {
        public String content;
        /** Seconds the notice shows; below 0 it stays. */
        public double time;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChatRoomMessage && _id != null && _id.equals(((ChatRoomMessage) o)._id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_id);
    }
}
