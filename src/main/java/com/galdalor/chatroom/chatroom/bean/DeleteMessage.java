package com.galdalor.chatroom.chatroom.bean;

import java.util.List;

/**
 * IM delete_comment: the _id of each message to remove.
 */
public class DeleteMessage {
    public String module;
    public List<String> _id;
}
