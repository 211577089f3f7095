/*
 * Describes the course-file request whose response items are Bean objects, and turns each item
 * into a download description. convertDownloadInfo builds a DownloadInfo that uses either an
 * appid-plus-fileId route or a direct-URL route, and keeps the first non-null result on the Bean.
 * convertHxcDownloadRequest builds an HxcDownloadRequest only when shouldUseTencentDownloader is
 * false. It uses encrypt_type and encrypt_status to decide whether the main file and its son_list
 * child download by direct URL or by secure credentials. Both read the Bean's public fields, so
 * those fields must be filled before the first conversion.
 */
package com.tencent.liteav.demo.superplayer.http.api;

import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.annotations.Expose;
import com.hjq.http.config.IRequestApi;
import com.tencent.liteav.demo.superplayer.download.DownloadInfo;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadRequest;

/**
 * 列表下载
 */
public class ListDownloadApi implements IRequestApi {

    private static final String TAG = "ListDownloadApi";
    /**
     * Prefixes for the messages of the HXC parse path and the Tencent conversion path, so the
     * lines of each path can be filtered apart.
     */
    private static final String DOWN_HXC_PARSE_TAG = "down_hxc_parse";
    private static final String DOWN_TX_TAG = "down_tx_encrypt";

    /**
     * Gate for downLogD, downLogI and downLogW; they write under TAG only when this returns true.
     */
    private static boolean isDownLogEnabled() {
        return false;
    }

    private static void downLogD(String message) {
        if (isDownLogEnabled()) {
            Log.d(TAG, message);
        }
    }

    private static void downLogI(String message) {
        if (isDownLogEnabled()) {
            Log.i(TAG, message);
        }
    }

    private static void downLogW(String message) {
        if (isDownLogEnabled()) {
            Log.w(TAG, message);
        }
    }

    /**
     * One file entry from the response; field names match the reply's snake_case keys. The s_
     * fields act as child-side fallbacks that convertHxcDownloadRequest reads when son_list leaves
     * a value empty.
     */
    public static final class Bean {

        public long duration;
        public String course_cover;
        public String file_url;
        public String id;
        public long size;
        public String chapter_id;
        public String course_id;
        public String class_id;
        public String encrypt_status;
        public String encrypt_type;
        public String s_hx_sign;
        public String hx_sign;
        public String appid;
        public String sign;
        public String wb_file_url;
        public String wb_file_id;
        public String cfileid;
        public String file_id;
        public Child son_list;
        public String secret_id;
        public String timestamp;
        public String s_encrypt_status;
        public String s_encrypt_type;
        public String s_cfileid;
        public String s_secret_id;
        public String s_timestamp;
        public String section_id;
        public String name;
        public String course_name;
        public boolean isSelect;
        /**
         * Result of convertDownloadInfo. A null result is stored too, but the null check means it
         * is rebuilt on each later call; a non-null one is returned unchanged even if the fields
         * change afterwards.
         */
        @Expose(serialize = false)
        private DownloadInfo cacheInfo;

        //ConverterBean转化
        public synchronized DownloadInfo convertDownloadInfo(){
            // Synchronized on the Bean, so concurrent callers share one cached DownloadInfo
            // instead of each building their own.
            if (cacheInfo != null) {
                return cacheInfo;
            }

            // cfileid wins over file_id when it is non-empty; the same id goes into whichever
            // route is chosen below.
            String downFileId = resolvePreferredFileId();

            // 检查是否有有效的下载信息
            boolean hasUrl = file_url != null && !file_url.isEmpty();
            boolean hasAppId = appid != null && !appid.isEmpty();

            DownloadInfo info = null;

            // Route choice, traced: appid "1400" parses to 1400 and takes the appid-plus-fileId
            // constructor even when file_url is set; appid "abc" or "-5" falls back to file_url;
            // no appid and no file_url leaves info null.
            if (hasAppId) {
                int appIdInt = parseIntSafe(appid, 0);
                if (appIdInt > 0) {
                    // 有有效的 appid，使用 appid + fileId 方式
                    info = new DownloadInfo(appIdInt, sign, downFileId);
                } else if (hasUrl) {
                    // appid 无效，但有 url，则使用 url 方式
                    info = new DownloadInfo(file_url, downFileId);
                }
            } else if (hasUrl) {
                // 没有 appid，但有 url，则使用 url 方式
                info = new DownloadInfo(file_url, downFileId);
            }

            // Metadata is copied only when a route was found; size and duration pass through
            // unchanged.
            if (info != null) {
                info.setChapterId(chapter_id);
                info.setClassId(class_id);
                info.setCourseId(course_id);
                info.setImagePath(course_cover);
                info.setVideoName(name);
                info.setCourseName(course_name);
                info.setVideoId(id);

                info.setFileSize(size);
                info.setDuration(duration);

                //切片解析出来
                if (son_list != null) {
                    // The child follows the same choice as the main file: a positive s_appid
                    // selects s_sign with wb_file_id, otherwise a non-empty wb_file_url is used
                    // with wb_file_id.
                    if (son_list.s_appid != null && !son_list.s_appid.isEmpty()) {
                        int sonAppIdInt = parseIntSafe(son_list.s_appid, 0);
                        if (sonAppIdInt > 0) {
                            info.setChild(new DownloadInfo(
                                    sonAppIdInt,
                                    son_list.s_sign,
                                    son_list.wb_file_id));
                        } else if (son_list.wb_file_url != null && !son_list.wb_file_url.isEmpty()) {
                            info.setChild(new DownloadInfo(son_list.wb_file_url, son_list.wb_file_id));
                        }
                    } else if (son_list.wb_file_url != null && !son_list.wb_file_url.isEmpty()) {
                        info.setChild(new DownloadInfo(son_list.wb_file_url, son_list.wb_file_id));
                    }

                    // With neither route the child stays null and only a debug line is written;
                    // the parent DownloadInfo is still returned.
                    if (info.getChild() != null) {
                        info.getChild().setFileSize(son_list.size);
                    } else {
                        LogUtils.d("当前数据为空: " + info.getVideoId());
                    }

                }

                // Only encrypt_status 1 with encrypt_type 0 sets the kernel type; every other
                // combination leaves it untouched.
                if (shouldUseTencentDownloader()) {
                    info.setOfflineKernelType("TENCENT");
                }
                if (shouldUseTencentDownloader()) {
                    // downloadRoute reports appid_fileid whenever getAppId is non-zero, which
                    // matches the positive-appid branch above.
                    downLogI(DOWN_TX_TAG + "_convert_ok videoId=" + id
                            + ", chapterId=" + chapter_id
                            + ", fileIdRaw=" + file_id
                            + ", cfileId=" + cfileid
                            + ", fileIdResolved=" + downFileId
                            + ", appId=" + appid
                            + ", downloadRoute=" + (info.getAppId() != 0 ? "appid_fileid" : "url")
                            + ", encryptType=" + encrypt_type
                            + ", encryptStatus=" + encrypt_status
                            + ", offlineKernelType=" + info.getOfflineKernelType()
                            + ", hasUrl=" + !TextUtils.isEmpty(file_url)
                            + ", hasChild=" + (info.getChild() != null));
                }
            } else if (shouldUseTencentDownloader()) {
                downLogW(DOWN_TX_TAG + "_convert_fail videoId=" + id
                        + ", chapterId=" + chapter_id
                        + ", fileIdRaw=" + file_id
                        + ", cfileId=" + cfileid
                        + ", fileIdResolved=" + downFileId
                        + ", appId=" + appid
                        + ", encryptType=" + encrypt_type
                        + ", encryptStatus=" + encrypt_status
                        + ", fileUrlEmpty=" + TextUtils.isEmpty(file_url));
            }
            cacheInfo = info;
            return info;
        }

        /**
         * Null, empty or non-numeric text yields defaultValue, and so does text beyond int range
         * such as "3000000000", because parseInt throws for it.
         */
        private int parseIntSafe(String value, int defaultValue) {
            if (value == null || value.isEmpty()) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(value);
            } catch (Throwable ignored) {
                return defaultValue;
            }
        }

        /**
         * -1 marks a missing or unreadable flag, kept apart from the meaningful values 0 and 1.
         */
        private int parseEncryptType() {
            return parseIntSafe(encrypt_type, -1);
        }

        private int parseEncryptStatus() {
            return parseIntSafe(encrypt_status, -1);
        }

        /**
         * Returns null when the Tencent path applies, or when the main file has neither usable
         * credentials nor a direct URL. userId is passed through unchanged.
         */
        public HxcDownloadRequest convertHxcDownloadRequest(String userId) {
            // Exclusive with the Tencent path: status 1 with type 0 returns null here, so a Bean
            // never gets both an HXC request and the TENCENT kernel mark.
            if (!shouldUseHxcDownloader()) {
                return null;
            }
            String rawUrl = (file_url == null || file_url.isEmpty()) ? "" : file_url;
            int rawEncryptType = parseEncryptType();
            int rawEncryptStatus = parseEncryptStatus();
            // Only type 1 with status 1 counts as encrypted; type 2 with status 1, or any status
            // 0, is treated as a clear file and needs file_url.
            boolean shouldIgnoreDirectUrl = rawEncryptType == 1 && rawEncryptStatus == 1;
            String mainFileId = (cfileid != null && !cfileid.isEmpty()) ? cfileid : file_id;
            // timestamp is not part of readiness and is passed on even when null.
            boolean mainSecureReady = mainFileId != null
                    && !mainFileId.isEmpty()
                    && hx_sign != null
                    && !hx_sign.isEmpty()
                    && secret_id != null
                    && !secret_id.isEmpty();
            // Encrypted files never carry the direct URL, so the downloader has to rely on the
            // credentials.
            String secureUrl = shouldIgnoreDirectUrl ? "" : rawUrl;
            downLogD(DOWN_HXC_PARSE_TAG + "_input videoId=" + id
                    + ", encryptType=" + encrypt_type
                    + ", encryptStatus=" + encrypt_status
                    + ", hasDirectUrl=" + !rawUrl.isEmpty()
                    + ", directUrl=" + summarizeUrl(rawUrl)
                    + ", ignoreDirectUrlForEncrypted=" + shouldIgnoreDirectUrl
                    + ", hasSecure=" + mainSecureReady
                    + ", secureFileId=" + !isEmpty(mainFileId)
                    + ", secureSign=" + !isEmpty(hx_sign)
                    + ", secretId=" + !isEmpty(secret_id));
            // 加密文件需要安全凭证，明文文件需要可直接下载的 file_url
            if (shouldIgnoreDirectUrl && !mainSecureReady) {
                downLogW(DOWN_HXC_PARSE_TAG + "_blocked videoId=" + id + ", reason=encrypted_missing_secure_credential");
                return null;
            }
            // Example: type 0 with status 0 and an empty file_url returns null here.
            if (!shouldIgnoreDirectUrl && secureUrl.isEmpty()) {
                downLogW(DOWN_HXC_PARSE_TAG + "_blocked videoId=" + id + ", reason=clear_video_missing_direct_url");
                return null;
            }

            // The main file id is sent even for clear files, where it may be null; encrypted is
            // true only for the type 1 and status 1 combination that passed the credential check.
            HxcDownloadRequest request = new HxcDownloadRequest(secureUrl, id, userId)
                    .chapterId(chapter_id)
                    .courseId(course_id)
                    .classId(class_id)
                    .fileId(mainFileId)
                    .videoName(name)
                    .courseName(course_name)
                    .imagePath(course_cover)
                    .fileSize(size)
                    .duration(duration)
                    .encrypted(shouldIgnoreDirectUrl);
            // A child that fails its own checks is logged and dropped, while the main request is
            // still returned.
            if (son_list != null) {
                String sonUrl = son_list.wb_file_url == null ? "" : son_list.wb_file_url;
                // Fallback order: the child's own fields first, then the Bean's s_ fields;
                // secret_id and timestamp finally fall back to the main file's values.
                // firstNonEmpty gives "" instead of null when nothing matches.
                String sonFileId = firstNonEmpty(son_list.cfileid, son_list.file_id, s_cfileid, son_list.wb_file_id);
                String sonSign = firstNonEmpty(son_list.hx_sign, s_hx_sign);
                String sonSecretId = firstNonEmpty(son_list.secret_id, s_secret_id, secret_id);
                String sonTimestamp = firstNonEmpty(son_list.timestamp, s_timestamp, timestamp);
                boolean sonSecureReady = sonFileId != null
                        && !sonFileId.isEmpty()
                        && sonSign != null
                        && !sonSign.isEmpty()
                        && sonSecretId != null
                        && !sonSecretId.isEmpty();
                String sonEncryptStatus = firstNonEmpty(son_list.encrypt_status, s_encrypt_status);
                String sonEncryptType = firstNonEmpty(son_list.encrypt_type, s_encrypt_type);
                // An empty flag from firstNonEmpty parses to -1, which the rule below reads as a
                // missing type.
                int sonEncryptStatusInt = parseIntSafe(sonEncryptStatus, -1);
                int sonEncryptTypeInt = parseIntSafe(sonEncryptType, -1);
                // 切片 encrypt_status=1 且 encrypt_type 缺失或为 1 时视为加密
                boolean sonEncryptedByFlag = sonEncryptStatusInt == 1 && (sonEncryptTypeInt == -1 || sonEncryptTypeInt == 1);
                // 主文件为加密组合且切片凭证齐全时，切片继承加密态
                boolean sonInheritEncrypted = shouldIgnoreDirectUrl && sonSecureReady;
                // Example: child status 1 with no type is encrypted; child status 1 with type 0
                // stays clear unless the main file is encrypted and the child credentials are
                // complete.
                boolean sonEncrypted = sonEncryptedByFlag || sonInheritEncrypted;
                String sonUrlToUse = sonEncrypted ? "" : sonUrl;
                HxcDownloadRequest.ChildRequest child = new HxcDownloadRequest.ChildRequest(sonUrlToUse, sonFileId)
                        .fileSize(son_list.size)
                        .encrypted(sonEncrypted);
                // Credentials are attached whenever they are complete, including to a clear child
                // that keeps its URL.
                if (sonSecureReady) {
                    child.secureCredential(sonFileId, sonSign, sonSecretId, sonTimestamp);
                }
                if (!sonEncrypted && sonUrl.isEmpty()) {
                    downLogW(DOWN_HXC_PARSE_TAG + "_child_blocked videoId=" + id + ", reason=clear_child_missing_direct_url");
                } else if (sonEncrypted && !sonSecureReady) {
                    downLogW(DOWN_HXC_PARSE_TAG + "_child_blocked videoId=" + id + ", reason=encrypted_child_missing_secure_credential");
                } else {
                    request.child(child);
                }
            }
            // Main credentials are attached only for the encrypted combination; a clear file with
            // complete credentials still downloads by URL alone.
            if (shouldIgnoreDirectUrl && mainSecureReady) {
                request.secureCredential(mainFileId, hx_sign, secret_id, timestamp);
            }
            downLogI(DOWN_HXC_PARSE_TAG + "_output videoId=" + id
                    + ", useDirectUrl=" + !secureUrl.isEmpty()
                    + ", directUrl=" + summarizeUrl(secureUrl)
                    + ", secureAttached=" + (shouldIgnoreDirectUrl && mainSecureReady)
                    + ", hasChild=" + request.hasChild()
                    + ", childEncrypted=" + (request.child != null && request.child.isEncrypted)
                    + ", childSecureAttached=" + (request.child != null && request.child.hasSecureCredential()));
            return request;
        }

        private boolean isEmpty(String value) {
            return value == null || value.isEmpty();
        }

        /**
         * Returns the first argument that is neither null nor empty, or "" when there is none, so
         * callers test isEmpty rather than null.
         */
        private String firstNonEmpty(String... values) {
            if (values == null || values.length == 0) {
                return "";
            }
            for (String value : values) {
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
            return "";
        }

        /**
         * Logs only the media kind and String.hashCode of a URL, not its text; a value containing
         * ".M3U8" lowercases to match m3u8, and one with neither extension reports other.
         */
        private String summarizeUrl(String value) {
            if (value == null || value.isEmpty()) {
                return "";
            }
            String lowerCase = value.toLowerCase();
            String type = "other";
            if (lowerCase.contains(".m3u8")) {
                type = "m3u8";
            } else if (lowerCase.contains(".mp4")) {
                type = "mp4";
            }
            return "suffix=" + type + ",hash=" + value.hashCode();
        }
        private String resolvePreferredFileId() {
            if (cfileid != null && !cfileid.isEmpty()) {
                return cfileid;
            }
            return file_id;
        }

        /**
         * encryptType=0 + encryptStatus=1 时强制使用腾讯内核下载，不走自研分片解密。
         */
        public boolean shouldUseTencentDownloader() {
            // Both flags go through parseIntSafe, so a missing or non-numeric flag (-1) never
            // selects this path.
            return parseEncryptStatus() == 1 && parseEncryptType() == 0;
        }

        /**
         * 下载兜底范围固定：当且仅当 not(encryptStatus=1 && encryptType=0 非加密) 时走自研。
         */
        public boolean shouldUseHxcDownloader() {
            return !shouldUseTencentDownloader();
        }
    }

    /**
     * Nested son_list payload. convertDownloadInfo reads s_appid, s_sign, wb_file_id, wb_file_url
     * and size; convertHxcDownloadRequest reads the id, signature, secret, timestamp and encrypt
     * fields, each with Bean-level fallbacks.
     */
    public static final class Child {
        public String s_appid;
        public String s_sign;
        public String s_hx_sign;
        public String wb_file_id;
        public String appid;
        public String sign;
        public String hx_sign;
        public String timestamp;
        public String file_id;
        public String wb_file_url;
        public String cfileid;
        public String secret_id;
        public long size;
        public String encrypt_status;
        public String encrypt_type;

    }


    /**
     * Set only through setApiInfo and not read in this class; EasyHttp sends the fields of a
     * request object as its parameters.
     */
    private String token;

    private String video_json;

    /**
     * Returns this for chaining; call it before the request is sent, because both fields start out
     * null.
     */
    public ListDownloadApi setApiInfo(String token, String json) {
        this.token = token;
        this.video_json = json;
        return this;
    }

    /**
     * Relative path, resolved against the globally configured server because this class does not
     * implement IRequestServer.
     */
    @Override
    public String getApi() {
        return "onlineapi/stu/course/getFileAddress";
    }


}
