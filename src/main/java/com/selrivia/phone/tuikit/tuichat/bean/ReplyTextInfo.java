package com.selrivia.phone.tuikit.tuichat.bean;

import java.io.Serializable;

/**
 * A quick-reply phrase as the server keeps it: its id, an optional label and the text.
 */
public class ReplyTextInfo implements Serializable {

    public String id;
    public String label;
    public String content;
}
