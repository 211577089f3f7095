/*
 * Describes the request for a course's function switches: getApi gives its relative path,
 * setParams fills the token and course ID and returns this for chaining, and ModuleBean is one
 * returned module.
 */
package com.tencent.liteav.demo.superplayer.http.api;

import com.hjq.http.config.IRequestApi;

/**
 * 功能模块 API
 * 用于获取课程的功能开关列表。
 */
public final class CourseFunctionApi implements IRequestApi {

    private String token;
    private String course_id;

    public CourseFunctionApi setParams(String token, String course_id) {
        this.token = token;
        this.course_id = course_id;
        return this;
    }

    @Override
    public String getApi() {
        return "onlineapi/stu/courseFunctionList";
    }

    /**
     * 功能模块列表返回数据（每个元素描述一个模块）
     */
    public static final class ModuleBean {
        /** 所属模块 */
        public String module;
        /** 是否启用 */
        public String enabled;
        /** 功能参数 */
        public String params;
        /** 模块备注 */
        public String remark;
    }
}
