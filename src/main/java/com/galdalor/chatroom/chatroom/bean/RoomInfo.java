package com.galdalor.chatroom.chatroom.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A live room as api/init/index/index gives it (data). The ds_bind_* values come from the organisation settings.
 */
public class RoomInfo implements Serializable {

    public DirectSeedingBean direct_seeding;
    public PullUrlBean pull_url;
    public List<DsMenuBean> ds_menu;
    public List<DsFuncBean> ds_func;
    public String ds_bind_in_one_room;
    public String ds_bind_in_one_room_alone_message;
    public String ds_bind_in_anti_screen_capture;

    public static class DirectSeedingBean implements Serializable {
        public String ds_id;
        public String name;
        public String start_time;
        public String direct_status;
        /** "2": the room shows the stream of the bound room bind_ds_id. */
        public String bind;
        public String bind_ds_id;
        /** "3" plays over webrtc, "5" adds a second stream. */
        public String play_style;
        public String pic_url;
        public String chatroom_id;
        /** The IM group of the room. */
        public String room_id;
        /** "0": everyone is muted. */
        public String comment_on_off;
        public String im_type;
    }

    public static class PullUrlBean implements Serializable {
        public String flv_url;
        /** The second stream, encoded. */
        public String wb_flv_url;
    }

    /** A tab: cid 1 chat, 3 image-text content, 5 a web page at content. */
    public static class DsMenuBean implements Serializable {
        public int cid;
        public String content;
    }

    /** A room function (hot, notice, gift, pic_comment, say_self), enabled "yes" or "no". */
    public static class DsFuncBean implements Serializable {
        public String module;
        public String enabled;
        public Object params;
    }
}
