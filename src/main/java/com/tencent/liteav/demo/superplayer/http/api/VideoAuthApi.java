/*
 * Describes the video authorization request and the shape of its reply. setVideoInfo fills the
 * token and the course, class, chapter and video ids, and always sets mid to "1"; these fields
 * become the request parameters for the relative path from getApi. The reply maps to Bean, which
 * holds a boxed result flag, a liveToken and a view_time string. Bean also holds a VideoDTO with
 * signing data for the main stream plus a parallel s_-prefixed set, and two lists of VideoNew
 * stream variants.
 */
package com.tencent.liteav.demo.superplayer.http.api;

import com.hjq.http.config.IRequestApi;

import java.util.List;

/**
 * 视频鉴权
 */
public final class VideoAuthApi implements IRequestApi {

    /**
     * Field names match the reply's keys; Gson leaves any absent key null, including the two
     * public lists, so callers must check before iterating.
     */
    public static final class Bean {

        public List<VideoNew> new_video;
        public List<VideoNew> new_video_wb;
        /**
         * Boxed, so getResult can return null when the key is missing; unboxing that value in a
         * condition throws NullPointerException.
         */
        private Boolean result;
        private String liveToken;
        private VideoDTO video;
        /**
         * Arrives as text; any numeric use needs parsing by the caller.
         */
        private String view_time;

        public Boolean getResult() {
            return result;
        }


        public void setResult(Boolean result) {
            this.result = result;
        }

        public String getLiveToken() {
            return liveToken;
        }

        public void setLiveToken(String liveToken) {
            this.liveToken = liveToken;
        }

        public VideoDTO getVideo() {
            return video;
        }

        public void setVideo(VideoDTO video) {
            this.video = video;
        }

        public String getView_time() {
            return view_time;
        }

        public void setView_time(String view_time) {
            this.view_time = view_time;
        }

        /**
         * Signing and address data for one video. The unprefixed fields describe the main file and
         * the s_-prefixed fields mirror them one for one, the same split ListDownloadApi.Bean uses
         * for its child. All fields are private, so callers go through the accessors.
         */
        public static class VideoDTO {
            private String sign;
            private String secret_id;
            private String timestamp;
            private String hx_sign;
            /**
             * file_id and cfileid are separate values; ListDownloadApi prefers cfileid when it is
             * non-empty, and a caller of this class has to make that choice itself.
             */
            private String file_id;
            private String encrypt_status;
            private String encrypt_type;
            private String cfileid;
            private String appid;
            private String s_appid;
            private String s_sign;
            private String s_secret_id;
            private String s_timestamp;
            private String s_hx_sign;
            private String s_file_id;
            private String s_cfileid;
            private String s_encrypt_status;
            private String s_encrypt_type;

            private String original;

            private String playUrl;
            /**
             * scfileid is a different key from s_cfileid; each has its own getter and setter, and
             * nothing here merges the two.
             */
            private String scfileid;
            private String s_original;

            private String s_playUrl;

            public String getCfileid() {
                return cfileid;
            }

            public void setCfileid(String cfileid) {
                this.cfileid = cfileid;
            }
            public String getScfileid() {
                return scfileid;
            }

            public void setScfileid(String scfileid) {
                this.scfileid = scfileid;
            }

            public String getAppid() {
                return appid;
            }

            public void setAppid(String appid) {
                this.appid = appid;
            }

            public String getSign() {
                return sign;
            }

            public void setSign(String sign) {
                this.sign = sign;
            }

            public String getSecret_id() {
                return secret_id;
            }

            public void setSecret_id(String secret_id) {
                this.secret_id = secret_id;
            }

            public String getTimestamp() {
                return timestamp;
            }

            public void setTimestamp(String timestamp) {
                this.timestamp = timestamp;
            }

            public String getHx_sign() {
                return hx_sign;
            }

            public void setHx_sign(String hx_sign) {
                this.hx_sign = hx_sign;
            }

            public String getFile_id() {
                return file_id;
            }

            public void setFile_id(String file_id) {
                this.file_id = file_id;
            }

            public String getEncrypt_status() {
                return encrypt_status;
            }

            public void setEncrypt_status(String encrypt_status) {
                this.encrypt_status = encrypt_status;
            }

            public String getEncrypt_type() {
                return encrypt_type;
            }

            public void setEncrypt_type(String encrypt_type) {
                this.encrypt_type = encrypt_type;
            }

            public String getS_appid() {
                return s_appid;
            }

            public void setS_appid(String s_appid) {
                this.s_appid = s_appid;
            }

            public String getS_sign() {
                return s_sign;
            }

            public void setS_sign(String s_sign) {
                this.s_sign = s_sign;
            }

            public String getS_secret_id() {
                return s_secret_id;
            }

            public void setS_secret_id(String s_secret_id) {
                this.s_secret_id = s_secret_id;
            }

            public String getS_timestamp() {
                return s_timestamp;
            }

            public void setS_timestamp(String s_timestamp) {
                this.s_timestamp = s_timestamp;
            }

            public String getS_hx_sign() {
                return s_hx_sign;
            }

            public void setS_hx_sign(String s_hx_sign) {
                this.s_hx_sign = s_hx_sign;
            }

            public String getS_file_id() {
                return s_file_id;
            }

            public void setS_file_id(String s_file_id) {
                this.s_file_id = s_file_id;
            }

            public String getS_cfileid() {
                return s_cfileid;
            }

            public void setS_cfileid(String s_cfileid) {
                this.s_cfileid = s_cfileid;
            }

            public String getS_encrypt_status() {
                return s_encrypt_status;
            }

            public void setS_encrypt_status(String s_encrypt_status) {
                this.s_encrypt_status = s_encrypt_status;
            }

            public String getS_encrypt_type() {
                return s_encrypt_type;
            }

            public void setS_encrypt_type(String s_encrypt_type) {
                this.s_encrypt_type = s_encrypt_type;
            }

            public String getOriginal() {
                return original;
            }

            public void setOriginal(String original) {
                this.original = original;
            }

            public String getPlayUrl() {
                return playUrl;
            }

            public void setPlayUrl(String playUrl) {
                this.playUrl = playUrl;
            }

            public String getS_original() {
                return s_original;
            }

            public void setS_original(String s_original) {
                this.s_original = s_original;
            }

            public String getS_playUrl() {
                return s_playUrl;
            }

            public void setS_playUrl(String s_playUrl) {
                this.s_playUrl = s_playUrl;
            }
        }

        /**
         * One stream variant. Every field is a String, size included, unlike the long size in
         * ListDownloadApi.Bean, so callers must parse numbers and allow for empty or non-numeric
         * values; is_primary is text as well.
         */
        public static class VideoNew {
            public String cloud_id;
            public String file_id;
            public String cloud_file_id;
            public String is_primary;
            public String acodec;
            public String vcodec;
            public String container;
            public String url;
            public String size;
        }
    }

    /**
     * Sent as request parameters; all of them stay null until setVideoInfo runs.
     */
    private String token;
    private String course_id;
    private String class_id;
    private String chapter_id;
    private String video_id;

    /**
     * Sets every request field in one call and returns this for chaining; mid becomes "1" whatever
     * the arguments are.
     */
    public VideoAuthApi setVideoInfo(String token, String course_id, String class_id, String chapter_id, String video_id) {
        this.token = token;
        this.course_id = course_id;
        this.class_id = class_id;
        this.chapter_id = chapter_id;
        this.video_id = video_id;
        this.mid = "1";
        return this;
    }

    /**
     * Declared after the setter but assigned only by it, so an instance never passed through
     * setVideoInfo keeps mid null.
     */
    private String mid;

    /**
     * Relative path; there is no IRequestServer here, so the globally configured host is used.
     */
    @Override
    public String getApi() {
        return "onlineapi/stu/course/videoAuth";
    }

}
