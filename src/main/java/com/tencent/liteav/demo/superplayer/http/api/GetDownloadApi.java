/*
 * Describes the request for a course's download information; setApiInfo fills the token and course
 * ID and returns this, and Bean holds only the cache switch.
 */
package com.tencent.liteav.demo.superplayer.http.api;

import com.hjq.http.config.IRequestApi;

public class GetDownloadApi implements IRequestApi {
    private String token;
    private String id;

    @Override
    public String getApi() {
        return "onlineapi/stu/course/courseInfo";
    }

    public GetDownloadApi setApiInfo(String token, String id) {
        this.token = token;
        this.id = id;
        return this;
    }

    /**
     * 下载相关信息返回数据
     */
    public static final class Bean {
        /**
         * A String, so callers interpret its value themselves.
         */
        public String is_cache;

        public String getIsCache() {
            return is_cache;
        }

        public void setIsCache(String is_cache) {
            this.is_cache = is_cache;
        }
    }
}
