package com.galdalor.chatroom.chatroom.view;

/**
 * What the moving watermark shows over the video: the student's name and id, in the given size (px) and colour.
 */
public class DynamicWaterConfig {

    public final String nickName;
    public final String fansId;
    public final int textSize;
    public final int color;

    public DynamicWaterConfig(String nickName, String fansId, int textSize, int color) {
        this.nickName = nickName;
        this.fansId = fansId;
        this.textSize = textSize;
        this.color = color;
    }
}
