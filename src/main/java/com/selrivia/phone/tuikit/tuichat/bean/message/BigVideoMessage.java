/*
 * Serializable holder for a video message's fields, with a nested holder for its cover image;
 * BigVideoMessageBean fills it with Gson from the custom element's JSON.
 */
package com.selrivia.phone.tuikit.tuichat.bean.message;

import java.io.Serializable;

public class BigVideoMessage implements Serializable {

    /**
     * Height and width are boxed Integer, so a value missing from the JSON stays null.
     */
    public static class SnapshotBean implements Serializable {
        public Integer height;    // 视频封面的高度
        public String imageUrl;  // 视频封面的图片地址
        public long size;  // 视频封面图片的大小
        public String uuid;   // 视频封面图片ID
        public Integer width;     // 视频封面的宽度
    }

    public String businessID;  // 业务类型标识
    public String duration;    // 视频时长
    public String ext;         // 视频类型
    public String fileUrl;     // 视频地址
    public long size;          // 视频大小
    public SnapshotBean snapshot;  // 视频封面详细信息（包含图片主键、大小、尺寸等）
    public String uuid;        // 视频唯一主键

}
