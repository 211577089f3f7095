/*
 * Turns a one-finger drag into a seek time, a music-stream volume or a window brightness, and
 * passes each to the listener. The caller runs reset() at the start of each swipe, then check() on
 * every move. The first check() picks the mode, and later moves keep it. Volume and brightness are
 * applied here. The seek is only reported, and getVideoTime() holds its latest target.
 */
package com.tencent.liteav.demo.superplayer.model.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * Turns a one-finger swipe on the video into a seek (horizontal), a brightness change (vertical,
 * left half) or a volume change (vertical, right half). The kind is fixed by the first move after
 * reset(); a swipe across the whole width moves through the whole video.
 */
public class VideoGestureDetector {
    /**
     * Values as check() sends them: brightness is a window fraction from 0.01 to 1, volume is a
     * percent of the stream maximum, and a seek is a whole percent plus the target in seconds.
     */
    public interface VideoGestureListener {
        void onBrightnessGesture(float newBrightnessPercentage);

        void onVolumeGesture(float volumePercentage);

        void onSeekGestureS(int newProgressPercentage, float videoCurrent);

        void onSeekGesture(int skipTime);
    }

    private static final int NONE = 0;
    private static final int PROGRESS = 1;
    private static final int VOLUME = 2;
    private static final int BRIGHTNESS = 3;
    private final Context context;
    private final AudioManager audioManager;
    private VideoGestureListener listener;
    /**
     * NONE until the first check() after reset(), then one mode for the rest of the swipe.
     */
    private int mode = NONE;
    private int width;
    private long position;
    private long duration;
    private double videoTime;
    private float startVolume;
    private float startBrightness;

    public VideoGestureDetector(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setVideoGestureListener(VideoGestureListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the mode so the next check() chooses again. It also sets the seek target to the start
     * position, so a swipe with no seek reports where it began.
     */
    public void reset(int width, int progress, long positionSec, long durationSec) {
        this.mode = NONE;
        this.width = width;
        this.position = positionSec;
        this.duration = durationSec;
        this.videoTime = positionSec;
    }

    public boolean isVideoProgressModel() {
        return mode == PROGRESS;
    }

    /** The seek target of the current swipe, in seconds. */
    public double getVideoTime() {
        return videoTime;
    }

    public void check(int height, MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        // Both offsets are measured from the down event, not the previous move, so each value
        // below is worked out afresh from the swipe's start. dy is positive when the finger moves
        // up.
        float dx = moveEvent.getX() - downEvent.getX();
        float dy = downEvent.getY() - moveEvent.getY();
        if (mode == NONE) {
            // A tie between the two offsets goes to volume or brightness.
            if (Math.abs(dx) > Math.abs(dy)) {
                mode = PROGRESS;
            } else if (downEvent.getX() < width / 2f) {
                mode = BRIGHTNESS;
                WindowManager.LayoutParams attrs = window();
                // A negative window brightness means no override is set, so the swipe starts from
                // 0.5.
                startBrightness = attrs == null || attrs.screenBrightness < 0 ? 0.5f : attrs.screenBrightness;
            } else {
                mode = VOLUME;
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }
        // Without a listener the mode is still chosen, but nothing is sought, set or reported.
        if (listener == null) return;
        if (mode == PROGRESS && width > 0 && duration > 0) {
            // Example: width 1000, duration 600, start 100 and dx 250 give 100 + 150 = 250 s,
            // clamped to 0..duration and reported as 41 percent.
            videoTime = Math.max(0, Math.min(duration, position + dx / width * duration));
            listener.onSeekGestureS((int) (videoTime * 100 / duration), (float) videoTime);
        } else if (mode == VOLUME && height > 0) {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: max 15, start 5, height 800 and dy 400 give 5 + 7.5 = 12.5, which rounds to
            // 13, about 87 percent.
            int volume = Math.round(Math.max(0, Math.min(max, startVolume + dy / height * max)));
            // Flag 0 sets the level without showing the system volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            listener.onVolumeGesture(max > 0 ? volume * 100f / max : 0);
        } else if (mode == BRIGHTNESS && height > 0) {
            // Example: start 0.5 and a 200 px rise on an 800 px view give 0.75.
            float brightness = Math.max(0.01f, Math.min(1f, startBrightness + dy / height));
            WindowManager.LayoutParams attrs = window();
            // attrs is non-null only for an Activity context, so the cast holds. Otherwise the
            // listener still gets the value.
            if (attrs != null) {
                attrs.screenBrightness = brightness;
                ((Activity) context).getWindow().setAttributes(attrs);
            }
            listener.onBrightnessGesture(brightness);
        }
    }

    private WindowManager.LayoutParams window() {
        return context instanceof Activity ? ((Activity) context).getWindow().getAttributes() : null;
    }
}
