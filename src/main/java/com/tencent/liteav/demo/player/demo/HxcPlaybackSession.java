/*
 * Ties one playback session together: it owns the dual-player audio policy and the audio-focus
 * manager, holds the bound main and small players and the app mute flag, and tags log lines with a
 * short session id. Callers bind players and set mute, then call applyAudioPolicy, which hands the
 * stored players and flag to the policy. A system focus gain first runs the audible-output check
 * and then reaches the outer callback; a loss is only logged and forwarded. Main-player snapshots
 * are compared with the last audio output state to log transitions and unhealthy states.
 */
package com.tencent.liteav.demo.player.demo;

import android.content.Context;
import android.text.TextUtils;

import com.hxcplayer.AudioOutputState;
import com.hxcplayer.HXCPlayerControl;

import java.util.Locale;
import java.util.UUID;

final class HxcPlaybackSession {

    interface Logger {
        void log(String stage, String detail);
    }

    interface Callback {
        void onAudioFocusGain();

        void onAudioFocusLoss(boolean transientLoss);
    }

    private final Logger logger;
    private final HxcDualPlayerAudioPolicy audioPolicy;
    private final HxcAudioFocusManager audioFocusManager;

    /**
     * Replaced on each begin, so focus callbacks log the id that is current when they fire.
     */
    private String sessionId;
    private HXCPlayerControl mainPlayer;
    private HXCPlayerControl smallPlayer;
    /**
     * Reset to IDLE on begin so the first non-idle snapshot of a new session is logged as a
     * transition.
     */
    private AudioOutputState lastAudioOutputState = AudioOutputState.IDLE;
    /**
     * Passed to the policy as the app mute flag and checked before any recovery look-up.
     */
    private boolean muted;

    HxcPlaybackSession(Context context, Logger logger, Callback callback) {
        this.sessionId = newSessionId();
        this.logger = logger;
        this.audioPolicy = new HxcDualPlayerAudioPolicy(logger::log);
        this.audioFocusManager = new HxcAudioFocusManager(context, new HxcAudioFocusManager.Callback() {
            @Override
            public void onAudioFocusGain() {
                logger.log("session_audio_focus_gain", "sessionId=" + sessionId);
                // Runs before the outer callback, so the target's audio metrics are logged before
                // the caller is told.
                recoverAudibleOutput("audio_focus_gain");
                callback.onAudioFocusGain();
            }

            @Override
            public void onAudioFocusLoss(boolean transientLoss) {
                logger.log("session_audio_focus_loss", "sessionId=" + sessionId + ", transient=" + transientLoss);
                callback.onAudioFocusLoss(transientLoss);
            }
        }, logger::log);
    }

    /**
     * Bound players, mute state and focus are left unchanged; only the id and the tracked audio
     * state are reset.
     */
    void begin(String stage, String videoId) {
        this.sessionId = newSessionId();
        this.lastAudioOutputState = AudioOutputState.IDLE;
        logger.log("session_begin", "sessionId=" + sessionId
                + ", reason=" + stage
                + ", videoId=" + (videoId == null ? "" : videoId));
    }

    String getSessionId() {
        return sessionId;
    }

    void bindPlayers(HXCPlayerControl mainPlayer, HXCPlayerControl smallPlayer) {
        this.mainPlayer = mainPlayer;
        this.smallPlayer = smallPlayer;
    }

    /**
     * Reaches the players only at the next applyAudioPolicy call.
     */
    void setMuted(boolean muted) {
        this.muted = muted;
        logger.log("session_muted", "sessionId=" + sessionId + ", muted=" + muted);
    }

    void applyAudioPolicy(HXCPlayerControl requestedPlayer, boolean smallPlayerLinked) {
        audioPolicy.apply(mainPlayer, smallPlayer, requestedPlayer, muted, smallPlayerLinked);
    }

    boolean requestAudioFocus(String reason) {
        return audioFocusManager.requestFocus(reason);
    }

    void abandonAudioFocus(String reason) {
        audioFocusManager.abandonFocus(reason);
    }

    void onMainSnapshot(HXCPlayerControl.PlaybackSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        AudioOutputState state = snapshot.getAudioOutputState();
        if (state != lastAudioOutputState) {
            logger.log("session_audio_state", "sessionId=" + sessionId
                    + ", from=" + lastAudioOutputState
                    + ", to=" + state
                    + ", silentMs=" + snapshot.getSilentForMs()
                    + ", openslState=" + snapshot.getOpenslState()
                    + ", underrun=" + snapshot.getUnderrunRecent()
                    + ", recoverAttempts=" + snapshot.getRecoverAttempts()
                    + ", position=" + format(snapshot.getPosition())
                    + ", duration=" + format(snapshot.getDuration()));
            lastAudioOutputState = state;
        }
        // Unlike the transition log, this fires on every snapshot while the state is STALLED or
        // ERROR, so a long stall logs repeatedly.
        if (state == AudioOutputState.STALLED || state == AudioOutputState.ERROR) {
            logger.log("session_audio_unhealthy_observed", "sessionId=" + sessionId
                    + ", source=snapshot_" + state.name().toLowerCase(Locale.US)
                    + ", audioState=" + state
                    + ", silentMs=" + snapshot.getSilentForMs()
                    + ", sdkOwnedRecover=true");
        }
    }

    /**
     * Only observes: when a target exists and the session is unmuted, it reads and logs the
     * target's audio health metrics; every path returns false.
     */
    boolean recoverAudibleOutput(String reason) {
        HXCPlayerControl target = resolveAudiblePlayer();
        if (target == null || muted) {
            logger.log("session_audio_recover_skip", "sessionId=" + sessionId
                    + ", reason=" + reason
                    + ", muted=" + muted
                    + ", target=" + describe(target));
            return false;
        }
        HXCPlayerControl.AudioHealthMetrics metrics = target.getAudioHealthMetrics();
        logger.log("session_audio_recover_observe_only", "sessionId=" + sessionId
                + ", reason=" + reason
                + ", target=" + describe(target)
                + ", audioState=" + metrics.getAudioOutputState()
                + ", silentMs=" + metrics.getSilentForMs()
                + ", openslState=" + metrics.getOpenslState()
                + ", underrun=" + metrics.getUnderrunRecent()
                + ", recoverAttempts=" + metrics.getRecoverAttempts());
        return false;
    }

    private HXCPlayerControl resolveAudiblePlayer() {
        // Falls back to the main player when the policy has no audible player recorded, for
        // example before the first apply or while muted.
        HXCPlayerControl audible = audioPolicy.getLastAudiblePlayer();
        return audible == null ? mainPlayer : audible;
    }

    private String newSessionId() {
        String uuid = UUID.randomUUID().toString();
        // A short id made from the first 8 characters of a random UUID, which is its leading hex
        // group.
        return TextUtils.isEmpty(uuid) ? String.valueOf(System.currentTimeMillis()) : uuid.substring(0, 8);
    }

    private String describe(HXCPlayerControl player) {
        return player == null ? "none" : "player@" + Integer.toHexString(System.identityHashCode(player));
    }

    private String format(double value) {
        // Three decimals in the US locale, so 12.3456 becomes 12.346 and the log format does not
        // vary with the device locale.
        return String.format(Locale.US, "%.3f", value);
    }
}
