/*
 * Describes one offline video download, either by plain URL (appId 0) or by appId, pSign and
 * fileId, optionally paired with a child download whose size, progress and status are folded into
 * this one's. Its identity is an MD5 key built in toString from videoId plus the URL or fileId.
 * equals, hashCode, the DownloadProperties map and SDK-record matching in notifyInfo all use that
 * key. The Tencent SDK record is fetched lazily by getTxMediaInfo, cached in a volatile field, and
 * cleared by resetInfo, which DownloadProperties calls before serializing.
 */
package com.tencent.liteav.demo.superplayer.download;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.tencent.rtmp.downloader.TXVodDownloadManager;
import com.tencent.rtmp.downloader.TXVodDownloadMediaInfo;

import java.io.File;
import java.security.MessageDigest;

public class DownloadInfo {

    public static final String OFFLINE_KERNEL_HXC = "HXC";
    public static final String OFFLINE_KERNEL_TENCENT = "TENCENT";
    private String url;
    private String playPath;
    private String imagePath;
    private boolean waiting;
    private int appId;//腾讯云分配的Id
    private long duration;
    private long fileSize;
    private String pSign;
    private String fileId;
    private String videoId;
    private String courseId;
    private String classId;
    private String chapterId;
    private String videoName;
    private String courseName;
    private long playProgress = 0;
    private int taskId;
    private String subtitleJson;
    private String subtitleList;
    /**
     * Secondary download merged into this entry's totals; getFileSize and getDownloadStatus
     * recurse into it, so a chain of children is included too.
     */
    private DownloadInfo child;
    private String offlineKernelType;

    /**
     * Cached SDK record, volatile so the unlocked read in getTxMediaInfo sees a value published
     * inside its synchronized block; it is null whenever DownloadProperties serializes the object,
     * because resetInfo runs first.
     */
    @Expose(serialize = false)
    private volatile TXVodDownloadMediaInfo info;

    /**
     * Adds the child's getFileSize, which itself includes any further child; e.g. own 100 and
     * child 300 give 400.
     */
    public long getFileSize() {
        long fileSizeAll = fileSize;
        if (child != null) {
            fileSizeAll += child.getFileSize();
        }
        return fileSizeAll;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public String getSubtitleJson() {
        return subtitleJson;
    }

    public void setSubtitleJson(String subtitleJson) {
        this.subtitleJson = subtitleJson;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getClassId() {
        return classId;
    }

    public String getVideoId() {
        return videoId;
    }

    /**
     * URL mode: appId stays 0, which selects the URL branches in getDownloadId, toString and
     * getTxMediaInfo.
     */
    public DownloadInfo(String url, String fileId) {
        this.url = url;
        this.fileId = fileId;
    }

    /**
     * A non-zero appId makes fileId, not url, part of the keys and of the SDK lookup.
     */
    public DownloadInfo(int appId, String pSign, String fileId) {
        this.appId = appId;
        this.pSign = pSign;
        this.fileId = fileId;
    }

    public String getUrl() {
        return url;
    }

    public String getPlayPath() {
        return playPath;
    }

    public void setPlayPath(String path) {
        this.playPath = path;
    }

    public String getImagePath() {
        return imagePath;
    }

    public long getPlayProgress() {
        return playProgress;
    }

    public void setPlayProgress(long playProgress) {
        this.playProgress = playProgress;
    }

    public int getAppId() {
        return appId;
    }

    public String getpSign() {
        return pSign;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public String getFileId() {
        return fileId;
    }

    public DownloadInfo getChild() {
        return child;
    }

    public TXVodDownloadMediaInfo getInfo() {
        return info;
    }

    public String getSubtitleList() {
        return subtitleList;
    }

    public void setSubtitleList(String subtitleList) {
        this.subtitleList = subtitleList;
    }

    public String getOfflineKernelType() {
        return offlineKernelType;
    }

    public void setOfflineKernelType(String offlineKernelType) {
        this.offlineKernelType = offlineKernelType;
    }

    /**
     * Drops the cached SDK records of this entry and its direct child, so the next getTxMediaInfo
     * queries the SDK again.
     */
    public void resetInfo() {
        this.info = null;
        if (child != null) {
            child.info = null;
        }
    }

    /**
     * Routes an SDK update to whichever of this entry or its child has the same key per equals; a
     * record matching neither is ignored.
     */
    public void notifyInfo(TXVodDownloadMediaInfo info) {
        if (equals(info)) {
            this.info = info;
        } else if (child != null && child.equals(info)) {
            child.info = info;
        }
    }

    /**
     * A plain id without videoId or hashing, unlike toString; e.g. appId 1400 and fileId "abc"
     * concatenate to "1400abc", while appId 0 returns the URL unchanged.
     */
    public String getDownloadId() {
        return this.appId == 0 ?
                this.url :
                this.appId + this.fileId;
    }

    public void setChild(DownloadInfo child) {
        this.child = child;
    }

    @Override
    public boolean equals(Object obj) {
        // Entries with the same videoId and URL or fileId have the same key, so they compare equal
        // and share one map slot.
        if (obj instanceof DownloadInfo) {
            return obj.toString().equals(DownloadInfo.this.toString());
        } else if (obj instanceof TXVodDownloadMediaInfo) {
            return DownloadInfo.this.toString().equals(getPid((TXVodDownloadMediaInfo) obj));
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // getMD5 returns null if hashing throws, hence the 0 fallback.
        String key = DownloadInfo.this.toString();
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        // A null videoId still yields a key, since string concatenation turns it into "null".
        if (appId == 0) {
            return getMD5(videoId + ":" + url);
        } else {
            return getMD5(videoId + ":" + fileId);
        }
    }

    /**
     * Hex MD5 of the string's bytes in the platform default charset; null for null input or if the
     * digest fails.
     */
    public static String getMD5(String value) {
        if (value == null) return null;

        try {
            byte[] bytes = value.getBytes();
            MessageDigest messageDigest;
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bytes);
            return ByteUtils.bytesToHex(messageDigest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    public TXVodDownloadMediaInfo getTxMediaInfo() {
        // Double-checked caching: a cached record is returned without locking; otherwise the SDK
        // is queried and the first non-null result stored under the lock wins, so concurrent
        // callers get the same object. A null SDK result is not cached.
        TXVodDownloadMediaInfo cached = info;
        if (cached != null) {
            return cached;
        }
        TXVodDownloadMediaInfo sdkInfo;
        if (appId == 0) {
            sdkInfo = TXVodDownloadManager.getInstance().getDownloadMediaInfo(url, 0L, "");
        } else {
            sdkInfo = TXVodDownloadManager.getInstance().getDownloadMediaInfo(appId, fileId, 1000, "");
        }
        if (sdkInfo == null) {
            return null;
        }
        synchronized (this) {
            if (info == null) {
                info = sdkInfo;
            }
            return info;
        }
    }

    /**
     * Size-weighted progress of this entry and its child, or 0 when the total size is not positive
     * or anything throws. Example: own size 100 at 0.5 and child 300 at 0.2 give (60 + 50) / 400 =
     * 0.275.
     */
    public float getProgress() {
        try {
            long totalSize = getFileSize();
            if (totalSize <= 0) {
                return 0;
            }

            TXVodDownloadMediaInfo selfInfo = getTxMediaInfo();
            float selfProgress = selfInfo != null ? selfInfo.getProgress() : 0;
            float selfFileSize = selfProgress * fileSize;

            if (child != null) {
                TXVodDownloadMediaInfo childInfo = child.getTxMediaInfo();
                float childProgress = childInfo != null ? childInfo.getProgress() : 0;
                return (childProgress * child.getFileSize() + selfFileSize) / totalSize;
            }
            return selfFileSize / totalSize;
        } catch (Throwable e) {
            Log.e("DownloadInfo", "getProgress failed, fallback to 0", e);
            return 0;
        }
    }

    // Status codes: 0 = not started, 1 = downloading, 4 = finished
    public int getDownloadStatus() {
        TXVodDownloadMediaInfo info = getTxMediaInfo();
        // Without an SDK record the status comes only from the play path: 4 if a non-empty local
        // file exists, else 0.
        int selfStatus = info == null ? inferStatusFromLocalFile(playPath) : info.getDownloadState();

        if (child == null) {
            return selfStatus;
        }

        // Both 4 gives 4; if only one is 4 the other's status is returned, e.g. self 4 and child 1
        // gives 1; otherwise 1 wins if either is 1, else this entry's own status.
        int childStatus = child.getDownloadStatus();
        if (selfStatus == 4 && childStatus == 4) {
            return selfStatus;
        }

        if (selfStatus == 4 || childStatus == 4) {
            return selfStatus == 4
                    ? childStatus
                    : selfStatus;
        }

        if (selfStatus == 1 || childStatus == 1) {
            return 1;
        }

        return selfStatus;
    }

    private int inferStatusFromLocalFile(String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            return 0;
        }
        String path = localPath;
        if (path.startsWith("file://")) {
            path = path.substring(7);
        }
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        File file = new File(path);
        if (file.exists() && file.isFile() && file.length() > 0) {
            return 4;
        }
        return 0;
    }

    /**
     * Rebuilds the toString key from an SDK record with this entry's videoId, taking the fileId
     * from its data source when present and its URL otherwise.
     */
    private String getPid(TXVodDownloadMediaInfo selfInfo) {
        return selfInfo.getDataSource() == null ?
                getMD5(videoId + ":" + selfInfo.getUrl()) :
                getMD5(videoId + ":" + selfInfo.getDataSource().getFileId());
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
