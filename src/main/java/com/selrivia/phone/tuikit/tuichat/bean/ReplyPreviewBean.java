package com.selrivia.phone.tuikit.tuichat.bean;

import java.io.Serializable;

/**
 * The preview of the message a reply answers, with the id of the first message of its thread.
 */
public class ReplyPreviewBean implements Serializable {
    private String messageRootID;

    public String getMessageRootID() {
        return messageRootID;
    }
}
