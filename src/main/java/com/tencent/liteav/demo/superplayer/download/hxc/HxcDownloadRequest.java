package com.tencent.liteav.demo.superplayer.download.hxc;

/**
 * 下载请求参数封装（主任务 + 可选子任务）。
 */
public class HxcDownloadRequest {
    /**
     * url and videoId are fixed at construction; userId stays mutable and feeds buildDownloadKey.
     */
    public final String url;//下载链接
    public final String videoId;//视频id
    public String userId;//用户id
    public String classId;//班级id
    public String courseId;//课程id
    public String chapterId;//章节id
    public String fileId;//文件id
    public String videoName;//视频名称
    public String courseName;//课程名称
    public String imagePath;//封面路径
    public long fileSize;//文件大小
    public long duration;//时长
    public boolean isEncrypted;//是否加密
    public String secureFileId;//安全文件id
    public String secureSign;//安全签名
    public String secureSecretId;//安全密钥id
    public String secureTimestamp;//安全时间戳
    public ChildRequest child;//子任务请求信息

    /**
     * 创建HxcDownloadRequest实例。
     *
     * @param url url参数
     * @param videoId 视频ID参数
     * @param userId 用户ID参数
     */
    public HxcDownloadRequest(String url, String videoId, String userId) {
        // No null checks here. A null videoId still yields a key built from the text "null".
        this.url = url;
        this.videoId = videoId;
        this.userId = userId;
    }

    /**
     * buildDownloadKey 构建相关数据。
     *
     * @return String 返回结果
     */
    public String buildDownloadKey() {
        // The key depends only on userId and videoId, e.g. "u1" and "v9" hash "u1:v9" to a
        // 32-character hex key. A null userId becomes the text "null", and the result is null if
        // hashing fails. Changing userId afterwards changes the key. Chapter, course and child
        // don't affect it.
        return HxcDownloadInfo.getMD5(userId + ":" + videoId);
    }

    /**
     * chapterId 执行chapterId逻辑。
     *
     * @param chapterId 章节ID参数
     * @return HxcDownloadRequest 返回HxcDownloadRequest
     */
    public HxcDownloadRequest chapterId(String chapterId) {
        this.chapterId = chapterId;
        return this;
    }

    /**
     * courseId 执行courseId逻辑。
     *
     * @param courseId 课程ID参数
     * @return HxcDownloadRequest 返回HxcDownloadRequest
     */
    public HxcDownloadRequest courseId(String courseId) {
        this.courseId = courseId;
        return this;
    }

    /**
     * classId 执行classId逻辑。
     *
     * @param classId 班级ID参数
     * @return HxcDownloadRequest 返回HxcDownloadRequest
     */
    public HxcDownloadRequest classId(String classId) {
        this.classId = classId;
        return this;
    }

    /**
     * fileId 执行fileId逻辑。
     *
     * @param fileId 文件ID参数
     * @return HxcDownloadRequest 返回HxcDownloadRequest
     */
    public HxcDownloadRequest fileId(String fileId) {
        this.fileId = fileId;
        return this;
    }

    /**
     * videoName 执行videoName逻辑。
     *
     * @param videoName 视频标题参数
     * @return HxcDownloadRequest 返回HxcDownloadRequest
     */
    public HxcDownloadRequest videoName(String videoName) {
        this.videoName = videoName;
        return this;
    }

    /**
     * courseName 执行courseName逻辑。
     *
     * @param courseName 课程标题参数
     * @return HxcDownloadRequest 返回HxcDownloadRequest
     */
    public HxcDownloadRequest courseName(String courseName) {
        this.courseName = courseName;
        return this;
    }

    /**
     * imagePath 执行imagePath逻辑。
     *
     * @param imagePath 封面路径参数
     * @return HxcDownloadRequest 返回HxcDownloadRequest
     */
    public HxcDownloadRequest imagePath(String imagePath) {
        this.imagePath = imagePath;
        return this;
    }

    /**
     * fileSize 执行fileSize逻辑。
     *
     * @param fileSize 文件大小参数
     * @return HxcDownloadRequest 返回HxcDownloadRequest
     */
    public HxcDownloadRequest fileSize(long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    /**
     * duration 执行duration逻辑。
     *
     * @param duration 视频时长参数
     * @return HxcDownloadRequest 返回HxcDownloadRequest
     */
    public HxcDownloadRequest duration(long duration) {
        this.duration = duration;
        return this;
    }

    /**
     * encrypted 启用或关闭encrypted。
     *
     * @param encrypted 是否加密视频参数
     * @return HxcDownloadRequest 返回HxcDownloadRequest
     */
    public HxcDownloadRequest encrypted(boolean encrypted) {
        this.isEncrypted = encrypted;
        return this;
    }

    /**
     * secureCredential 更新密钥凭证。
     *
     * @param fileId 文件ID参数
     * @param sign sign参数
     * @param secretId secretId参数
     * @param timestamp timestamp参数
     * @return HxcDownloadRequest 返回HxcDownloadRequest
     */
    public HxcDownloadRequest secureCredential(String fileId, String sign, String secretId, String timestamp) {
        // These are separate from the plain fileId field; the fileId argument only sets
        // secureFileId.
        this.secureFileId = fileId;
        this.secureSign = sign;
        this.secureSecretId = secretId;
        this.secureTimestamp = timestamp;
        return this;
    }

    /**
     * child 执行child逻辑。
     *
     * @param child 子任务参数
     * @return HxcDownloadRequest 返回HxcDownloadRequest
     */
    public HxcDownloadRequest child(ChildRequest child) {
        this.child = child;
        return this;
    }

    /**
     * hasSecureCredential 判断是否包含相关数据。
     *
     * @return boolean 返回可用状态
     */
    public boolean hasSecureCredential() {
        // The timestamp is not required; each of the other three must be non-null and non-empty.
        return secureFileId != null && !secureFileId.isEmpty()
                && secureSign != null && !secureSign.isEmpty()
                && secureSecretId != null && !secureSecretId.isEmpty();
    }

    /**
     * hasChild 判断是否包含相关数据。
     *
     * @return boolean 返回可用状态
     */
    public boolean hasChild() {
        // A child counts only with a non-empty url or a complete credential; one carrying only a
        // fileId is ignored.
        return child != null && ((child.url != null && !child.url.isEmpty()) || child.hasSecureCredential());
    }

    /**
     * Describes the optional child download; it carries no videoId or userId of its own.
     */
    public static class ChildRequest {
        public final String url;//下载链接
        public final String fileId;//文件id
        public long fileSize;//文件大小
        public boolean isEncrypted;//是否加密视频
        public String secureFileId;//安全文件id
        public String secureSign;//安全签名
        public String secureSecretId;//安全密钥id
        public String secureTimestamp;//安全时间戳

        /**
         * 创建ChildRequest实例。
         *
         * @param url url参数
         * @param fileId 文件ID参数
         */
        public ChildRequest(String url, String fileId) {
            this.url = url;
            this.fileId = fileId;
        }

        /**
         * fileSize 执行fileSize逻辑。
         *
         * @param fileSize 文件大小参数
         * @return ChildRequest 返回ChildRequest
         */
        public ChildRequest fileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        /**
         * encrypted 启用或关闭encrypted。
         *
         * @param encrypted 是否加密视频参数
         * @return ChildRequest 返回ChildRequest
         */
        public ChildRequest encrypted(boolean encrypted) {
            this.isEncrypted = encrypted;
            return this;
        }

        /**
         * secureCredential 更新密钥凭证。
         *
         * @param fileId 文件ID参数
         * @param sign sign参数
         * @param secretId secretId参数
         * @param timestamp timestamp参数
         * @return ChildRequest 返回ChildRequest
         */
        public ChildRequest secureCredential(String fileId, String sign, String secretId, String timestamp) {
            // As on the parent, the fileId argument sets secureFileId and leaves the final fileId
            // untouched.
            this.secureFileId = fileId;
            this.secureSign = sign;
            this.secureSecretId = secretId;
            this.secureTimestamp = timestamp;
            return this;
        }

        /**
         * hasSecureCredential 判断是否包含相关数据。
         *
         * @return boolean 返回可用状态
         */
        public boolean hasSecureCredential() {
            // Same rule as the parent check: secureTimestamp may be missing.
            return secureFileId != null && !secureFileId.isEmpty()
                    && secureSign != null && !secureSign.isEmpty()
                    && secureSecretId != null && !secureSecretId.isEmpty();
        }
    }
}
