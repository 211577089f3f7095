/*
 * Sequences the start of a playback request by calling a Delegate in a fixed order and drops any
 * request whose play session is no longer active. startPlay shows the auth loading state and
 * uploads failed heartbeats. It then either requests the play callback, when a now-play context
 * exists, or goes straight to auth. The caller is expected to call onPlayCallbackFinished once the
 * callback completes, which re-checks the session and then requests auth.
 */
package com.tencent.liteav.demo.player.demo;

import com.tencent.liteav.demo.superplayer.http.api.ListSectionsApi;

public class PlayerPlaybackOrchestrator {
    public interface Delegate {
        boolean isPlaySessionActive(long playSession);
        boolean hasNowPlayContext();
        void showAuthLoading();
        void uploadFailedHeartbeatsSafely();
        void requestPlayCallback(ListSectionsApi.Bean.ChaptersDTO.VideosDTO item, boolean needPopupDialog, long playSession);
        void requestAuth(ListSectionsApi.Bean.ChaptersDTO.VideosDTO item, boolean needPopupDialog, long playSession);
    }

    private final Delegate delegate;

    public PlayerPlaybackOrchestrator(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * A null delegate or item, or an inactive session, returns before any delegate side effect, so
     * no loading state is shown for a dropped request.
     */
    public void startPlay(ListSectionsApi.Bean.ChaptersDTO.VideosDTO item, boolean needPopupDialog, long playSession) {
        if (delegate == null) {
            return;
        }
        if (item == null) {
            return;
        }
        if (!delegate.isPlaySessionActive(playSession)) {
            return;
        }
        // Loading and the heartbeat upload happen before the branch, so they run on both the
        // callback path and the direct auth path.
        delegate.showAuthLoading();
        delegate.uploadFailedHeartbeatsSafely();
        if (delegate.hasNowPlayContext()) {
            delegate.requestPlayCallback(item, needPopupDialog, playSession);
        } else {
            delegate.requestAuth(item, needPopupDialog, playSession);
        }
    }

    public void onPlayCallbackFinished(ListSectionsApi.Bean.ChaptersDTO.VideosDTO item, boolean needPopupDialog, long playSession) {
        if (delegate == null) {
            return;
        }
        if (item == null) {
            return;
        }
        // The session is checked again because the callback completes later, and the session may
        // have stopped being active in the meantime.
        if (!delegate.isPlaySessionActive(playSession)) {
            return;
        }
        delegate.requestAuth(item, needPopupDialog, playSession);
    }
}
