/*
 * Describes the request for a course's details; setParams fills the token, organisation and course
 * IDs, and Bean holds only the caption switch.
 */
package com.tencent.liteav.demo.superplayer.http.api;

import com.hjq.http.config.IRequestApi;

/**
 * 课程信息 API
 * 用于获取课程详细信息，其中包含字幕开关 is_enable_caption。
 */
public final class CourseInfoApi implements IRequestApi {

    private String token;
    private String course_id;
    private String org_id;


    /**
     * The organisation ID comes second and the course ID last, unlike the field order.
     */
    public CourseInfoApi setParams(String token, String org_id, String course_id) {
        this.token = token;
        this.course_id = course_id;
        this.org_id = org_id;
        return this;
    }

    @Override
    public String getApi() {
        return "onlineapi/stu/course/getCourseInfo";
    }

    /**
     * 课程信息返回数据
     */
    public static final class Bean {
        /**
         * 是否展示字幕
         */
        public String is_enable_caption;

    }
}
