/*
 * Keeps one shared MediaPlayer, and starting a file first stops the current one. Each start's
 * callback hears at most once, through the single finish path, whether that file played to its
 * end.
 */
package com.selrivia.phone.tuikit.tuichat.component;

import android.media.MediaPlayer;

/**
 * Plays one voice file at a time.
 */
public class AudioPlayer {
    private static final AudioPlayer INSTANCE = new AudioPlayer();
    private MediaPlayer player;
    private String path;
    private Callback callback;

    public static AudioPlayer getInstance() {
        return INSTANCE;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** The file played last. */
    public String getPath() {
        return path;
    }

    public void startPlay(String path, Callback callback) {
        // The previous file's callback is told false before the new one is stored.
        stopPlay();
        this.path = path;
        this.callback = callback;
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setOnCompletionListener(mp -> finish(true));
            player.prepare();
            player.start();
        } catch (Exception e) {
            // A failure in setup or start releases the player and reports false to the new
            // callback.
            finish(false);
        }
    }

    /** Stops playing; the callback hears that the file did not play to its end. */
    public void stopPlay() {
        finish(false);
    }

    private void finish(boolean success) {
        if (player != null) {
            player.release();
            player = null;
        }
        if (callback != null) {
            // The field is cleared before the call, so a callback that starts another file keeps
            // its new callback.
            Callback done = callback;
            callback = null;
            done.onCompletion(success);
        }
    }

    public interface Callback {
        void onCompletion(Boolean success);
    }
}
