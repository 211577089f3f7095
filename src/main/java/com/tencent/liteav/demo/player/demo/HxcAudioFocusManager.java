/*
 * Wraps Android audio focus for the player: requestFocus asks for full media focus, abandonFocus
 * gives it back, and one listener turns system focus changes into Callback calls while keeping the
 * hasFocus flag current. On API 26 and above, a single AudioFocusRequest is built lazily and
 * reused, so the same object can later go to abandonAudioFocusRequest. Older releases use the
 * listener-based calls instead. Each request, abandon and focus change is reported to the Logger
 * as a stage name plus a detail string.
 */
package com.tencent.liteav.demo.player.demo;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

final class HxcAudioFocusManager {

    interface Logger {
        void log(String stage, String detail);
    }

    interface Callback {
        void onAudioFocusGain();

        void onAudioFocusLoss(boolean transientLoss);
    }

    private final AudioManager audioManager;
    private final Callback callback;
    private final Logger logger;
    /**
     * Shared by both API paths so the system can match an abandon to the earlier request or
     * registration.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener;

    /**
     * Built on the first request on API 26 and above and kept for abandoning; it stays null on
     * older releases.
     */
    private AudioFocusRequest focusRequest;
    /**
     * Set from the latest request result, updated by focus changes, and cleared on abandon.
     */
    private boolean hasFocus;

    HxcAudioFocusManager(Context context, Callback callback, Logger logger) {
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
        this.logger = logger;
        this.focusChangeListener = focusChange -> {
            logger.log("audio_focus_change", "focus=" + focusChange + ", hasFocus=" + hasFocus);
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                hasFocus = true;
                callback.onAudioFocusGain();
                return;
            }
            // Ducking leaves hasFocus and playback alone; the request sets
            // setWillPauseWhenDucked(false), so the system may lower the volume itself.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                logger.log("audio_focus_duck_keep_playing", "hasFocus=" + hasFocus);
                return;
            }
            // transientLoss is true only for AUDIOFOCUS_LOSS_TRANSIENT; any code not handled above
            // is only logged and changes nothing.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                hasFocus = false;
                callback.onAudioFocusLoss(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            }
        };
    }

    boolean requestFocus(String reason) {
        if (audioManager == null) {
            logger.log("audio_focus_request_skip", "reason=no_audio_manager, source=" + reason);
            return false;
        }
        int result;
        // On API 26 and above, the cached request carries the listener and media attributes; older
        // releases pass the listener with the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = audioManager.requestAudioFocus(buildFocusRequest());
        } else {
            result = audioManager.requestAudioFocus(
                    focusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        // Any result other than granted, including a failure, counts as no focus; the request does
        // not accept delayed gain.
        hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        logger.log("audio_focus_request", "reason=" + reason
                + ", result=" + result
                + ", granted=" + hasFocus);
        return hasFocus;
    }

    void abandonFocus(String reason) {
        if (audioManager == null) {
            return;
        }
        // If no request object was ever built, for example on an abandon before any request, the
        // listener-based call is used even on newer releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
        // Cleared whatever the system returns.
        hasFocus = false;
        logger.log("audio_focus_abandon", "reason=" + reason);
    }

    boolean hasFocus() {
        return hasFocus;
    }

    private AudioFocusRequest buildFocusRequest() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        // Built once so the same instance serves both request and abandon.
        if (focusRequest == null) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(false)
                    .build();
        }
        return focusRequest;
    }
}
