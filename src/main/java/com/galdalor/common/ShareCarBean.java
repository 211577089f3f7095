package com.galdalor.common;

import java.io.Serializable;

/**
 * A personal card, sent as JSON in a custom message whose businessID is "friend_card".
 */
public class ShareCarBean implements Serializable {
    public String businessID;
    public String nick;
    public String uid;
    public String faceUrl;
}
