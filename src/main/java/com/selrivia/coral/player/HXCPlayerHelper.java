package com.selrivia.coral.player;

import android.content.Context;
import android.content.Intent;

/**
 * 视频播放器使用示例
 * 
 * 提供统一的视频播放接口
 * 
 * 使用示例：
 * ```java
 * // 播放视频
 * HXCPlayerHelper.playVideo(context, videoUrl, "视频标题");
 * 
 * // 从指定位置开始播放
 * HXCPlayerHelper.playVideo(context, videoUrl, "视频标题", startPosition);
 * ```
 */
public class HXCPlayerHelper {

    /**
     * 播放视频
     * @param context 上下文
     * @param videoUrl 视频地址
     * @param title 视频标题
     */
    public static void playVideo(Context context, String videoUrl, String title) {
        // The extra keys "video_url", "video_title" and "start_position" are the only link to
        // HXCPlayerActivity, and all four overloads use the same names, so rename them in every
        // overload at once.
        Intent intent = new Intent(context, HXCPlayerActivity.class);
        intent.putExtra("video_url", videoUrl);
        intent.putExtra("video_title", title);
        context.startActivity(intent);
    }

    /**
     * 播放视频（从指定位置开始）
     * @param context 上下文
     * @param videoUrl 视频地址
     * @param title 视频标题
     * @param startPosition 起始位置
     */
    public static void playVideo(Context context, String videoUrl, String title, double startPosition) {
        Intent intent = new Intent(context, HXCPlayerActivity.class);
        intent.putExtra("video_url", videoUrl);
        intent.putExtra("video_title", title);
        // startPosition is stored as a double extra, so the receiver must read it as a double; a
        // long or int getter falls back to its default value.
        intent.putExtra("start_position", startPosition);
        context.startActivity(intent);
    }

    /**
     * 播放视频（不带标题）
     * @param context 上下文
     * @param videoUrl 视频地址
     */
    public static void playVideo(Context context, String videoUrl) {
        // No "video_title" extra is put here, so a read of that key gets null.
        Intent intent = new Intent(context, HXCPlayerActivity.class);
        intent.putExtra("video_url", videoUrl);
        context.startActivity(intent);
    }

    /**
     * 播放视频（从指定位置开始，不带标题）
     * @param context 上下文
     * @param videoUrl 视频地址
     * @param startPosition 起始位置
     */
    public static void playVideo(Context context, String videoUrl, double startPosition) {
        Intent intent = new Intent(context, HXCPlayerActivity.class);
        intent.putExtra("video_url", videoUrl);
        intent.putExtra("start_position", startPosition);
        context.startActivity(intent);
    }
}
