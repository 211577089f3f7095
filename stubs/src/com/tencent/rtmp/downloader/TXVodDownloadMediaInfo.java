// Stand-in for the LiteAV downloader's task record (not served). States: 0 init, 1 start, 2 stop, 3 error, 4 finish.
package com.tencent.rtmp.downloader;

public class TXVodDownloadMediaInfo {
    final String url;
    final TXVodDownloadDataSource dataSource;
    final int taskId;
    volatile String playPath;
    volatile int state;
    volatile long size;
    volatile long downloaded;
    volatile int runs;

    TXVodDownloadMediaInfo(String url, TXVodDownloadDataSource dataSource, int taskId) {
        this.url = url;
        this.dataSource = dataSource;
        this.taskId = taskId;
    }

    public String getUrl() {
        return url;
    }

    public TXVodDownloadDataSource getDataSource() {
        return dataSource;
    }

    public int getTaskId() {
        return taskId;
    }

    public String getPlayPath() {
        return playPath;
    }

    public int getDownloadState() {
        return state;
    }

    public float getProgress() {
        return size > 0 ? (float) downloaded / size : 0f;
    }
}
