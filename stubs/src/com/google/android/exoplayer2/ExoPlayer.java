// Stand-in for ExoPlayer 2 (not served): a player that keeps its media and decodes nothing.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayer {
    private final List<MediaItem> items = new ArrayList<>();

    public void addMediaSource(ProgressiveMediaSource source) {
        items.add(source.mediaItem);
    }

    /** Nothing is decoded, so there is no playback to start. */
    public void setPlayWhenReady(boolean playWhenReady) {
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
