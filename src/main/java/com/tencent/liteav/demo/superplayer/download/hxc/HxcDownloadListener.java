package com.tencent.liteav.demo.superplayer.download.hxc;

import java.util.List;

/**
 * 下载事件监听器。
 */
public interface HxcDownloadListener {

    /**
     * onProgressUpdate 处理onProgressUpdate回调。
     *
     * @param download 下载参数
     */
    void onProgressUpdate(HxcDownloadInfo download);

    /**
     * onStatusChanged 处理onStatusChanged回调。
     *
     * @param download 下载参数
     */
    void onStatusChanged(HxcDownloadInfo download);

    /**
     * onDownloadListChanged 处理onDownloadListChanged回调。
     *
     * @param downloadList 下载列表
     */
    void onDownloadListChanged(List<HxcDownloadInfo> downloadList);
}
