/*
 * Starts playback on one of two player kernels, Tencent or hxc, using the delegate for every UI
 * and player action. execute uses the given kernel or asks PlayerKernelRouter when none is passed.
 * The hxc path inspects the auth video data and falls back to the Tencent path when the source
 * data is missing, or when an encrypted video lacks its signing fields but has a play URL. Each
 * path that plays reports the chosen kernel with a reason string and marks the switch start before
 * showing loading and switching the player.
 */
package com.tencent.liteav.demo.player.demo;

import android.text.TextUtils;

import com.tencent.liteav.demo.superplayer.http.api.ListSectionsApi;
import com.tencent.liteav.demo.superplayer.http.api.VideoAuthApi;

public class PlayerKernelExecutor {

    public interface Delegate {
        void reportKernelSelected(String kernel, String reason);

        void markKernelSwitchStart(String kernel);

        void showLoading(String msg);

        void showTip(String msg);

        void switchToTencentKernel();

        boolean playTencentLocalIfAvailable(
                ListSectionsApi.Bean.ChaptersDTO.VideosDTO videoModel,
                String playStartTime, String source);

        void playTencent(VideoAuthApi.Bean bean,
                         ListSectionsApi.Bean.ChaptersDTO.VideosDTO videoModel,
                         String playStartTime);

        void initHxcPlayerIfNeed();

        void prewarmHxcSmallPlayerIfNeed(VideoAuthApi.Bean bean);

        void resetHxcControl();

        void switchToHxcKernel();

        double parseViewTime(String playStartTime);

        boolean openHxcUrl(ListSectionsApi.Bean.ChaptersDTO.VideosDTO videoModel,
                           String playUrl, double seekToSec, String playStartTime);

        void checkAndPlayHxcSmallVideo(VideoAuthApi.Bean bean);

        void showSeekTipIfNeed(String playStartTime);
    }

    private final Delegate delegate;

    public PlayerKernelExecutor(Delegate delegate) {
        this.delegate = delegate;
    }

    public void execute(VideoAuthApi.Bean bean,
                        ListSectionsApi.Bean.ChaptersDTO.VideosDTO videoModel,
                        String playStartTime,
                        PlayerKernelRouter.Kernel kernel) {
        // Without a delegate, auth data or video model nothing is played and no tip is shown.
        if (delegate == null || bean == null || videoModel == null) return;
        PlayerKernelRouter.Kernel actualKernel = kernel != null ? kernel : PlayerKernelRouter.decideKernel(bean, videoModel);

        if (actualKernel == PlayerKernelRouter.Kernel.TENCENT) {
            playByTencent(bean, videoModel, playStartTime, "router_decision");
            return;
        }
        playByHxc(bean, videoModel, playStartTime, "router_decision");
    }

    private void playByTencent(VideoAuthApi.Bean bean,
                               ListSectionsApi.Bean.ChaptersDTO.VideosDTO videoModel,
                               String playStartTime,
                               String reason) {
        delegate.reportKernelSelected("tencent", reason);
        delegate.markKernelSwitchStart("tencent");
        delegate.showLoading("视频加载中...");
        delegate.switchToTencentKernel();
        // A local copy is tried first; the auth data is used for playTencent only when that call
        // returns false.
        boolean usedLocal = delegate.playTencentLocalIfAvailable(videoModel, playStartTime, reason + "_local_first");
        if (usedLocal) {
            return;
        }
        delegate.playTencent(bean, videoModel, playStartTime);
    }

    private void playByHxc(VideoAuthApi.Bean bean,
                           ListSectionsApi.Bean.ChaptersDTO.VideosDTO videoModel,
                           String playStartTime,
                           String reason) {
        VideoAuthApi.Bean.VideoDTO dto = bean.getVideo();
        // These flags are computed before the null check; both helpers return false for a null
        // dto.
        boolean secureHxc = isHxcEncrypted(dto);
        boolean hasPlayUrl = dto != null && !TextUtils.isEmpty(dto.getPlayUrl());
        boolean hasSecureAuth = hasHxcSecureAuth(dto);
        if (dto == null) {
            delegate.showTip("播放异常，正在重新加载");
            playByTencent(bean, videoModel, playStartTime, "hxc_source_missing_fallback");
            return;
        }
        // 加密视频缺少鉴权参数时，有播放地址则回退腾讯内核，否则保持 hxc 不播放
        if (secureHxc && !hasSecureAuth) {
            if (hasPlayUrl) {
                delegate.showTip("加密鉴权缺失，回退腾讯播放");
                playByTencent(bean, videoModel, playStartTime, "hxc_auth_missing_fallback_by_playurl");
                return;
            }
            delegate.showTip("加密参数缺失，且无可回退播放地址");
            delegate.reportKernelSelected("hxc", "hxc_auth_missing_no_playurl_keep_hxc");
            return;
        }
        // hasHxcSecureAuth can only be true for encrypted sources, and encrypted sources without
        // it returned above, so this catches unencrypted sources with no play URL. Encrypted
        // sources with full signing data continue to hxc even without a play URL.
        if (!hasPlayUrl && !hasSecureAuth) {
            delegate.showTip("播放异常，正在重新加载");
            playByTencent(bean, videoModel, playStartTime, "hxc_source_missing_fallback");
            return;
        }

        delegate.reportKernelSelected("hxc", reason);
        delegate.markKernelSwitchStart("hxc");
        delegate.showLoading("视频加载中...");
        delegate.initHxcPlayerIfNeed();
        delegate.prewarmHxcSmallPlayerIfNeed(bean);
        delegate.resetHxcControl();
        delegate.switchToHxcKernel();
        // The hxc steps run in this order: init, prewarm, reset, switch, then open at the parsed
        // start time.
        double seekToSec = delegate.parseViewTime(playStartTime);
        boolean usedLocal = delegate.openHxcUrl(videoModel, dto.getPlayUrl(), seekToSec, playStartTime);
        // The small video is checked only when openHxcUrl returns false; the seek tip is shown in
        // both cases.
        if (!usedLocal) {
            delegate.checkAndPlayHxcSmallVideo(bean);
        }
        delegate.showSeekTipIfNeed(playStartTime);
    }

    /**
     * Signing data counts only for a source marked encrypted (both fields parse to 1) that has a
     * file id from cfileid or file_id, a sign from hx_sign or sign, and a non-empty secret id.
     * Example: cfileid "" and file_id "abc" give file id "abc".
     */
    private boolean hasHxcSecureAuth(VideoAuthApi.Bean.VideoDTO dto) {
        if (dto == null) return false;
        int encryptType = parseInt(dto.getEncrypt_type(), -1);
        int encryptStatus = parseInt(dto.getEncrypt_status(), -1);
        if (encryptType != 1 || encryptStatus != 1) return false;
        String fileId = firstNonEmpty(dto.getCfileid(), dto.getFile_id());
        String sign = firstNonEmpty(dto.getHx_sign(), dto.getSign());
        return !TextUtils.isEmpty(fileId) && !TextUtils.isEmpty(sign) && !TextUtils.isEmpty(dto.getSecret_id());
    }

    private boolean isHxcEncrypted(VideoAuthApi.Bean.VideoDTO dto) {
        if (dto == null) return false;
        int encryptType = parseInt(dto.getEncrypt_type(), -1);
        int encryptStatus = parseInt(dto.getEncrypt_status(), -1);
        return encryptType == 1 && encryptStatus == 1;
    }

    /**
     * Empty or non-numeric text yields the default; with the -1 default used above, " 1" with a
     * leading space is not treated as encrypted.
     */
    private int parseInt(String value, int defaultValue) {
        if (TextUtils.isEmpty(value)) return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch (Throwable ignore) {
            return defaultValue;
        }
    }

    /**
     * An empty primary falls back to the second value, and a null fallback becomes an empty
     * string.
     */
    private String firstNonEmpty(String primary, String fallback) {
        return TextUtils.isEmpty(primary) ? (fallback == null ? "" : fallback) : primary;
    }
}
