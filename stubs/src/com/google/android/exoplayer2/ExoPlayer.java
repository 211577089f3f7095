// Stand-in for ExoPlayer 2 (not served): a player that keeps its media and decodes nothing.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayer {
    private final List<MediaItem> items = new ArrayList<>();
    private boolean playWhenReady;

    public void addMediaSource(ProgressiveMediaSource source) {
        items.add(source.mediaItem);
    }

    /** Nothing is decoded; only whether it should play is kept. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public void prepare() {
    }

    public void release() {
        items.clear();
    }

    /** The first media added, or null. */
    public MediaItem getCurrentMediaItem() {
        return items.isEmpty() ? null : items.get(0);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) {
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }
}
