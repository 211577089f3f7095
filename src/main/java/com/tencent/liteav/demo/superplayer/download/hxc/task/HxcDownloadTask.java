/*
 * Holds the shared state of a download task: the info it works on, volatile pause and cancel flags
 * that worker threads poll while downloading, and an optional callback for progress, pause, finish
 * and error events. Subclasses supply start().
 */
package com.tencent.liteav.demo.superplayer.download.hxc.task;

import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadInfo;

/**
 * 下载任务基类
 */
public abstract class HxcDownloadTask {

    protected final HxcDownloadInfo info;

    protected volatile boolean paused = false;
    protected volatile boolean cancelled = false;

    protected TaskCallback callback;

    protected HxcDownloadTask(HxcDownloadInfo info) {
        this.info = info;
    }

    public void setCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public HxcDownloadInfo getInfo() {
        return info;
    }

    public void pause() {
        paused = true;
    }

    public void cancel() {
        // Cancelling also clears paused, so afterwards only isCancelled() reads true.
        cancelled = true;
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * 开始下载(子类实现)
     */
    public abstract void start();

    public interface TaskCallback {
        void onProgress(HxcDownloadInfo info, long downloaded, long total);
        void onPaused(HxcDownloadInfo info);
        void onFinished(HxcDownloadInfo info, String savedPath);
        void onError(HxcDownloadInfo info, String errorMsg);
    }
}
