package com.selrivia.coral.collect.bean;

/**
 * 语音 (type 5); duration is in seconds.
 */
public class AudioMessage extends BaseMessage {

    private String audioUrl;
    private String duration;

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getDuration() {
        return duration;
    }
}
