/*
 * Chooses which player kernel, Tencent or HXC, plays one video section, and finds local HXC
 * download paths. The choice uses a force-Tencent preference, the encryption type and status from
 * the auth response, a legacy encrypt status on the section's download info, whether a play URL
 * and signing fields exist, and local download records. decideKernel walks its rules in a fixed
 * order and returns on the first match. Download checks go through resolveBestPlayableHxcRecord
 * for HXC records and isLegacyDownloaded for DownloadHelp records. Each counts a record only when
 * its status is 4 and its local file exists, is a regular file and is not empty. All members are
 * static and keep no state between calls.
 */
package com.tencent.liteav.demo.player.demo;

import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.tencent.liteav.demo.player.HxcLicenseState;
import com.tencent.liteav.demo.superplayer.download.DownloadHelp;
import com.tencent.liteav.demo.superplayer.download.DownloadInfo;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadInfo;
import com.tencent.liteav.demo.superplayer.http.api.ListSectionsApi;
import com.tencent.liteav.demo.superplayer.http.api.VideoAuthApi;

import java.io.File;

/**
 * 统一内核路由决策：根据加密类型/状态、播放地址与本地下载记录选择 Tencent 或 HXC 内核。
 */
public final class PlayerKernelRouter {
    private static final String TAG = "PlayerKernelRouter";

    /**
     * Preference key read by decideKernel; the stored string "1" forces Tencent before any other
     * input is looked at, and a missing key reads as "0".
     */
    public static final String ForceTencent = "Force_Tencent";

    private static final String DOWN_ROUTE_TAG = "down_route_kernel";
    private static final boolean DOWN_ROUTE_LOG_ENABLED = false;

    private PlayerKernelRouter() {
    }

    public enum Kernel {
        TENCENT,
        HXC
    }

    /**
     * Never returns null. Example: encrypt_type "1", encrypt_status "1", no playable HXC or legacy
     * download, and cfileid, hx_sign and secret_id all set, gives HXC through the secure-fields
     * rule.
     */
    public static Kernel decideKernel(VideoAuthApi.Bean authBean, ListSectionsApi.Bean.ChaptersDTO.VideosDTO videosDTO) {
        // Runs before the null checks, so the override holds even when the beans are missing.
        if ("1".equals(SPUtils.getInstance().getString(ForceTencent, "0"))) {
            logDecision("force_tencent=1", videosDTO, null, false, false, false, Kernel.TENCENT);
            return Kernel.TENCENT;
        }
        if (authBean == null || videosDTO == null) {
            logDecision("authBean/videosDTO is null", videosDTO, null, false, false, false, Kernel.TENCENT);
            return Kernel.TENCENT;
        }
        VideoAuthApi.Bean.VideoDTO videoDTO = authBean.getVideo();
        if (videoDTO == null) {
            logDecision("videoDTO is null", videosDTO, null, false, false, false, Kernel.TENCENT);
            return Kernel.TENCENT;
        }

        // Missing or non-numeric values become -1, which matches none of the 0/1 rules below.
        int encryptType = parseInt(videoDTO.getEncrypt_type(), -1);
        int encryptStatus = parseInt(videoDTO.getEncrypt_status(), -1);
        // A null download info gives a null string, which parseInt turns into -1, so
        // legacyEncrypted is false.
        String legacyEncryptStatusText = videosDTO.getDownloadInfo() == null ? null : videosDTO.getDownloadInfo().encrypt_status;
        int legacyEncryptStatus = parseInt(legacyEncryptStatusText, -1);
        boolean legacyEncrypted = legacyEncryptStatus == 1;
        boolean plainTencentEncrypted = encryptType == 0 && encryptStatus == 1;
        boolean hxcEncrypted = encryptType == 1 && encryptStatus == 1;

        // Legacy encrypted with no usable encrypt_type goes to Tencent. For example, encrypt_type
        // "" or "abc" parses to -1.
        if (legacyEncrypted && encryptType < 0) {
            logDecision("legacy encrypt_status==1 and encrypt_type missing", videosDTO, videoDTO, true, false, false, Kernel.TENCENT);
            return Kernel.TENCENT;
        }
        if (plainTencentEncrypted) {
            logDecision("encrypt_type=0(tencent),encrypt_status=1", videosDTO, videoDTO, true, false, false, Kernel.TENCENT);
            return Kernel.TENCENT;
        }

        boolean hasPlayUrl = !TextUtils.isEmpty(videoDTO.getPlayUrl());
        // Signing material is complete only when cfileid or, failing that, file_id is non-empty,
        // and hx_sign and secret_id are both non-empty.
        boolean hasSecureSectionFields = !TextUtils.isEmpty(firstNonEmpty(videoDTO.getCfileid(), videoDTO.getFile_id()))
                && !TextUtils.isEmpty(videoDTO.getHx_sign())
                && !TextUtils.isEmpty(videoDTO.getSecret_id());

        // Order inside HXC encryption: a playable HXC download beats a playable legacy download,
        // which beats online signing fields. Without those, a play URL falls back to Tencent, and
        // with no URL the result stays HXC.
        if (hxcEncrypted) {
            if (isHxcDownloaded(videosDTO)) {
                logDecision("encrypt_type=1(hxc) and hxc_downloaded", videosDTO, videoDTO, true, hasPlayUrl, true, Kernel.HXC);
                return Kernel.HXC;
            }

            if (isLegacyDownloaded(videosDTO)) {
                logDecision("encrypt_type=1(hxc) but legacy_downloaded", videosDTO, videoDTO, true, hasPlayUrl, true, Kernel.TENCENT);
                return Kernel.TENCENT;
            }

            if (hasSecureSectionFields) {
                logDecision("encrypt_type=1(hxc_secure)", videosDTO, videoDTO, true, hasPlayUrl, false, Kernel.HXC);
                return Kernel.HXC;
            }

            if (hasPlayUrl) {
                logDecision("encrypt_type=1 auth_missing fallback_tencent_by_playurl", videosDTO, videoDTO, true, hasPlayUrl, false, Kernel.TENCENT);
                return Kernel.TENCENT;
            }

            logDecision("encrypt_type=1 auth_missing_no_playurl_keep_hxc", videosDTO, videoDTO, true, hasPlayUrl, false, Kernel.HXC);
            return Kernel.HXC;
        }
        // Without a play URL the result is always Tencent; the two branches differ only in the
        // logged reason and encrypted flag.
        if (!hasPlayUrl) {
            if (legacyEncrypted) {
                logDecision("legacy encrypt_status==1 fallback tencent", videosDTO, videoDTO, true, hasPlayUrl, false, Kernel.TENCENT);
                return Kernel.TENCENT;
            }
            logDecision("playUrl empty", videosDTO, videoDTO, false, hasPlayUrl, false, Kernel.TENCENT);
            return Kernel.TENCENT;
        }
        // With a URL and no encryption rule matched, a playable HXC download wins, then a playable
        // legacy download. With neither, HXC is the default.
        if (isHxcDownloaded(videosDTO)) {
            logDecision("hxc_downloaded", videosDTO, videoDTO, false, hasPlayUrl, true, Kernel.HXC);
            return Kernel.HXC;
        }
        if (isLegacyDownloaded(videosDTO)) {
            logDecision("legacy_downloaded", videosDTO, videoDTO, false, hasPlayUrl, true, Kernel.TENCENT);
            return Kernel.TENCENT;
        }
        logDecision("default_hxc", videosDTO, videoDTO, false, hasPlayUrl, false, Kernel.HXC);
        return Kernel.HXC;
    }

    // 仅当 HXC license 未配置时才拦截；已 hxc 下载/旧 tencent 下载仍可播放。
    public static boolean isBlockedByMissingHxcLicense(
            VideoAuthApi.Bean authBean,
            ListSectionsApi.Bean.ChaptersDTO.VideosDTO videosDTO) {
        // authBean is not read. A null videosDTO returns false, and the download lookups run only
        // when the license is missing. The result is true only when neither kind of playable
        // download exists.
        return !HxcLicenseState.isConfigured()
                && videosDTO != null
                && !isHxcDownloaded(videosDTO)
                && !isLegacyDownloaded(videosDTO);
    }

    /**
     * Any failure gives the default; for example " 1" with spaces throws in Integer.parseInt and
     * yields defaultValue.
     */
    private static int parseInt(String value, int defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    /**
     * Returns "" rather than null when both are empty, so callers can compare or log the result
     * directly.
     */
    private static String firstNonEmpty(String v1, String v2) {
        if (!TextUtils.isEmpty(v1)) {
            return v1;
        }
        return v2 == null ? "" : v2;
    }

    /**
     * Callers must pass a non-null videosDTO, because the log text reads its fields before any
     * null check.
     */
    private static boolean isHxcDownloaded(ListSectionsApi.Bean.ChaptersDTO.VideosDTO videosDTO) {
        HxcDownloadInfo info = resolveBestPlayableHxcRecord(videosDTO);
        logInfo(DOWN_ROUTE_TAG + "_hxc_downloaded_query"
                + " chapterId=" + videosDTO.getChapter_id()
                + ", videoId=" + videosDTO.getId()
                + ", hit=" + (info != null)
                + ", status=" + (info == null ? "null" : info.status)
                + ", localPath=" + (info == null ? "" : info.localPath));
        return info != null;
    }

    /**
     * Looks up first by the resolved offline file id. Only on a miss, and only when the raw
     * file_id is non-empty and different, it retries with file_id. videosDTO must be non-null.
     */
    private static boolean isLegacyDownloaded(ListSectionsApi.Bean.ChaptersDTO.VideosDTO videosDTO) {
        String cfileId = resolveTencentOfflineFileId(videosDTO);
        DownloadInfo info = queryLegacyDownloadInfoSafe(videosDTO.getChapter_id(), cfileId, videosDTO.getId());
        String rawFileId = videosDTO.getFile_id();
        if (info == null && !TextUtils.isEmpty(rawFileId) && !TextUtils.equals(rawFileId, cfileId)) {
            info = queryLegacyDownloadInfoSafe(videosDTO.getChapter_id(), rawFileId, videosDTO.getId());
        }
        logInfo(DOWN_ROUTE_TAG + "_tx_downloaded_query"
                + " chapterId=" + videosDTO.getChapter_id()
                + ", fileId=" + cfileId
                + ", rawFileId=" + rawFileId
                + ", videoId=" + videosDTO.getId()
                + ", hit=" + (info != null)
                + ", hitVideoId=" + safeDownloadVideoId(info)
                + ", status=" + safeDownloadStatus(info)
                + ", playPath=" + safeDownloadPlayPath(info));
        return isPlayableLegacyDownload(info);
    }

    /**
     * Any exception from the download query becomes null, which callers treat as not downloaded.
     */
    private static DownloadInfo queryLegacyDownloadInfoSafe(String chapterId, String fileId, String videoId) {
        try {
            return DownloadHelp.queryDownloadInfoList(chapterId, fileId, videoId);
        } catch (Throwable e) {
            logWarn(DOWN_ROUTE_TAG + "_tx_downloaded_query_exception"
                    + " chapterId=" + chapterId
                    + ", fileId=" + fileId
                    + ", videoId=" + videoId
                    + ", err=" + e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Returns -1 for a null record or a failing getter; used only to build log text.
     */
    private static int safeDownloadStatus(DownloadInfo info) {
        if (info == null) {
            return -1;
        }
        try {
            return info.getDownloadStatus();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static String safeDownloadVideoId(DownloadInfo info) {
        if (info == null) {
            return "";
        }
        try {
            return info.getVideoId();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String safeDownloadPlayPath(DownloadInfo info) {
        if (info == null) {
            return "";
        }
        try {
            return info.getPlayPath();
        } catch (Throwable ignored) {
            return "";
        }
    }

    // legacy 内核只认下载完成（status=4）且真正可播的本地文件。
    private static boolean isPlayableLegacyDownload(DownloadInfo info) {
        if (info == null) {
            return false;
        }
        try {
            if (info.getDownloadStatus() != 4) {
                return false;
            }
            if (isUsableLocalMediaPath(info.getPlayPath())) {
                return true;
            }
            return info.getInfo() != null && isUsableLocalMediaPath(info.getInfo().getPlayPath());
        } catch (Throwable e) {
            logWarn(DOWN_ROUTE_TAG + "_tx_downloaded_state_exception"
                    + " videoId=" + safeDownloadVideoId(info)
                    + ", err=" + e.getClass().getSimpleName());
            return false;
        }
    }

    private static boolean isUsableLocalMediaPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String localPath = path;
        if (localPath.startsWith("file://")) {
            localPath = localPath.substring("file://".length());
        }
        if (TextUtils.isEmpty(localPath)) {
            return false;
        }
        File file = new File(localPath);
        return file.exists() && file.isFile() && file.length() > 0L;
    }

    /**
     * Takes the download info's cfileid first, then the section's cfileid, then file_id, else "".
     */
    private static String resolveTencentOfflineFileId(ListSectionsApi.Bean.ChaptersDTO.VideosDTO videosDTO) {
        if (videosDTO == null) {
            return "";
        }
        if (videosDTO.getDownloadInfo() != null && !TextUtils.isEmpty(videosDTO.getDownloadInfo().cfileid)) {
            return videosDTO.getDownloadInfo().cfileid;
        }
        return firstNonEmpty(videosDTO.getCfileid(), videosDTO.getFile_id());
    }

    public static String getHxcLocalPath(ListSectionsApi.Bean.ChaptersDTO.VideosDTO videosDTO) {
        HxcDownloadInfo info = resolveBestPlayableHxcRecord(videosDTO);
        return info == null ? null : info.localPath;
    }

    /**
     * Tries the exact chapter-and-video query first and returns it if playable. Otherwise it scans
     * every download with the same video id and a compatible chapter. Among playable records it
     * prefers one whose chapter matches exactly, else keeps the first found.
     */
    private static HxcDownloadInfo resolveBestPlayableHxcRecord(ListSectionsApi.Bean.ChaptersDTO.VideosDTO videosDTO) {
        if (videosDTO == null) {
            return null;
        }
        HxcDownloadInfo best = null;
        HxcDownloadInfo exactInfo = HxcDownloadGateway.queryByChapterAndVideo(
                videosDTO.getChapter_id(),
                videosDTO.getId());
        boolean exactHit = exactInfo != null;
        boolean exactPlayable = isPlayableHxcOffline(exactInfo);
        if (exactPlayable) {
            logInfo(DOWN_ROUTE_TAG + "_hxc_downloaded_resolve"
                    + " chapterId=" + videosDTO.getChapter_id()
                    + ", videoId=" + videosDTO.getId()
                    + ", queryHit=true"
                    + ", queryPlayable=true"
                    + ", fallbackPlayable=false"
                    + ", finalPlayableSource=query");
            return exactInfo;
        }
        for (HxcDownloadInfo info : HxcDownloadGateway.getAllDownloads()) {
            if (info == null) {
                continue;
            }
            if (!TextUtils.equals(videosDTO.getId(), info.videoId)) {
                continue;
            }
            if (!isChapterCompatible(videosDTO.getChapter_id(), info.chapterId)) {
                continue;
            }
            if (isPlayableHxcOffline(info)) {
                if (best == null) {
                    best = info;
                } else {
                    // 优先匹配 chapterId 一致的记录
                    boolean currentChapterMatch = TextUtils.equals(videosDTO.getChapter_id(), info.chapterId);
                    boolean bestChapterMatch = TextUtils.equals(videosDTO.getChapter_id(), best.chapterId);
                    if (currentChapterMatch && !bestChapterMatch) {
                        best = info;
                    }
                }
            }
        }
        if (best != null) {
            logWarn(DOWN_ROUTE_TAG + "_hxc_downloaded_fallback_by_videoId"
                    + " chapterId=" + videosDTO.getChapter_id()
                    + ", videoId=" + videosDTO.getId()
                    + ", hitChapterId=" + best.chapterId
                    + ", status=" + best.status
                    + ", localPath=" + best.localPath);
            logInfo(DOWN_ROUTE_TAG + "_hxc_downloaded_resolve"
                    + " chapterId=" + videosDTO.getChapter_id()
                    + ", videoId=" + videosDTO.getId()
                    + ", queryHit=" + exactHit
                    + ", queryPlayable=false"
                    + ", fallbackPlayable=true"
                    + ", finalPlayableSource=fallback_videoId");
        } else {
            logInfo(DOWN_ROUTE_TAG + "_hxc_downloaded_resolve"
                    + " chapterId=" + videosDTO.getChapter_id()
                    + ", videoId=" + videosDTO.getId()
                    + ", queryHit=" + exactHit
                    + ", queryPlayable=" + exactPlayable
                    + ", fallbackPlayable=false"
                    + ", finalPlayableSource=none");
        }
        return best;
    }

    /**
     * Equal ids match, and a null or empty id on either side matches any chapter. Two nulls are
     * equal under TextUtils.equals.
     */
    private static boolean isChapterCompatible(String chapterId, String candidateChapterId) {
        return TextUtils.equals(chapterId, candidateChapterId)
                || TextUtils.isEmpty(chapterId)
                || TextUtils.isEmpty(candidateChapterId);
    }

    /**
     * Same file test as isUsableLocalMediaPath, applied to an HXC record's status and localPath
     * fields, with status 4 required.
     */
    private static boolean isPlayableHxcOffline(HxcDownloadInfo info) {
        if (info == null) {
            return false;
        }
        if (info.status != 4) {
            return false;
        }
        if (TextUtils.isEmpty(info.localPath)) {
            return false;
        }
        String localPath = info.localPath;
        if (localPath.startsWith("file://")) {
            localPath = localPath.substring("file://".length());
        }
        if (TextUtils.isEmpty(localPath)) {
            return false;
        }
        File file = new File(localPath);
        return file.exists() && file.isFile() && file.length() > 0;
    }

    /**
     * Builds one summary line per decision; null beans print the text "null" for their fields.
     */
    private static void logDecision(
            String reason,
            ListSectionsApi.Bean.ChaptersDTO.VideosDTO videosDTO,
            VideoAuthApi.Bean.VideoDTO videoDTO,
            boolean encrypted,
            boolean hasPlayUrl,
            boolean downloaded,
            Kernel kernel) {
        String videoId = videosDTO == null ? "null" : videosDTO.getId();
        String fileId = videosDTO == null ? "null" : videosDTO.getFile_id();
        String appId = videoDTO == null ? "null" : videoDTO.getAppid();
        String encryptType = videoDTO == null ? "null" : videoDTO.getEncrypt_type();
        String encryptStatus = videoDTO == null ? "null" : videoDTO.getEncrypt_status();
        logInfo("kernel=" + kernel.name()
                + ", reason=" + reason
                + ", videoId=" + videoId
                + ", fileId=" + fileId
                + ", appId=" + appId
                + ", encryptType=" + encryptType
                + ", encryptStatus=" + encryptStatus
                + ", encrypted=" + encrypted
                + ", downloaded=" + downloaded
                + ", hasPlayUrl=" + hasPlayUrl);
    }

    private static void logInfo(String msg) {
    }

    private static void logWarn(String msg) {
    }
}
