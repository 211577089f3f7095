/*
 * Decides which of two players runs as the secondary sync follower and whether each one is muted,
 * then pushes those flags to whichever players exist. decide is a pure function of five flags, so
 * it can be checked without any players; apply feeds it and logs when the tracked audible player
 * changes. The tracked audible player is the main player while the app is unmuted, and none when
 * it is muted.
 */
package com.tencent.liteav.demo.player.demo;

import com.hxcplayer.HXCPlayerControl;

final class HxcDualPlayerAudioPolicy {

    interface Logger {
        void log(String stage, String detail);
    }

    private final Logger logger;
    /**
     * Kept across calls so a change is logged only once; the session reads it to pick a target for
     * audio health checks.
     */
    private HXCPlayerControl lastAudiblePlayer;

    HxcDualPlayerAudioPolicy(Logger logger) {
        this.logger = logger;
    }

    void apply(HXCPlayerControl mainPlayer,
               HXCPlayerControl smallPlayer,
               HXCPlayerControl requestedAudioPlayer,
               boolean appMuted,
               boolean smallPlayerLinked) {
        HXCPlayerControl sourceAudiblePlayer = appMuted ? null : mainPlayer;
        HXCPlayerControl audiblePlayer = sourceAudiblePlayer;
        // Compared by reference; when both are null this is true, but decide also requires the
        // small player to exist.
        boolean smallRequested = requestedAudioPlayer == smallPlayer;
        Decision decision = decide(
                appMuted,
                smallPlayerLinked,
                smallRequested,
                mainPlayer != null,
                smallPlayer != null);

        if (mainPlayer != null) {
            mainPlayer.setSecondarySyncMode(decision.mainSecondary);
            mainPlayer.setMuted(decision.mainMuted);
        }
        if (smallPlayer != null) {
            smallPlayer.setSecondarySyncMode(decision.smallSecondary);
            smallPlayer.setMuted(decision.smallMuted);
        }

        // Logged only on a change, so repeated apply calls with the same mute state produce no
        // log.
        if (lastAudiblePlayer != audiblePlayer) {
            logger.log("audio_policy_audible_changed", "from=" + describe(lastAudiblePlayer)
                    + ", to=" + describe(audiblePlayer)
                    + ", appMuted=" + appMuted
                    + ", linkSmall=" + smallPlayerLinked
                    + ", mainSecondary=" + decision.mainSecondary
                    + ", smallSecondary=" + decision.smallSecondary);
            lastAudiblePlayer = audiblePlayer;
        }
    }

    static Decision decide(boolean appMuted,
                           boolean smallPlayerLinked,
                           boolean smallRequested,
                           boolean mainExists,
                           boolean smallExists) {
        // Example: linked, small requested and small present gives mainSecondary true and
        // smallSecondary false; if any of the three is false the roles flip, so exactly one player
        // is secondary.
        boolean useSmallAsMainClock = smallPlayerLinked && smallRequested && smallExists;
        boolean mainSecondary = useSmallAsMainClock;
        boolean smallSecondary = !smallPlayerLinked || !smallRequested || !smallExists;
        // Each existing player follows the app mute flag; a missing player gets false, and apply
        // skips it anyway.
        boolean mainMuted = appMuted && mainExists;
        boolean smallMuted = appMuted && smallExists;
        return new Decision(mainSecondary, smallSecondary, mainMuted, smallMuted);
    }

    HXCPlayerControl getLastAudiblePlayer() {
        return lastAudiblePlayer;
    }

    private String describe(HXCPlayerControl player) {
        return player == null ? "none" : "player@" + Integer.toHexString(System.identityHashCode(player));
    }

    static final class Decision {
        final boolean mainSecondary;
        final boolean smallSecondary;
        final boolean mainMuted;
        final boolean smallMuted;

        Decision(boolean mainSecondary, boolean smallSecondary, boolean mainMuted, boolean smallMuted) {
            this.mainSecondary = mainSecondary;
            this.smallSecondary = smallSecondary;
            this.mainMuted = mainMuted;
            this.smallMuted = smallMuted;
        }
    }
}
