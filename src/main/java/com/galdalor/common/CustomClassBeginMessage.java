package com.galdalor.common;

/**
 * The JSON of a class-begin notice, the custom data of an IM message. body.type "1" is a live room,
 * "4" a simulated live class.
 */
public class CustomClassBeginMessage {

    public Body body;

    public static class Body {
        public String msg;
        public String type;
        public String play_style;
        public String interact_id;
        public String ds_id;
        public String room_id;
    }
}
