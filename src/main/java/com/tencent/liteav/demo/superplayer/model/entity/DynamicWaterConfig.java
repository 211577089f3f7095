package com.tencent.liteav.demo.superplayer.model.entity;

/**
 * The moving watermark's text; an empty tip means no watermark.
 */
public class DynamicWaterConfig {
    public String dynamicWatermarkTip;

    public DynamicWaterConfig(String dynamicWatermarkTip) {
        this.dynamicWatermarkTip = dynamicWatermarkTip;
    }
}
