package com.selrivia.phone.tuikit.tuichat.bean.message;

import java.io.Serializable;

/**
 * A text message as the group-send history keeps it.
 */
public class TextMessageBean implements Serializable {

    private String userId;

    /** The user the message was sent to. */
    public String getUserId() {
        return userId;
    }
}
