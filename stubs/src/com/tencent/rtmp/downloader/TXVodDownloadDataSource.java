// Stand-in for the LiteAV downloader's cloud source (not served): an app id, file id and signature.
package com.tencent.rtmp.downloader;

public class TXVodDownloadDataSource {
    private final int appId;
    private final String fileId;

    public TXVodDownloadDataSource(int appId, String fileId, int quality, String pSign, String userName) {
        this.appId = appId;
        this.fileId = fileId;
    }

    public int getAppId() {
        return appId;
    }

    public String getFileId() {
        return fileId;
    }
}
