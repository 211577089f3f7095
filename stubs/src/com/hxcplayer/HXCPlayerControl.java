// Stand-in for the HXC player SDK's player (not served): no video is decoded. A local file opens (its length read from
// an MP4 header or an m3u8 playlist); a network address opens only once the SDK licence has passed, which never happens
// with the licence stand-in. State and position then move as the calls say, on the main looper.
package com.hxcplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

public class HXCPlayerControl {
    public enum VideoRenderViewType { TEXTURE_VIEW }

    public enum PlayerState { IDLE, OPENING, PLAYING, PAUSED, STOPPED, ERROR }

    public interface PlayerCallback {
        void onPlayerStateChanged(PlayerState state);

        void onPlayerPositionUpdated(double position, double duration);

        void onPlayerError(int error, String message);

        void onPlayerErrorWithRecoverability(int error, String message, boolean recoverable);

        void onRenderedFirstFrame();

        void onVideoSizeChanged(int width, int height);

        void onSeekCompleted(long seekId, double requestedPositionMs, double actualPositionMs, long latencyMs, boolean success);

        void onPlayerLoadingChanged(boolean isLoading);

        void onAudioHealthChanged(AudioHealthEvent event);

        void onNetworkQoEUpdated(long downloadSpeedBps, long bufferLevelMs, int qualityLevel);
    }

    public static class AudioHealthEvent {
    }

    public static class AudioHealthMetrics {
        final AudioOutputState state;

        AudioHealthMetrics(AudioOutputState state) {
            this.state = state;
        }

        public AudioOutputState getAudioOutputState() { return state; }

        public long getSilentForMs() { return 0; }

        public int getOpenslState() { return 0; }

        public int getUnderrunRecent() { return 0; }

        public int getRecoverAttempts() { return 0; }
    }

    public static class PlaybackSnapshot extends AudioHealthMetrics {
        private final double position;
        private final double duration;

        PlaybackSnapshot(AudioOutputState state, double position, double duration) {
            super(state);
            this.position = position;
            this.duration = duration;
        }

        public double getPosition() { return position; }

        public double getDuration() { return duration; }
    }

    private static final long TICK_MS = 250;
    private final Context context;
    private final View videoView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private PlayerCallback callback;
    private PlayerState state = PlayerState.IDLE;
    private String source;
    private double position;
    private double duration;
    private double startPosition;
    private float rate = 1f;
    private boolean autoPlay = true;
    private boolean muted;
    private long seekId;
    private long lastTickAt;

    public HXCPlayerControl(Context context, VideoRenderViewType type) {
        this.context = context;
        this.videoView = new TextureView(context) {
            @Override
            public Bitmap getBitmap() {
                // Nothing is decoded, so a frame is black.
                Bitmap frame = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.BLACK);
                return frame;
            }
        };
    }

    public void setCallback(PlayerCallback callback) { this.callback = callback; }

    public View getVideoView() { return videoView; }

    public void setVolume(float volume) { }

    public void setMuted(boolean muted) { this.muted = muted; }

    public void setSecondarySyncMode(boolean secondary) { }

    public void setPlaybackRate(float rate) {
        advance();
        this.rate = rate;
    }

    public void setStartPosition(double seconds) { startPosition = seconds; }

    public void setAutoPlayer(boolean autoPlay) { this.autoPlay = autoPlay; }

    public double getDuration() { return duration; }

    public AudioHealthMetrics getAudioHealthMetrics() {
        return new PlaybackSnapshot(state == PlayerState.PLAYING && !muted ? AudioOutputState.PLAYING : AudioOutputState.IDLE, position, duration);
    }

    public boolean playURL(String url) {
        handler.removeCallbacks(tick);
        setState(PlayerState.OPENING);
        String path = url == null ? "" : url.startsWith("file://") ? url.substring(7) : url;
        File file = new File(path);
        if (!file.isFile()) {
            boolean network = path.startsWith("http://") || path.startsWith("https://");
            fail(network && !HXCPlayerLicenseManager.INSTANCE.isLicenseCheckPassed(context) ? -1001 : -1002,
                    network ? "license check not passed" : "No such file: " + path);
            return false;
        }
        source = path;
        duration = readDuration(file);
        position = Math.max(0, duration > 0 ? Math.min(startPosition, duration) : startPosition);
        startPosition = 0;
        if (callback != null) callback.onRenderedFirstFrame();
        if (autoPlay) play();
        else setState(PlayerState.PAUSED);
        return true;
    }

    public void play() {
        if (source == null || state == PlayerState.PLAYING) return;
        if (state == PlayerState.STOPPED && duration > 0 && position >= duration) position = 0;
        lastTickAt = SystemClock.uptimeMillis();
        setState(PlayerState.PLAYING);
        handler.postDelayed(tick, TICK_MS);
    }

    public void pause() {
        if (state != PlayerState.PLAYING) return;
        advance();
        handler.removeCallbacks(tick);
        setState(PlayerState.PAUSED);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        position = 0;
        setState(PlayerState.STOPPED);
    }

    public void release() {
        handler.removeCallbacks(tick);
        callback = null;
        source = null;
        state = PlayerState.IDLE;
    }

    public void seekToPosition(double seconds) {
        advance();
        double requested = seconds;
        position = Math.max(0, duration > 0 ? Math.min(seconds, duration) : seconds);
        if (callback != null) {
            callback.onSeekCompleted(++seekId, requested * 1000, position * 1000, 0, source != null);
            callback.onPlayerPositionUpdated(position, duration);
        }
    }

    private void tick() {
        if (state != PlayerState.PLAYING) return;
        advance();
        if (callback != null) callback.onPlayerPositionUpdated(position, duration);
        if (duration > 0 && position >= duration) setState(PlayerState.STOPPED);
        else handler.postDelayed(tick, TICK_MS);
    }

    private void advance() {
        long now = SystemClock.uptimeMillis();
        if (state == PlayerState.PLAYING) {
            position += (now - lastTickAt) / 1000.0 * rate;
            if (duration > 0) position = Math.min(position, duration);
        }
        lastTickAt = now;
    }

    private void setState(PlayerState next) {
        state = next;
        if (callback != null) callback.onPlayerStateChanged(next);
    }

    private void fail(int code, String message) {
        setState(PlayerState.ERROR);
        if (callback != null) callback.onPlayerError(code, message);
    }

    /** Seconds from an MP4's mvhd box or the sum of an m3u8's #EXTINF entries; 0 when unknown. */
    private static double readDuration(File file) {
        try {
            if (file.getName().endsWith(".m3u8")) {
                double sum = 0;
                for (String line : Files.readAllLines(file.toPath())) {
                    if (line.startsWith("#EXTINF:")) sum += Double.parseDouble(line.substring(8).split(",")[0].trim());
                }
                return sum;
            }
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                long left = file.length();
                while (left >= 8) {
                    long size = in.readInt() & 0xFFFFFFFFL;
                    String type = new String(new byte[]{in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "US-ASCII");
                    if ("moov".equals(type)) {
                        left = size - 8;
                        continue;
                    }
                    if ("mvhd".equals(type)) {
                        int version = in.readByte();
                        in.skipBytes(3 + (version == 1 ? 16 : 8));
                        long scale = in.readInt() & 0xFFFFFFFFL;
                        long length = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                        return scale > 0 ? (double) length / scale : 0;
                    }
                    if (size < 8) return 0;
                    in.skipBytes((int) (size - 8));
                    left -= size;
                }
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
        return 0;
    }

    /** The folder the player SDK writes its own logs to; null, as the stand-in keeps none. */
    public static String getLogDirectory() {
        return null;
    }
}
