/*
 * Turns a video authorization response into either a user-facing failure or a playback start, with
 * every UI, metric and player action performed through the Delegate. handleAuthResult first drops
 * responses whose session is no longer active. It then rejects a missing body, a non-true result,
 * or a Tencent-routed video without a usable appid, each time showing a tip, recording a metric
 * key and hiding loading. On success it picks the start position from the auth and fallback view
 * times, stores the play context, records success, hands off to playByKernel and may then request
 * captions. handleAuthFail covers request failures with the same session check.
 */
package com.tencent.liteav.demo.player.demo;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.liteav.demo.superplayer.http.api.ListSectionsApi;
import com.tencent.liteav.demo.superplayer.http.api.VideoAuthApi;

public class PlayerAuthResultHandler {
    private static final String TAG = "PlayerAuthResult";

    private final Delegate delegate;

    public interface Delegate {
        boolean isPlaySessionActive(long sessionId);

        void onAuthMetric(String metricKey);

        void hideLoading();

        void showTip(String msg);

        String getInitialViewTime(ListSectionsApi.Bean.ChaptersDTO.VideosDTO vm, boolean isFirstPlay);

        void setPlayContext(ListSectionsApi.Bean.ChaptersDTO.VideosDTO vm, VideoAuthApi.Bean bean);

        void playByKernel(VideoAuthApi.Bean bean, ListSectionsApi.Bean.ChaptersDTO.VideosDTO vm,
                          String playStartTime, PlayerKernelRouter.Kernel kernel);

        boolean shouldEnableCaption();

        void requestCaption(String fileId);
    }

    public PlayerAuthResultHandler(Delegate delegate) {
        this.delegate = delegate;
    }

    public void handleAuthResult(VideoAuthApi.Bean bean,
                                 ListSectionsApi.Bean.ChaptersDTO.VideosDTO videoModel,
                                 boolean isFirstPlay,
                                 long requestSessionId) {
        if (delegate == null) return;
        // A response for a session that is no longer active is dropped without any UI change, so a
        // late reply cannot start playback or hide the loader of the current session.
        if (!delegate.isPlaySessionActive(requestSessionId)) return;
        if (bean == null) {
            delegate.showTip("鉴权数据异常，请稍后重试");
            delegate.onAuthMetric("empty_data");
            delegate.hideLoading();
            return;
        }
        // Boolean.TRUE.equals treats a null result the same as false, so a missing flag is
        // reported as no permission.
        if (!Boolean.TRUE.equals(bean.getResult())) {
            delegate.showTip("您暂无权限，请联系老师开通...");
            delegate.onAuthMetric("no_permission");
            delegate.hideLoading();
            return;
        }

        VideoAuthApi.Bean.VideoDTO dto = bean.getVideo();
        // The kernel is decided before the appid check because only the Tencent kernel needs an
        // appid here; the same kernel value is later passed to playByKernel.
        PlayerKernelRouter.Kernel kernel = PlayerKernelRouter.decideKernel(bean, videoModel);
        // The literal text "null" is rejected along with empty, since TextUtils.isEmpty alone
        // would accept it.
        if (kernel == PlayerKernelRouter.Kernel.TENCENT
                && (dto == null || TextUtils.isEmpty(dto.getAppid()) || "null".equals(dto.getAppid()))) {
            delegate.showTip("视频信息异常，暂时无法播放");
            delegate.onAuthMetric("appid_empty");
            delegate.hideLoading();
            return;
        }

        // 当 auth view_time 为 0/空时，优先使用参考接口给出的回退时间续播。
        String fallbackViewTime = delegate.getInitialViewTime(videoModel, isFirstPlay);
        String authViewTime = bean.getView_time();
        ViewTimeDecision viewTimeDecision = resolveEffectiveViewTime(fallbackViewTime, authViewTime);
        String playStartTime = viewTimeDecision.value;
        Log.i(TAG, "play_start_position_resolve videoId=" + (videoModel == null ? "" : videoModel.getId())
                + ", isFirst=" + isFirstPlay
                + ", fallback=" + safeLogValue(fallbackViewTime)
                + ", auth=" + safeLogValue(authViewTime)
                + ", final=" + safeLogValue(playStartTime)
                + ", source=" + viewTimeDecision.source);
        delegate.setPlayContext(videoModel, bean);
        delegate.onAuthMetric("success");

        delegate.playByKernel(bean, videoModel, playStartTime, kernel);

        // Captions are requested only after playback has been handed off, and only when the
        // delegate allows them and the auth data carries a file id.
        if (delegate.shouldEnableCaption() && dto != null && !TextUtils.isEmpty(dto.getFile_id())) {
            delegate.requestCaption(dto.getFile_id());
        }
    }

    /**
     * Request failures show no tip here, only the http_fail metric and hiding the loader; stale
     * sessions are ignored as in handleAuthResult.
     */
    public void handleAuthFail(long requestSessionId) {
        if (delegate == null) return;
        if (!delegate.isPlaySessionActive(requestSessionId)) return;
        delegate.onAuthMetric("http_fail");
        delegate.hideLoading();
    }

    /**
     * Chooses the start position by priority: positive auth value, positive fallback, any
     * non-empty auth value, any non-empty fallback, else empty. The chosen string is returned as
     * received, not the parsed number. Example: auth "0" with fallback "125.5" gives "125.5" as
     * fallback_positive; auth "0" with fallback "" gives "0" as auth_zero_or_nonpositive.
     */
    private ViewTimeDecision resolveEffectiveViewTime(String fallbackViewTime, String authViewTime) {
        double authSeconds = parsePositiveSeconds(authViewTime);
        if (authSeconds > 0d) {
            // auth 正向续播优先级最高。
            return new ViewTimeDecision(authViewTime, "auth_positive");
        }

        double fallbackSeconds = parsePositiveSeconds(fallbackViewTime);
        if (fallbackSeconds > 0d) {
            // auth 非正数时，参考接口有正向进度则用参考接口续播。
            return new ViewTimeDecision(fallbackViewTime, "fallback_positive");
        }

        if (isMeaningfulViewTime(authViewTime)) {
            return new ViewTimeDecision(authViewTime, "auth_zero_or_nonpositive");
        }
        if (isMeaningfulViewTime(fallbackViewTime)) {
            return new ViewTimeDecision(fallbackViewTime, "fallback_zero_or_nonpositive");
        }
        return new ViewTimeDecision("", "empty");
    }

    private boolean isMeaningfulViewTime(String viewTime) {
        // The text "null" in any letter case, after trimming, counts as no value.
        return !TextUtils.isEmpty(viewTime) && !"null".equalsIgnoreCase(viewTime.trim());
    }

    private double parsePositiveSeconds(String viewTime) {
        if (!isMeaningfulViewTime(viewTime)) {
            return 0d;
        }
        try {
            // Unparsable text, zero and negatives all become 0, so callers see only a positive
            // number or 0; for example "abc" and "-3" both give 0.
            double value = Double.parseDouble(viewTime.trim());
            return value > 0d ? value : 0d;
        } catch (Throwable ignore) {
            return 0d;
        }
    }

    private String safeLogValue(String value) {
        // Null becomes an empty string so the log line never prints "null".
        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * Pairs the chosen start time with a source tag that is only used in the log line; the
     * constructor turns a null value into an empty string.
     */
    private static final class ViewTimeDecision {
        final String value;
        final String source;

        ViewTimeDecision(String value, String source) {
            this.value = value == null ? "" : value;
            this.source = source;
        }
    }
}
