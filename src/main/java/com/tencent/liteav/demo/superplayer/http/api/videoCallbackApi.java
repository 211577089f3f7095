/*
 * Reports that a video was left or finished. setCallBackInfo stores eleven string values, from the
 * token and course ids through duration and view_time, and the request goes to the callback path
 * on the global host. Bean has no fields, so no part of the reply is mapped.
 */
package com.tencent.liteav.demo.superplayer.http.api;

import com.hjq.http.config.IRequestApi;

/**
 * 记录离开或者结束。
 */
public final class videoCallbackApi implements IRequestApi {


    public static final class Bean {


    }

    private String token;
    private String chapter_id;
    private String course_id;
    private String class_id;
    private String video_id;
    private String file_id;
    private String name;
    private String duration;
    private String fans_id;
    private String sectionId;
    private String view_time;

    /**
     * All eleven parameters are Strings, so two arguments swapped by mistake still compile; keep
     * the declared order.
     */
    public videoCallbackApi setCallBackInfo(String token, String chapter_id, String course_id, String class_id, String video_id, String file_id,
                                            String name, String duration, String fans_id, String sectionId, String view_time) {
        this.token = token;
        this.chapter_id = chapter_id;
        this.course_id = course_id;
        this.class_id = class_id;
        this.video_id = video_id;
        this.file_id = file_id;
        this.name = name;
        this.duration = duration;
        this.fans_id = fans_id;
        this.sectionId = sectionId;
        this.view_time = view_time;
        return this;
    }

    @Override
    public String getApi() {
        return "onlineapi/user/video/callback";
    }

}
