/*
 * Acts as a facade for the player screen that creates its helper objects and forwards start, auth,
 * loading and kernel-switch calls to them. It also tracks offline-start state for the current
 * session itself. After an offline start from onCreate or onNewIntent, markOfflineStartHandled can
 * arm a one-shot guard. shouldSkipOnlineReplayAfterOfflineStart then answers true once, for the
 * first matching online play within 15 seconds. Items are compared by an identity string of
 * chapter id, video id and key joined with "|", with a chapter-and-video fallback.
 * resetOfflineStartState clears all of this state.
 */
package com.tencent.liteav.demo.player.demo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tencent.liteav.demo.player.expand.model.InterVideoPlayBean;
import com.tencent.liteav.demo.superplayer.http.api.ListSectionsApi;
import com.tencent.liteav.demo.superplayer.http.api.VideoAuthApi;

public class PlayerSessionController {
    /**
     * Combines both delegate interfaces, so one implementation serves both the orchestrator and
     * the auth result handler built in the constructor.
     */
    public interface Delegate extends PlayerPlaybackOrchestrator.Delegate, PlayerAuthResultHandler.Delegate {
    }

    private static final String TAG = "tengx_guard_session";
    // 离线启动后首次在线回放的防重放窗口
    private static final long OFFLINE_START_REPLAY_GUARD_MS = 15_000L;
    private final PlayerLoadingPresenter loadingPresenter;
    private final PlayerKernelCoordinator kernelCoordinator;
    private final PlayerPlaybackOrchestrator playbackOrchestrator;
    private final PlayerAuthResultHandler authResultHandler;
    private final HxcControlPresenter hxcControlPresenter;
    /**
     * Becomes true after an offline start or an offline play is marked, and stays true until
     * resetOfflineStartState.
     */
    private boolean offlineStartHandledForSession = false;
    /**
     * Identity of the offline item currently playing. It is compared exactly in
     * isActiveOfflinePlayIdentity.
     */
    private String activeOfflinePlayIdentity = "";
    /**
     * One-shot guard state. An empty identity means no guard is armed. Chapter and video are kept
     * separately for fallback matching when the key part differs.
     */
    private String pendingSkipOnlineStartIdentity = "";
    private String pendingSkipOnlineStartChapterId = "";
    private String pendingSkipOnlineStartVideoId = "";
    /**
     * Wall-clock time when the guard was armed, or 0 when it is cleared.
     */
    private long pendingSkipOnlineStartAtMs = 0L;

    /**
     * The same delegate instance is handed to both the orchestrator and the auth result handler.
     * The loading presenter owns the two views passed in.
     */
    public PlayerSessionController(
            android.content.Context context,
            HxcControlPresenter hxcControlPresenter,
            View loadingView,
            TextView slowHintView,
            Delegate delegate) {
        this.loadingPresenter = new PlayerLoadingPresenter(loadingView, slowHintView);
        this.kernelCoordinator = new PlayerKernelCoordinator();
        this.playbackOrchestrator = new PlayerPlaybackOrchestrator(delegate);
        this.authResultHandler = new PlayerAuthResultHandler(delegate);
        this.hxcControlPresenter = hxcControlPresenter;
    }

    public HxcControlPresenter getHxcControlPresenter() {
        return hxcControlPresenter;
    }

    /**
     * The start, callback and auth methods below only forward to the helpers. Session checks and
     * ordering are handled there.
     */
    public void startPlay(ListSectionsApi.Bean.ChaptersDTO.VideosDTO item, boolean needPopupDialog, long playSession) {
        playbackOrchestrator.startPlay(item, needPopupDialog, playSession);
    }

    public void onPlayCallbackFinished(ListSectionsApi.Bean.ChaptersDTO.VideosDTO item, boolean needPopupDialog, long playSession) {
        playbackOrchestrator.onPlayCallbackFinished(item, needPopupDialog, playSession);
    }

    public void handleAuthResult(VideoAuthApi.Bean data, ListSectionsApi.Bean.ChaptersDTO.VideosDTO item, boolean needPopupDialog, long playSession) {
        authResultHandler.handleAuthResult(data, item, needPopupDialog, playSession);
    }

    public void handleAuthFail(long playSession) {
        authResultHandler.handleAuthFail(playSession);
    }

    public void showLoading(boolean show) {
        loadingPresenter.show(show);
    }

    public void showLoading(boolean show, String source) {
        loadingPresenter.show(show, source);
    }

    public long getLoadingSlowHintMs() {
        return loadingPresenter.getSlowHintMs();
    }

    /**
     * Releases only the loading presenter. The offline-start state is left as is.
     */
    public void release() {
        loadingPresenter.release();
    }

    public void markKernelSwitchStart(String kernel) {
        kernelCoordinator.markSwitchStart(kernel);
    }

    public boolean hasPendingSwitch() {
        return kernelCoordinator.hasPendingSwitch();
    }

    public boolean isPendingKernel(String kernel) {
        return kernelCoordinator.isPendingKernel(kernel);
    }

    /**
     * Passes every argument through unchanged and in the same order to the kernel coordinator.
     */
    public void reportSwitchCostIfPending(
            String logTag,
            String stageTag,
            long loadingSlowHintMs,
            float hxcSpeed,
            String currentKernel,
            InterVideoPlayBean param,
            ListSectionsApi.Bean.ChaptersDTO.VideosDTO nowPlayConfig,
            android.content.Context context) {
        kernelCoordinator.reportSwitchCostIfPending(
                logTag,
                stageTag,
                loadingSlowHintMs,
                hxcSpeed,
                currentKernel,
                param,
                nowPlayConfig,
                context
        );
    }

    /**
     * Clears both the active offline identity and any armed guard, so state from one session
     * cannot skip a play in the next.
     */
    public void resetOfflineStartState() {
        offlineStartHandledForSession = false;
        activeOfflinePlayIdentity = "";
        pendingSkipOnlineStartIdentity = "";
        pendingSkipOnlineStartChapterId = "";
        pendingSkipOnlineStartVideoId = "";
        pendingSkipOnlineStartAtMs = 0L;
    }

    public boolean isOfflineStartHandledForSession() {
        return offlineStartHandledForSession;
    }

    /**
     * Always marks the session as offline-started and records the active identity, even when it
     * returns false. It arms the guard and returns true only when shouldSkipFirstOnlinePlay is
     * true and source is exactly "onCreate" or "onNewIntent". For example, source "onResume"
     * returns false with no guard.
     */
    public boolean markOfflineStartHandled(
            String source,
            String chapterId,
            String videoId,
            String waitVerifyPlayKey,
            boolean shouldSkipFirstOnlinePlay) {
        offlineStartHandledForSession = true;
        activeOfflinePlayIdentity = buildPlayIdentity(chapterId, videoId, waitVerifyPlayKey);
        Log.i(TAG, "tengx_markOfflineStartHandled reason=" + source
                + ", activeIdentity=" + activeOfflinePlayIdentity
                + ", enableReplayGuard=" + shouldSkipFirstOnlinePlay);
        if (!shouldSkipFirstOnlinePlay) {
            Log.i(TAG, "tengx_markOfflineStartHandled skipGuard reason=enableReplayGuard_false");
            return false;
        }
        boolean isBootstrapSource = TextUtils.equals("onCreate", source)
                || TextUtils.equals("onNewIntent", source);
        if (!isBootstrapSource) {
            Log.i(TAG, "tengx_markOfflineStartHandled skipGuard reason=non_bootstrap_reason"
                    + ", inputReason=" + source);
            return false;
        }
        // 仅在 onCreate/onNewIntent 启动时设置一次性的防重放标记
        pendingSkipOnlineStartIdentity = buildPlayIdentity(chapterId, videoId, waitVerifyPlayKey);
        pendingSkipOnlineStartChapterId = chapterId == null ? "" : chapterId;
        pendingSkipOnlineStartVideoId = videoId == null ? "" : videoId;
        // Starts the 15 second window checked by shouldSkipOnlineReplayAfterOfflineStart.
        pendingSkipOnlineStartAtMs = System.currentTimeMillis();
        Log.i(TAG, "tengx_markOfflineStartHandled setPendingGuard pendingIdentity="
                + pendingSkipOnlineStartIdentity
                + ", pendingChapterId=" + pendingSkipOnlineStartChapterId
                + ", pendingVideoId=" + pendingSkipOnlineStartVideoId
                + ", pendingAtMs=" + pendingSkipOnlineStartAtMs);
        return true;
    }

    /**
     * Returns true at most once per arming. For example, the guard is armed at time t for ("c1",
     * "v1", "k1"). A call at t+5000 with ("c1", "v1", "k2") misses the identity but matches
     * chapter and video, so it returns true and clears the guard. A second call then returns false
     * because the guard is empty. A first call at t+16000 instead finds the guard expired, clears
     * it and returns false.
     */
    public boolean shouldSkipOnlineReplayAfterOfflineStart(
            String chapterId,
            String videoId,
            String waitVerifyPlayKey,
            boolean isOnlinePlay) {
        String currentIdentity = buildPlayIdentity(chapterId, videoId, waitVerifyPlayKey);
        String currentChapterId = chapterId == null ? "" : chapterId;
        String currentVideoId = videoId == null ? "" : videoId;
        Log.i(TAG, "tengx_shouldSkipOnlineReplayAfterOfflineStart enter isFirst=" + isOnlinePlay
                + ", targetIdentity=" + currentIdentity
                + ", pendingIdentity=" + pendingSkipOnlineStartIdentity
                + ", pendingChapterId=" + pendingSkipOnlineStartChapterId
                + ", pendingVideoId=" + pendingSkipOnlineStartVideoId
                + ", targetChapterId=" + currentChapterId
                + ", targetVideoId=" + currentVideoId
                + ", pendingAtMs=" + pendingSkipOnlineStartAtMs
                + ", offlineStartHandled=" + offlineStartHandledForSession);
        // A non-online play returns without touching the guard, so it stays armed for a later
        // online play.
        if (!isOnlinePlay) {
            Log.i(TAG, "tengx_shouldSkipOnlineReplayAfterOfflineStart result=false reason=isFirst_false");
            return false;
        }
        if (TextUtils.isEmpty(pendingSkipOnlineStartIdentity)) {
            Log.i(TAG, "tengx_shouldSkipOnlineReplayAfterOfflineStart result=false reason=pending_guard_empty");
            return false;
        }
        long elapsedMs = System.currentTimeMillis() - pendingSkipOnlineStartAtMs;
        // The comparison uses >, so a call exactly 15000 ms after arming is still inside the
        // window.
        if (elapsedMs > OFFLINE_START_REPLAY_GUARD_MS) {
            Log.i(TAG, "tengx_shouldSkipOnlineReplayAfterOfflineStart result=false reason=guard_expired"
                    + ", ageMs=" + elapsedMs + ", guardWindowMs=" + OFFLINE_START_REPLAY_GUARD_MS);
            clearPendingSkipGuard();
            return false;
        }
        // identity 不一致时按 chapter/video 兜底匹配
        boolean sameIdentity = TextUtils.equals(pendingSkipOnlineStartIdentity, currentIdentity);
        boolean sameChapterAndVideo = TextUtils.equals(pendingSkipOnlineStartChapterId, currentChapterId)
                && TextUtils.equals(pendingSkipOnlineStartVideoId, currentVideoId);
        // A mismatch returns false without clearing, so a later matching call within the window
        // can still use the guard.
        if (!sameIdentity && !sameChapterAndVideo) {
            Log.i(TAG, "tengx_shouldSkipOnlineReplayAfterOfflineStart result=false reason=identity_mismatch"
                    + ", pendingIdentity=" + pendingSkipOnlineStartIdentity
                    + ", targetIdentity=" + currentIdentity);
            return false;
        }
        String reason = sameIdentity ? "identity_matched_once" : "same_episode_matched_once";
        // The guard is cleared before returning true, which is what makes the skip one-shot.
        clearPendingSkipGuard();
        Log.i(TAG, "tengx_shouldSkipOnlineReplayAfterOfflineStart result=true reason=" + reason
                + ", exactIdentityMatched=" + sameIdentity
                + ", sameEpisodeMatched=" + sameChapterAndVideo);
        return true;
    }

    /**
     * Returns false before any offline start or after a reset. Otherwise it needs an exact
     * three-part identity match, with no chapter-and-video fallback.
     */
    public boolean isActiveOfflinePlayIdentity(String chapterId, String videoId, String waitVerifyPlayKey) {
        if (!offlineStartHandledForSession || TextUtils.isEmpty(activeOfflinePlayIdentity)) {
            return false;
        }
        String currentIdentity = buildPlayIdentity(chapterId, videoId, waitVerifyPlayKey);
        return TextUtils.equals(activeOfflinePlayIdentity, currentIdentity);
    }

    /**
     * Records the active offline item and the session flag without arming the replay guard.
     */
    public void markActiveOfflinePlay(String chapterId, String videoId, String waitVerifyPlayKey) {
        offlineStartHandledForSession = true;
        activeOfflinePlayIdentity = buildPlayIdentity(chapterId, videoId, waitVerifyPlayKey);
    }

    /**
     * Null parts become "", so (null, "v1", "k") gives "|v1|k". The separators keep the three
     * parts apart unless a part itself contains "|".
     */
    private String buildPlayIdentity(String chapterId, String videoId, String waitVerifyPlayKey) {
        return (chapterId == null ? "" : chapterId)
                + "|"
                + (videoId == null ? "" : videoId)
                + "|"
                + (waitVerifyPlayKey == null ? "" : waitVerifyPlayKey);
    }

    /**
     * Emptying the identity is what shouldSkipOnlineReplayAfterOfflineStart treats as no guard
     * armed.
     */
    private void clearPendingSkipGuard() {
        pendingSkipOnlineStartIdentity = "";
        pendingSkipOnlineStartChapterId = "";
        pendingSkipOnlineStartVideoId = "";
        pendingSkipOnlineStartAtMs = 0L;
    }
}
