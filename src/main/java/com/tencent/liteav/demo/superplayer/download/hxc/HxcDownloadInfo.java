package com.tencent.liteav.demo.superplayer.download.hxc;

import java.security.MessageDigest;

/**
 * 本地下载信息实体。
 */
public class HxcDownloadInfo {
    public String downloadKey;
    public String classId;
    public String videoId;
    public String fileId;
    /**
     * Persisted as an int inside the stored JSON; the values come from HxcDownloadStatus.
     */
    public int status = HxcDownloadStatus.IDLE;
    public long downloadedBytes;
    public long totalBytes;
    public long fileSize;
    public long duration;
    public long createTime;
    public long updateTime;

    public String url;
    public String localPath;

    public String imagePath;
    public String videoName;
    public String chapterId;
    public String courseId;
    public String courseName;
    public boolean isEncrypted;
    public boolean isChildTask;
    public HxcDownloadInfo child;

    /**
     * Transient, so default Gson serialization leaves both progress fields out of the stored JSON,
     * and a reloaded record starts them at 0.
     */
    public transient float progress;
    public transient float mainProgress;
    /**
     * Not transient, unlike the progress fields, so the waiting flag is saved and restored with
     * the record.
     */
    public boolean waiting;

    /**
     * 创建下载信息实例。
     */
    public HxcDownloadInfo() {
        // Starts with an empty key and zero timestamps; only the keyed constructor sets createTime
        // and updateTime.
        this.downloadKey = "";
        this.status = HxcDownloadStatus.IDLE;
    }

    /**
     * 按下载标识创建HxcDownloadInfo。
     *
     * @param downloadKey downloadKey下载标识
     */
    public HxcDownloadInfo(String downloadKey) {
        this.status = HxcDownloadStatus.IDLE;
        this.downloadKey = downloadKey;
        this.createTime = System.currentTimeMillis();
        this.updateTime = System.currentTimeMillis();
    }

    /**
     * getProgress 获取最新进度。
     *
     * @return float 返回结果
     */
    public float getProgress() {
        return progress;
    }

    /**
     * getDownloadStatus 获取最新下载状态。
     *
     * @return int 返回结果
     */
    public int getDownloadStatus() {
        return status;
    }

    /**
     * 判断是否等待中。
     *
     * @return 是否满足条件
     */
    public boolean isWaiting() {
        return waiting;
    }

    /**
     * getVideoName 获取视频标题。
     *
     * @return String 返回结果
     */
    public String getVideoName() {
        return videoName;
    }

    /**
     * getCourseName 获取课程标题。
     *
     * @return String 返回结果
     */
    public String getCourseName() {
        return courseName;
    }

    /**
     * getChapterId 获取章节ID。
     *
     * @return String 返回结果
     */
    public String getChapterId() {
        return chapterId;
    }

    /**
     * getCourseId 获取课程ID。
     *
     * @return String 返回结果
     */
    public String getCourseId() {
        return courseId;
    }

    /**
     * getClassId 获取班级ID。
     *
     * @return String 返回结果
     */
    public String getClassId() {
        return classId;
    }

    /**
     * getVideoId 获取视频ID。
     *
     * @return String 返回结果
     */
    public String getVideoId() {
        return videoId;
    }

    /**
     * getFileId 获取文件ID。
     *
     * @return String 返回结果
     */
    public String getFileId() {
        return fileId;
    }

    /**
     * getUrl 获取下载地址。
     *
     * @return String 返回结果
     */
    public String getUrl() {
        return url;
    }

    /**
     * getLocalPath 获取本地文件路径。
     *
     * @return String 返回结果
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * getImagePath 获取封面路径。
     *
     * @return String 返回结果
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * getFileSize 获取文件大小。
     *
     * @return long 返回结果
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * getDuration 获取视频时长。
     *
     * @return long 返回结果
     */
    public long getDuration() {
        return duration;
    }

    /**
     * 判断是否加密视频。
     *
     * @return 是否满足条件
     */
    public boolean isEncrypted() {
        return isEncrypted;
    }

    /**
     * getChild 获取子任务信息
     *
     * @return 子任务实例
     */
    public HxcDownloadInfo getChild() {
        return child;
    }

    /**
     * 判断是否为子任务。
     *
     * @return 是否满足条件
     */
    public boolean isChildTask() {
        return isChildTask;
    }

    /**
     * getMD5 获取并处理MD5。
     *
     * @param text 文本文本
     * @return 返回结果
     */
    public static String getMD5(String text) {
        // A null input gives null rather than throwing, and any digest failure also returns null,
        // so callers must handle a null key.
        if (text == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the same text can hash differently
            // where that charset differs.
            md.update(text.getBytes());
            byte[] bytes = md.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff and %02x keeps every byte at two lowercase hex digits, e.g.
                // 0x0a gives "0a" and -1 gives "ff"; 16 bytes make 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
