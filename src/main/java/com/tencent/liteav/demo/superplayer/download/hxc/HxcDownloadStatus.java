/*
 * Integer codes for download states, from IDLE (0) to ERROR (5). HxcDownloadInfo starts at IDLE,
 * and the private constructor prevents instances.
 */
package com.tencent.liteav.demo.superplayer.download.hxc;

/**
 * 下载状态常量。
 */
public final class HxcDownloadStatus {

    public static final int IDLE = 0;
    public static final int WAITING = 1;
    public static final int RUNNING = 2;
    public static final int PAUSE = 3;
    public static final int FINISH = 4;
    public static final int ERROR = 5;

    private HxcDownloadStatus() {
    }
}
