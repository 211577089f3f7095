package com.selrivia.coral.collect.bean;

/**
 * 视频 (type 4): the video, its cover image, and the size and duration (milliseconds) when known.
 */
public class VideoMessage extends BaseMessage {

    private String videoUrl;
    private String imgPath;
    private String width;
    private String height;
    private String duration;

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getImgPath() {
        return imgPath;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getDuration() {
        return duration;
    }
}
