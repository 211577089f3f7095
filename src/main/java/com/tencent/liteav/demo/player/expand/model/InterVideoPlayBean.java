package com.tencent.liteav.demo.player.expand.model;

import java.io.Serializable;

/**
 * What a caller hands to the player: the course video to open and the signed-in user's fields.
 * The home and study pages fill it from their JSON, the cache list sets isDownload.
 */
public class InterVideoPlayBean implements Serializable {
    public String orgId;
    public String token;
    public String fans_id;
    public String nick_name;
    public String stu_note;
    public String class_id;
    public String course_id;
    public String video_Id;
    public String view_time;
    public String chapterId;
    public String fileId;
    public boolean isDownload;
}
