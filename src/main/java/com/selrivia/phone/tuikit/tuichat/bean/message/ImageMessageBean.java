package com.selrivia.phone.tuikit.tuichat.bean.message;

import java.io.Serializable;

/**
 * A image message as the group-send history keeps it.
 */
public class ImageMessageBean implements Serializable {

    private String userId;

    /** The user the message was sent to. */
    public String getUserId() {
        return userId;
    }
}
