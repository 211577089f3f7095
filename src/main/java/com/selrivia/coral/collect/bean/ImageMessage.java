/*
 * Carries a favourited picture's address, which the details screen loads.
 */
package com.selrivia.coral.collect.bean;

/**
 * 图片 (type 3)
 */
public class ImageMessage extends BaseMessage {

    private String imgUrl;

    public String getImgUrl() {
        return imgUrl;
    }
}
