/*
 * Describes the request for a caption file's lines, keyed by token and file ID. Implementing
 * IRequestServer lets getHost name this request's own server instead of the shared one. Bean is
 * one caption line, with its start offset and text, plus public fields for search and selection
 * that other code sets.
 */
package com.tencent.liteav.demo.superplayer.http.api;

import com.hjq.http.config.IRequestApi;
import com.hjq.http.config.IRequestServer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class GetSubtitleApi implements IRequestApi, IRequestServer {
    private String token;
    private String file_id;

    /**
     * Returns this so the call can be chained.
     */
    public GetSubtitleApi setApiInfo(String token, String file_id) {
        this.token = token;
        this.file_id = file_id;
        return this;
    }

    @Override
    public String getApi() {
        return "caption/getCaptionContentList";
    }

    /**
     * This host applies only to this request.
     */
    @Override
    public String getHost() {
        return "https://live.example/";
    }

    /**
     * 字幕列表返回数据
     */
    public static final class Bean implements Serializable {
        /*
         * 搜索结果行
         */
        public List<Integer> searchList = new ArrayList<>(16);
        /*
         * 选中条目下标
         */
        public int itemIndex;
        /*
         * 搜索结果行角标
         */
        public int searchTxtCount = 0;

        public boolean isSeek;
        /**
         * 字幕开始时间
         **/
        private String start_time_offset;


        /***
         * 字幕内容
         ***/
        private String content;

        /**
         * The offset is held as text; callers convert it to a time themselves.
         */
        public String getStart_time_offset() {
            return start_time_offset;
        }

        public void setStart_time_offset(String start_time_offset) {
            this.start_time_offset = start_time_offset;
        }

        public String getContent() {
            return content;
        }

        /**
         * Both setters store the value as given, null included.
         */
        public void setContent(String content) {
            this.content = content;
        }
    }
}
