package com.selrivia.phone.tuikit.tuichat.bean.message;

import java.io.Serializable;

/**
 * The JSON body of a custom message that carries its own time, direction, peer and sender profile, and the content
 * of its kind in payload (text; a file's uuid, name, size and address; a voice's address and length in seconds).
 */
public class TimMessage implements Serializable {
    public String time;
    public String flow;
    public String ID;
    public String to;
    public String from;
    public String nick;
    public String avatar;
    public boolean isGroup;
    public PayloadBean payload;

    public static class PayloadBean implements Serializable {
        public String text;
        public String uuid;
        public String fileName;
        public String fileSize;
        public String fileUrl;
        public String remoteAudioUrl;
        public String second;
    }
}
