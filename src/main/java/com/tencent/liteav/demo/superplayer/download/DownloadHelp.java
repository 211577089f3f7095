/*
 * Wraps the SDK's single video download manager in static methods that start, resume, stop and
 * delete downloads, keep a running list capped at three tasks, and save every task through
 * DownloadProperties. init has to run first: it points the player cache at a per-user folder,
 * loads the per-user store and installs the listener. SDK events are copied into both the running
 * list and the stored list by syncCachedInfo. Progress is batched to a DownloadCallback, and
 * finish, stop and delete promote waiting tasks through startDelayDownload. Lookup helpers score
 * stored entries to pick the best offline match for a chapter, file or video id.
 */
package com.tencent.liteav.demo.superplayer.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.ToastUtils;
import com.tencent.rtmp.TXPlayerGlobalSetting;
import com.tencent.rtmp.downloader.ITXVodDownloadListener;
import com.tencent.rtmp.downloader.TXVodDownloadDataSource;
import com.tencent.rtmp.downloader.TXVodDownloadManager;
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadHelp {

    private static final String TAG = "DownloadHelp";
    /**
     * Cap on the running list; the start paths move an entry into the running list only while its
     * size is below this, and otherwise flag the entry as waiting.
     */
    private static final int MAX_DOWNLOAD_NUM = 3;
    /**
     * Prefix on every log line from this class, so all of its logs can be filtered together.
     */
    private static final String DOWN_TX_TAG = "down_tx_encrypt";
    /**
     * The one manager instance used for every start, stop and delete; registerCallback sets its
     * listener.
     */
    private static final TXVodDownloadManager manager = TXVodDownloadManager.getInstance();
    /**
     * Store of all saved DownloadInfo entries, set by init or lazily by ensurePropertiesReady; the
     * start, stop and filter methods use it directly, so init must have run before they are
     * called.
     */
    private static DownloadProperties properties;
    /**
     * Single update listener; init resets it to null and registerUpdateCallback replaces it.
     */
    private static DownloadCallback callbacks = null;
    /**
     * Kept together with mContext so that ensurePropertiesReady can initialise the store later for
     * the same user.
     */
    private static String muid;
    private static Context mContext;
    /**
     * Latest progress snapshot per play path, so repeated events for one task between flushes
     * collapse into one entry; emptied after delivery to the update callback and on init.
     */
    private static final ConcurrentHashMap<String, TXVodDownloadMediaInfo> cacheInfo = new ConcurrentHashMap<>();
    // 下载列表变化回调
    private static DownloadChangeCallback downloadChangeCallback = null;
    /**
     * Time of the last progress flush; it starts at class load, so the first flush comes at least
     * two seconds after that.
     */
    private static long lastUpdateTime = System.currentTimeMillis();

    /**
     * Tasks this class has started and counts as running. It is a plain ArrayList that the SDK
     * callbacks and the public methods both change, and getCurrentDownloadInfoList hands out this
     * same list.
     */
    private static List<DownloadInfo> currentDownloadInfoList = new ArrayList<>(5);

    /**
     * Result of one findBestMatch pass: the highest-scoring entry or null, how many entries passed
     * the filters, and the strategy label used in logs.
     */
    private static final class QueryMatchResult {
        final DownloadInfo best;
        final int candidates;
        final String strategy;

        QueryMatchResult(DownloadInfo best, int candidates, String strategy) {
            this.best = best;
            this.candidates = candidates;
            this.strategy = strategy;
        }
    }

    /**
     * Builds a per-user cache path such as <external files dir>/txcache/<uid>; if the external dir
     * is null, the cache folder setting is left as it was.
     */
    public static void init(Context context, String uid) {
        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            TXPlayerGlobalSetting.setCacheFolderPath(dir.getPath() + "/txcache/" + uid);
        }
        // Drops buffered progress and both listeners, so the previous user's screens get no more
        // events after a user switch.
        cacheInfo.clear();
        callbacks = null;
        downloadChangeCallback = null;
        muid = uid;
        mContext = context;
        properties = DownloadProperties.getInstance(true);
        properties.init(context, muid);
        Log.i(TAG, DOWN_TX_TAG + "_init uid=" + uid + ", cacheDir="
                + (dir == null ? "" : dir.getPath() + "/txcache/" + uid)
                + ", propertiesReady=" + (properties != null));
        // Installed last, so events handled from now on see the store that was just loaded.
        registerCallback();
    }

    /**
     * Clears only the update callback; the change callback stays registered.
     */
    public static void removeAllCallback() {
        callbacks = null;
    }

    /**
     * Each handler first copies the new SDK state into the cached DownloadInfo objects through
     * syncCachedInfo, then notifies listeners, so listeners that read DownloadInfo already see the
     * new state.
     */
    public static void registerCallback() {
        manager.setListener(new ITXVodDownloadListener() {
            @Override
            public void onDownloadStart(TXVodDownloadMediaInfo mediaInfo) {
                Log.i(TAG, DOWN_TX_TAG + "_callback_start " + mediaBrief(mediaInfo));
                if (mediaInfo == null) return;
                syncCachedInfo(mediaInfo);
                if (callbacks != null) {
                    callbacks.onUpdateDownloadInfo(mediaInfo);
                }
            }

            @Override
            public void onDownloadProgress(TXVodDownloadMediaInfo mediaInfo) {
                if (mediaInfo == null) {
                    Log.w(TAG, DOWN_TX_TAG + "_callback_progress_null");
                    return;
                }
                syncCachedInfo(mediaInfo);
                // Keyed by play path, so several progress events for one task before a flush leave
                // only the newest snapshot.
                cacheInfo.put(mediaInfo.getPlayPath(), mediaInfo);
                // 时间间隔不超过2秒，不回调
                if ((System.currentTimeMillis() - lastUpdateTime) <= 2000) {
                    return;
                }
                Log.i(TAG, DOWN_TX_TAG + "_callback_progress_flush size=" + cacheInfo.size()
                        + ", sample=" + mediaBrief(mediaInfo));
                // The buffer is emptied only after delivery; with no callback it keeps growing
                // while lastUpdateTime still moves on.
                if (callbacks != null) {
                    callbacks.onProgressDownloadInfo(new ArrayList<TXVodDownloadMediaInfo>(cacheInfo.values()));
                    cacheInfo.clear();
                }

                lastUpdateTime = System.currentTimeMillis();
            }

            @Override
            public void onDownloadStop(TXVodDownloadMediaInfo mediaInfo) {
                Log.i(TAG, DOWN_TX_TAG + "_callback_stop " + mediaBrief(mediaInfo));
                if (mediaInfo == null) return;
                // 停止
                syncCachedInfo(mediaInfo);
                if (callbacks != null) {
                    callbacks.onUpdateDownloadInfo(mediaInfo);
                }
            }

            @Override
            public void onDownloadFinish(TXVodDownloadMediaInfo mediaInfo) {
                Log.i(TAG, DOWN_TX_TAG + "_callback_finish " + mediaBrief(mediaInfo));
                if (mediaInfo == null) return;
                syncCachedInfo(mediaInfo);
                if (callbacks != null) {
                    callbacks.onUpdateDownloadInfo(mediaInfo);
                }
                // Removing finished and failed entries frees slots. Example: three running, one
                // finishes, the list shrinks to two, and startDelayDownload resumes the first
                // waiting entry.
                pruneCurrentDownloadListByCache();
                boolean result = false;
                if (currentDownloadInfoList.size() < MAX_DOWNLOAD_NUM) {
                    result = startDelayDownload();
                }
                // resumeDownload already notifies the change listener for each promoted task, so
                // the list is pushed here only when nothing was promoted.
                if (!result && downloadChangeCallback != null) {
                    downloadChangeCallback.onDownloadListCallback(getDownloadInfoList());
                }
            }

            @Override
            public void onDownloadError(TXVodDownloadMediaInfo mediaInfo, int errorCode, String errorMsg) {
                Log.e(TAG, DOWN_TX_TAG + "_callback_error code=" + errorCode + ", msg=" + errorMsg
                        + ", media=" + mediaBrief(mediaInfo));
                // The toast is shown before the null check, so errors without media info still
                // reach the user.
                ToastUtils.showShort("下载失败 : " + errorCode + " : " + errorMsg);
                if (mediaInfo == null) return; //有些错误这个为null
                syncCachedInfo(mediaInfo);
                // A task in error state 3 leaves the running list here; no waiting task is
                // promoted in this handler.
                pruneCurrentDownloadListByCache();
                if (callbacks != null) {
                    callbacks.onUpdateDownloadInfo(mediaInfo);
                }
            }

            @Override
            public int hlsKeyVerify(TXVodDownloadMediaInfo mediaInfo, String url, byte[] data) {
                return 0;
            }
        });
    }

    public static void getDownloadInfo() {
    }

    /**
     * Replaces the single update listener; passing null stops update and progress delivery.
     */
    public static void registerUpdateCallback(DownloadCallback cb) {
        callbacks = cb;
    }

    /**
     * The new listener at once gets the current stored list, so it starts in step without waiting
     * for the next change.
     */
    public static void registerChangeCallback(DownloadChangeCallback cb) {
        downloadChangeCallback = cb;
        if (downloadChangeCallback != null) {
            downloadChangeCallback.onDownloadListCallback(getDownloadInfoList());
        }
    }

    /**
     * Starts the task through download, which returns the same object, and then keeps the cap by
     * evicting the oldest running entry at index 0. That entry is marked waiting, so
     * startDelayDownload can restart it later. Example: running [A, B, C], resume D, then A is
     * stopped and waiting, and the list is [B, C, D]. D's task is started before A is stopped.
     */
    public static void resumeDownload(DownloadInfo info) {
        DownloadInfo download = download(info);
        // 超过最大并发数时，把最早的任务停止并转为等待
        if (currentDownloadInfoList.size() >= MAX_DOWNLOAD_NUM) {
            DownloadInfo downloadInfo = currentDownloadInfoList.get(0);
            downloadInfo.setWaiting(true);
            stop(downloadInfo);
            currentDownloadInfoList.remove(downloadInfo);
        }
        // An entry that is already in the running list is not added a second time.
        if (!currentDownloadInfoList.contains(download)) {
            currentDownloadInfoList.add(download);
        }
        download.setWaiting(false);
        properties.putDownloadInfo(download);
        properties.storeAsync();
        if (downloadChangeCallback != null) {
            downloadChangeCallback.onDownloadListCallback(getDownloadInfoList());
        }
    }

    /**
     * Fills only the free slots in list order and adds no eviction or duplicate check. Example:
     * one running and four given, so the first two start and the last two are saved as waiting;
     * the change listener is notified once at the end.
     */
    public static void resumeDownload(List<DownloadInfo> downList) {
        for (DownloadInfo info : downList) {
            if (currentDownloadInfoList.size() < MAX_DOWNLOAD_NUM) {
                DownloadInfo download = download(info);
                download.setWaiting(false);
                currentDownloadInfoList.add(download);
                properties.putDownloadInfo(download);
            } else {
                info.setWaiting(true);
                properties.putDownloadInfo(info);
            }
        }
        properties.storeAsync();
        if (downloadChangeCallback != null) {
            downloadChangeCallback.onDownloadListCallback(getDownloadInfoList());
        }
    }

    /**
     * Same slot rule as the batch resumeDownload, plus optional subtitles. Null entries are
     * skipped, and no change callback is sent; only a log line with the stored size is written.
     */
    public static void startDownload(List<DownloadInfo> downList, String subtitleList, String subtitleJson) {
        Log.i(TAG, DOWN_TX_TAG + "_start_batch count=" + (downList == null ? 0 : downList.size()));
        for (DownloadInfo info : downList) {
            if (info == null) continue;
            // 只有字幕和视频是一块下载的，才能设置字幕
            if (!TextUtils.isEmpty(subtitleList) && !TextUtils.isEmpty(subtitleJson)) {
                info.setSubtitleList(subtitleList);
                info.setSubtitleJson(subtitleJson);
            }
            if (currentDownloadInfoList.size() < MAX_DOWNLOAD_NUM) {
                DownloadInfo download = download(info);
                download.setWaiting(false);
                currentDownloadInfoList.add(download);
                properties.putDownloadInfo(download);
                Log.i(TAG, DOWN_TX_TAG + "_enqueue_run videoId=" + download.getVideoId()
                        + ", chapterId=" + download.getChapterId()
                        + ", fileId=" + download.getFileId()
                        + ", appId=" + download.getAppId()
                        + ", playPath=" + download.getPlayPath());
            } else {
                info.setWaiting(true);
                properties.putDownloadInfo(info);
                Log.i(TAG, DOWN_TX_TAG + "_enqueue_wait videoId=" + info.getVideoId()
                        + ", chapterId=" + info.getChapterId()
                        + ", fileId=" + info.getFileId()
                        + ", appId=" + info.getAppId());
            }
        }
        properties.storeAsync();
        Log.i(TAG, DOWN_TX_TAG + "_store_queued size=" + getDownloadInfoList().size());
    }

    /**
     * Clearing the waiting flag keeps startDelayDownload from restarting this entry. The entry's
     * task and any child tasks are stopped and the entry is saved. The freed slot is then filled
     * from waiting entries; the list is pushed only if none were resumed, because resumeDownload
     * notifies by itself.
     */
    public static void stopDownload(DownloadInfo info) {
        if (info.isWaiting()) {
            info.setWaiting(false);
        }
        if (currentDownloadInfoList.contains(info)) {
            currentDownloadInfoList.remove(info);
        }
        stop(info);
        properties.putDownloadInfo(info);
        properties.storeAsync();
        boolean result = false;
        if (currentDownloadInfoList.size() < MAX_DOWNLOAD_NUM) {
            result = startDelayDownload();
        }
        if (!result && downloadChangeCallback != null) {
            downloadChangeCallback.onDownloadListCallback(getDownloadInfoList());
        }
    }

    /**
     * Walks the stored list in order and resumes entries that are waiting and not completed
     * (status 4) until the running list reaches the cap. It returns true if at least one was
     * resumed. Callers call it only below the cap and the loop stops at the cap, so resumeDownload
     * never evicts from here.
     */
    private static boolean startDelayDownload() {
        boolean result = false;
        List<DownloadInfo> downloadInfos = properties.getDownloadList();
        for (DownloadInfo download : downloadInfos) {
            if (!download.isWaiting()) continue;
            // 4: 已完成
            if (download.getDownloadStatus() == 4) {
                continue;
            }
            result = true;
            resumeDownload(download);
            if (currentDownloadInfoList.size() >= MAX_DOWNLOAD_NUM) {
                break;
            }
        }
        return result;
    }

    /**
     * Stops the entry's task and then its child chain recursively, so paired tasks stop together.
     */
    private static void stop(DownloadInfo info) {
        manager.stopDownload(info.getTxMediaInfo());
        if (info.getChild() != null) {
            stop(info.getChild());
        }
    }

    /**
     * Clears the waiting flag on every entry so none resumes on its own, and stops the SDK task
     * only for entries whose media info says state 1. Afterwards the whole running list is
     * emptied, including entries that are not in downList.
     */
    public static void stopDownloadList(List<DownloadInfo> downList) {
        for (DownloadInfo info : downList) {
            if (info.isWaiting()) {
                info.setWaiting(false);
            }
            if (info.getInfo() != null) {
                // 1: 下载中
                if (1 == info.getDownloadStatus()) {
                    stop(info);
                }
            }
            properties.putDownloadInfo(info);
        }
        currentDownloadInfoList.clear();
        properties.storeAsync();
        if (downloadChangeCallback != null) {
            downloadChangeCallback.onDownloadListCallback(getDownloadInfoList());
        }
    }

    /**
     * Restarts the SDK task for every stored entry, whatever the cap, the waiting flags or the
     * running list say, then saves all of them; no change callback is sent.
     */
    public static void startAllDownload() {
        List<DownloadInfo> downloadInfos = getDownloadInfoList();
        for (DownloadInfo info : downloadInfos) {
            DownloadInfo download = download(info);
            properties.putDownloadInfo(download);
        }
        properties.storeAsync();
    }

    /**
     * Counts how often each downloadId is used across all stored entries and their children, and
     * counts the same for the entries being deleted. Files are kept for an id whose total minus
     * deletions stays above zero. Example: id X is used by E1 and E2; deleting only E1 gives 2 - 1
     * = 1, so X's files stay, while deleting both gives 0, so they are removed.
     */
    public static void deleteDownloadFileList(List<DownloadInfo> downList) {
        HashMap<String, Integer> totalInfoMap = new HashMap<>();
        List<DownloadInfo> downloadInfos = getDownloadInfoList();
        for (DownloadInfo info : downloadInfos) {
            if (totalInfoMap.containsKey(info.getDownloadId())) {
                totalInfoMap.put(info.getDownloadId(), totalInfoMap.get(info.getDownloadId()) + 1);
            } else {
                totalInfoMap.put(info.getDownloadId(), 1);
            }
            if (info.getChild() != null) {
                if (totalInfoMap.containsKey(info.getChild().getDownloadId())) {
                    totalInfoMap.put(info.getChild().getDownloadId(), totalInfoMap.get(info.getChild().getDownloadId()) + 1);
                } else {
                    totalInfoMap.put(info.getChild().getDownloadId(), 1);
                }
            }
        }
        HashMap<String, Integer> deleteInfoMap = new HashMap<>();
        for (DownloadInfo info : downList) {
            if (currentDownloadInfoList.contains(info)) {
                currentDownloadInfoList.remove(info);
            }
            if (deleteInfoMap.containsKey(info.getDownloadId())) {
                deleteInfoMap.put(info.getDownloadId(), deleteInfoMap.get(info.getDownloadId()) + 1);
            } else {
                deleteInfoMap.put(info.getDownloadId(), 1);
            }
            if (info.getChild() != null) {
                if (deleteInfoMap.containsKey(info.getChild().getDownloadId())) {
                    deleteInfoMap.put(info.getChild().getDownloadId(), deleteInfoMap.get(info.getChild().getDownloadId()) + 1);
                } else {
                    deleteInfoMap.put(info.getChild().getDownloadId(), 1);
                }
            }
        }
        List<String> downloadIdList = new ArrayList<>();
        // downloadIdList collects ids that other stored entries still use, that is, ids whose
        // files must be kept.
        for (String total : deleteInfoMap.keySet()) {
            // 仍被其他条目引用的 downloadId 不删除文件
            if (totalInfoMap.containsKey(total)
                    && (totalInfoMap.get(total) - deleteInfoMap.get(total)) > 0) {
                downloadIdList.add(total);
            }
        }
        for (DownloadInfo info : downList) {
            if (!downloadIdList.contains(info.getDownloadId())) {
                delete(info);
            }
            if (info.getChild() != null) {
                if (!downloadIdList.contains(info.getChild().getDownloadId())) {
                    delete(info.getChild());
                }
            }
            // The stored record is always removed, even when its files are kept for other entries.
            properties.deleteDownload(info);
        }
        properties.storeAsync();
        if (downloadChangeCallback != null) {
            downloadChangeCallback.onDownloadListCallback(getDownloadInfoList());
        }
        // Backfills freed slots after the list is pushed; each resumed entry then triggers another
        // push from resumeDownload.
        if (currentDownloadInfoList.size() < MAX_DOWNLOAD_NUM) {
            startDelayDownload();
        }
    }

    /**
     * An entry without SDK media info has no task to delete through the manager, so it is skipped.
     */
    private static void delete(DownloadInfo info) {
        if (info.getTxMediaInfo() != null) {
            manager.deleteDownloadMediaInfo(info.getTxMediaInfo());
        }
    }

    /**
     * An appId of 0 selects a plain URL download; any other value builds a fileId data source with
     * the entry's pSign. A child is started recursively and reassigned with the object returned,
     * which is the same child. The SDK task's state, play path and task id are then copied into
     * the entry, and that same object is returned, so callers' info and download refer to one
     * entry.
     */
    private static DownloadInfo download(DownloadInfo info) {
        final boolean isUrl = info.getAppId() == 0;
        String route = isUrl ? "url" : "appid_fileid";
        Log.i(TAG, DOWN_TX_TAG + "_download_start videoId=" + info.getVideoId()
                + ", chapterId=" + info.getChapterId()
                + ", fileId=" + info.getFileId()
                + ", appId=" + info.getAppId()
                + ", route=" + route
                + ", hasUrl=" + !TextUtils.isEmpty(info.getUrl()));
        TXVodDownloadMediaInfo mediaInfo;
        if (info.getAppId() == 0) { // 0说明没有传入appid，按url下载
            mediaInfo = manager.startDownloadUrl(info.getUrl(), 0L, "");
        } else {
            mediaInfo = manager.startDownload(new TXVodDownloadDataSource(
                    info.getAppId(),
                    info.getFileId(),
                    1000,
                    info.getpSign(),
                    ""));
        }
        if (info.getChild() != null) {
            info.setChild(download(info.getChild()));
        }
        info.notifyInfo(mediaInfo);

        // This play path is later the cacheInfo key and the path that isUsableLocalPath checks
        // when queries are scored.
        info.setPlayPath(mediaInfo.getPlayPath());
        info.setTaskId(mediaInfo.getTaskId());
        Log.i(TAG, DOWN_TX_TAG + "_download_created videoId=" + info.getVideoId()
                + ", chapterId=" + info.getChapterId()
                + ", fileId=" + info.getFileId()
                + ", route=" + route
                + ", taskId=" + info.getTaskId()
                + ", playPath=" + info.getPlayPath());
        return info;
    }

    /**
     * Feeds one SDK event to every running entry and every stored entry; notifyInfo on each
     * DownloadInfo decides whether the event belongs to it. Before init, when properties is null,
     * only the running list is updated.
     */
    private static void syncCachedInfo(TXVodDownloadMediaInfo mediaInfo) {
        if (mediaInfo == null) {
            return;
        }
        for (DownloadInfo current : currentDownloadInfoList) {
            if (current != null) {
                current.notifyInfo(mediaInfo);
            }
        }
        if (properties == null) {
            return;
        }
        List<DownloadInfo> downloadList = properties.getDownloadList();
        if (downloadList == null) {
            return;
        }
        for (DownloadInfo item : downloadList) {
            if (item != null) {
                item.notifyInfo(mediaInfo);
            }
        }
    }

    /**
     * After a removal, i is decremented, so the element that shifts into slot i is checked too.
     * Example: for [A done, B done, C], A is removed, B moves to index 0 and is checked and
     * removed, then C. Entries with no SDK info yet are kept.
     */
    private static void pruneCurrentDownloadListByCache() {
        for (int i = 0; i < currentDownloadInfoList.size(); i++) {
            DownloadInfo info = currentDownloadInfoList.get(i);
            if (info == null || info.getInfo() == null) {
                continue;
            }
            int status = info.getInfo().getDownloadState();
            // 4: 已完成，3: 出错
            if (status == 4
                    || status == 3) {
                currentDownloadInfoList.remove(i);
                i--;
            }
        }
    }

    /**
     * Fields are zero-padded to two digits and hours appear only when nonzero. Example: 3725 gives
     * 1 hour, then 125 seconds left gives 2 minutes and 5 seconds, so "01:02:05"; 125 alone gives
     * "02:05".
     */
    public static String formattedTime(long second) {
        long hour = second / 3600;//转换小时数
        second = second % 3600;//剩余秒数
        long minute = second / 60;//转换分钟
        second = second % 60;//剩余秒数
        String hourStr = hour < 10 ? "0" + hour : "" + hour;
        String minuteStr = minute < 10 ? "0" + minute : "" + minute;
        String secondStr = second < 10 ? "0" + second : "" + second;
        return hour > 0 ? hourStr + ":" + minuteStr + ":" + secondStr : minuteStr + ":" + secondStr;
    }

    // 这里返回的是全部保存后的视频
    public static List<DownloadInfo> getDownloadInfoList() {
        // Initialises the store lazily and returns a new empty list when that cannot be done.
        if (!ensurePropertiesReady()) {
            return new ArrayList<>();
        }
        return properties.getDownloadList();
    }

    /**
     * Keeps the stored entries whose status code equals type; it uses properties without the lazy
     * check, so init must have run.
     */
    public static List<DownloadInfo> getDownloadInfoList(int type) {
        List<DownloadInfo> list = new ArrayList<>();
        List<DownloadInfo> downloadInfos = properties.getDownloadList();
        for (DownloadInfo info : downloadInfos) {
            if (info.getDownloadStatus() == type) {
                list.add(info);
            }
        }
        return list;
    }

    /**
     * With no preferred video id, only the exact pass and the file-only fallback can run.
     */
    public static DownloadInfo queryDownloadInfoList(String chapterId, String fileId) {
        return queryDownloadInfoList(chapterId, fileId, null);
    }

    /**
     * Runs passes in order, each only when the earlier ones found nothing: chapter with file,
     * chapter with preferred video, file only, video only. In each pass the highest score wins,
     * and candidate counts are summed for the log. Empty keys do not filter, so with chapterId and
     * fileId both empty the first pass accepts every non-null entry.
     */
    public static DownloadInfo queryDownloadInfoList(String chapterId, String fileId, String preferVideoId) {
        if (!ensurePropertiesReady()) {
            Log.w(TAG, DOWN_TX_TAG + "_query_skip reason=properties_not_ready"
                    + ", chapterId=" + chapterId
                    + ", fileId=" + fileId
                    + ", videoId=" + preferVideoId);
            return null;
        }
        List<DownloadInfo> downloadInfos = properties.getDownloadList();
        QueryMatchResult bestMatch = findBestMatch(downloadInfos, chapterId, fileId,
                false, null, false, preferVideoId, "exact_chapter_file");
        DownloadInfo best = bestMatch.best;
        int candidateCount = bestMatch.candidates;
        // The label stays "none" unless some pass returns a match.
        String strategy = best == null ? "none" : bestMatch.strategy;

        // Fallbacks:
        // 1) chapter + preferred videoId.
        if (best == null && !TextUtils.isEmpty(preferVideoId)) {
            QueryMatchResult videoMatch = findBestMatch(downloadInfos, chapterId, null,
                    false, preferVideoId, false, preferVideoId, "fallback_chapter_video");
            best = videoMatch.best;
            candidateCount += videoMatch.candidates;
            if (best != null) {
                strategy = videoMatch.strategy;
            }
        }
        // 2) file only, preferred videoId used for scoring.
        if (best == null && !TextUtils.isEmpty(fileId)) {
            QueryMatchResult fileMatch = findBestMatch(downloadInfos, null, fileId,
                    false, null, false, preferVideoId, "fallback_file_only");
            best = fileMatch.best;
            candidateCount += fileMatch.candidates;
            if (best != null) {
                strategy = fileMatch.strategy;
            }
        }
        // 3) video only.
        if (best == null && !TextUtils.isEmpty(preferVideoId)) {
            QueryMatchResult videoOnly = findBestMatch(downloadInfos, null, null,
                    false, preferVideoId, false, preferVideoId, "fallback_video_only");
            best = videoOnly.best;
            candidateCount += videoOnly.candidates;
            if (best != null) {
                strategy = videoOnly.strategy;
            }
        }

        // On a miss, counts matches for each key separately, so the log shows which id did not
        // line up with the stored entries.
        if (best == null) {
            int sameChapterCount = 0;
            int sameFileCount = 0;
            int sameVideoCount = 0;
            for (DownloadInfo info : downloadInfos) {
                if (info == null) continue;
                if (!TextUtils.isEmpty(chapterId) && TextUtils.equals(chapterId, info.getChapterId())) {
                    sameChapterCount++;
                }
                if (!TextUtils.isEmpty(fileId) && TextUtils.equals(fileId, info.getFileId())) {
                    sameFileCount++;
                }
                if (!TextUtils.isEmpty(preferVideoId) && TextUtils.equals(preferVideoId, info.getVideoId())) {
                    sameVideoCount++;
                }
            }
            Log.w(TAG, DOWN_TX_TAG + "_query_miss_detail chapterId=" + chapterId
                    + ", fileId=" + fileId
                    + ", preferVideoId=" + preferVideoId
                    + ", total=" + downloadInfos.size()
                    + ", sameChapter=" + sameChapterCount
                    + ", sameFileId=" + sameFileCount
                    + ", sameVideoId=" + sameVideoCount);
        }

        Log.i(TAG, DOWN_TX_TAG + "_query_result chapterId=" + chapterId
                + ", fileId=" + fileId
                + ", preferVideoId=" + preferVideoId
                + ", candidates=" + candidateCount
                + ", strategy=" + strategy
                + ", hitVideoId=" + (best == null ? "" : best.getVideoId())
                + ", hitStatus=" + (best == null ? -1 : safeStatus(best))
                + ", hitKernelType=" + (best == null ? "" : best.getOfflineKernelType())
                + ", hitPlayPath=" + (best == null ? "" : best.getPlayPath()));
        return best;
    }

    /**
     * Null or empty filter arguments are skipped rather than matched. Starting bestScore at
     * Integer.MIN_VALUE makes the first candidate the best even when it scores 0. The strict
     * comparison keeps the earliest entry in list order on ties. Every call here passes false for
     * matchChapterId and matchVideoId.
     */
    private static QueryMatchResult findBestMatch(List<DownloadInfo> downloadInfos,
                                                  String chapterId,
                                                  String fileId,
                                                  boolean matchChapterId,
                                                  String videoIdFilter,
                                                  boolean matchVideoId,
                                                  String preferVideoId,
                                                  String strategy) {
        DownloadInfo best = null;
        int bestScore = Integer.MIN_VALUE;
        int candidateCount = 0;
        if (downloadInfos == null || downloadInfos.isEmpty()) {
            return new QueryMatchResult(null, 0, strategy);
        }
        for (DownloadInfo info : downloadInfos) {
            if (info == null) continue;
            if (!TextUtils.isEmpty(chapterId) && !TextUtils.equals(info.getChapterId(), chapterId)) continue;
            if (!TextUtils.isEmpty(fileId) && !TextUtils.equals(info.getFileId(), fileId)) continue;
            if (!TextUtils.isEmpty(videoIdFilter) && !TextUtils.equals(info.getVideoId(), videoIdFilter)) continue;
            if (matchChapterId && TextUtils.isEmpty(chapterId)) continue;
            if (matchVideoId && TextUtils.isEmpty(videoIdFilter)) continue;
            candidateCount++;
            int score = scoreQueryCandidate(info, preferVideoId);
            Log.i(TAG, DOWN_TX_TAG + "_query_candidate strategy=" + strategy
                    + ", videoId=" + info.getVideoId()
                    + ", chapterId=" + info.getChapterId()
                    + ", fileId=" + info.getFileId()
                    + ", score=" + score
                    + ", status=" + safeStatus(info)
                    + ", offlineKernelType=" + info.getOfflineKernelType()
                    + ", playPath=" + info.getPlayPath());
            if (score > bestScore) {
                bestScore = score;
                best = info;
            }
        }
        return new QueryMatchResult(best, candidateCount, strategy);
    }

    /**
     * A preferred video match adds 100, more than all other bonuses together (40 + 20 + 10 + 5 =
     * 75). Example: an entry with only the right videoId and a play path scores 110; a completed,
     * non-empty, usable local file without it scores 75.
     */
    private static int scoreQueryCandidate(DownloadInfo info, String preferredVideoId) {
        int score = 0;
        if (!TextUtils.isEmpty(preferredVideoId) && TextUtils.equals(preferredVideoId, info.getVideoId())) {
            score += 100;
        }
        if (isUsableLocalPath(info.getPlayPath())) {
            score += 40;
        }
        // 4: 已完成
        if (info.getDownloadStatus() == 4) {
            score += 20;
        }
        if (!TextUtils.isEmpty(info.getPlayPath())) {
            score += 10;
        }
        if (info.getFileSize() > 0) {
            score += 5;
        }
        return score;
    }

    /**
     * Gets the store lazily and initialises it with the uid and context saved by init; it reports
     * false when either of them is missing.
     */
    private static boolean ensurePropertiesReady() {
        if (properties != null) {
            return true;
        }
        properties = DownloadProperties.getInstance(true);
        if (!TextUtils.isEmpty(muid) && mContext != null) {
            properties.init(mContext, muid);
            Log.i(TAG, DOWN_TX_TAG + "_ensure_properties_ready uid=" + muid
                    + ", result=true");
            return true;
        }
        Log.w(TAG, DOWN_TX_TAG + "_ensure_properties_ready uid=" + muid
                + ", result=false");
        return false;
    }

    /**
     * Returns the live running list, not a copy, so changes by callers affect the cap checks.
     */
    public static List<DownloadInfo> getCurrentDownloadInfoList() {
        return currentDownloadInfoList;
    }

    /**
     * Builds a one-line diagnostic: the total number of entries, completed ones (status 4),
     * entries with a usable local file, and completed ones lacking that file, with up to three
     * samples formatted as chapterId|videoId|fileId.
     */
    public static String dumpUpgradeCompatibilitySnapshot() {
        if (!ensurePropertiesReady()) {
            return "ready=false";
        }
        List<DownloadInfo> downloadInfos = properties.getDownloadList();
        int total = downloadInfos == null ? 0 : downloadInfos.size();
        int finishedCount = 0;
        int finishedWithoutFile = 0;
        int playableLocalCount = 0;
        ArrayList<String> missingSamples = new ArrayList<>();
        if (downloadInfos != null) {
            for (DownloadInfo info : downloadInfos) {
                if (info == null) continue;
                int status = info.getDownloadStatus();
                boolean usableLocal = isUsableLocalPath(info.getPlayPath());
                // 4: 已完成
                if (status == 4) {
                    finishedCount++;
                    if (!usableLocal) {
                        finishedWithoutFile++;
                        if (missingSamples.size() < 3) {
                            missingSamples.add(info.getChapterId() + "|" + info.getVideoId() + "|" + info.getFileId());
                        }
                    }
                }
                if (usableLocal) {
                    playableLocalCount++;
                }
            }
        }
        return "ready=true, total=" + total
                + ", finished=" + finishedCount
                + ", playableLocal=" + playableLocalCount
                + ", finishedButMissingFile=" + finishedWithoutFile
                + ", sampleMissing=" + missingSamples;
    }

    private static boolean isUsableLocalPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String localPath = path;
        if (localPath.startsWith("file://")) {
            localPath = localPath.substring(7);
        }
        if (TextUtils.isEmpty(localPath)) {
            return false;
        }
        File file = new File(localPath);
        return file.exists() && file.isFile() && file.length() > 0;
    }

    /**
     * Used only for logging; any Throwable from reading the status becomes -1, so a log line never
     * aborts a query.
     */
    private static int safeStatus(DownloadInfo info) {
        try {
            return info.getDownloadStatus();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * One-line summary for logs; the fileId stays empty when the data source is null or reading it
     * throws.
     */
    private static String mediaBrief(TXVodDownloadMediaInfo info) {
        if (info == null) {
            return "media=null";
        }
        String fileId = "";
        try {
            if (info.getDataSource() != null) {
                fileId = info.getDataSource().getFileId();
            }
        } catch (Throwable ignored) {
        }
        return "taskId=" + info.getTaskId()
                + ", state=" + info.getDownloadState()
                + ", progress=" + info.getProgress()
                + ", fileId=" + fileId
                + ", playPath=" + info.getPlayPath();
    }

    /**
     * onProgressDownloadInfo gets batches of buffered progress snapshots, sent only when more than
     * two seconds have passed since the last flush; onUpdateDownloadInfo gets single start, stop,
     * finish and error events.
     */
    public interface DownloadCallback {
        void onProgressDownloadInfo(List<TXVodDownloadMediaInfo> info);

        void onUpdateDownloadInfo(TXVodDownloadMediaInfo info);
    }

    /**
     * Receives the full stored list after the queue or its entries change.
     */
    public interface DownloadChangeCallback {
        void onDownloadListCallback(List<DownloadInfo> info);
    }
}
