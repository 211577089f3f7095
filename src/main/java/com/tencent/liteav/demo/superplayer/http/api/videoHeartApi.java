/*
 * Sends a playback heartbeat to a data host of its own instead of the global one, carrying a
 * token, file id, fans id, uid and progress. setHeartInfo fills all five values at once, and
 * setProgress lets the same object be reused for a later beat with only the progress changed. Bean
 * is empty, so no reply fields are read.
 */
package com.tencent.liteav.demo.superplayer.http.api;

import com.hjq.http.config.IRequestApi;
import com.hjq.http.config.IRequestServer;

/**
 * 心跳记录
 */
public final class videoHeartApi implements IRequestApi, IRequestServer {


    public static final class Bean {
    }


    /**
     * Progress is held as text and sent in whatever format the caller supplies.
     */
    private String file_id;
    private String fans_id;
    private String uid;
    private String progress;

    public String getToken() {
        return token;
    }

    public String getFile_id() {
        return file_id;
    }

    public String getFans_id() {
        return fans_id;
    }

    public String getUid() {
        return uid;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    private String token;

    public videoHeartApi setHeartInfo(String token, String file_id, String fans_id, String uid, String progress) {
        this.token = token;
        this.file_id = file_id;
        this.fans_id = fans_id;
        this.uid = uid;
        this.progress = progress;
        return this;
    }

    @Override
    public String getApi() {
        return "dataapi/app/index/videoHeart";
    }

    @Override
    public String getHost() {
        return "https://data.service.example/";
    }

    /**
     * Lists all five fields, token included, so that a request can be logged.
     */
    @Override
    public String toString() {
        return "videoHeartApi{" +
                "token='" + token + '\'' +
                ", file_id='" + file_id + '\'' +
                ", fans_id='" + fans_id + '\'' +
                ", uid='" + uid + '\'' +
                ", progress='" + progress + '\'' +
                '}';
    }
}
