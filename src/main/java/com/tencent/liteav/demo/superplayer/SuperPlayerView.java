/*
 * Wraps a single LiteAV TXVodPlayer in a black frame and pins a row of three white text entries
 * (download, captions, quality) to its top corner. The three setters only show or hide those
 * entries. The playback methods pass straight through to the player: play starts a VOD address at
 * an offset, and pause, resume, seek, setRate, stop, isPlaying and getCurrentTime all act on that
 * same player instance.
 */
package com.tencent.liteav.demo.superplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.rtmp.TXVodPlayer;

/**
 * The Tencent kernel's player view: the LiteAV VOD player behind it, and its download, caption
 * and quality entries, which the HXC route hides.
 */
public class SuperPlayerView extends FrameLayout {
    /**
     * Created once in the constructor and never replaced, so stop() ends playback and a later
     * play() reuses the same player.
     */
    private final TXVodPlayer player;
    private final TextView downloadEntry;
    private final TextView captionEntry;
    private final TextView qualityEntry;

    public SuperPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        player = new TXVodPlayer(context);
        // A LinearLayout is horizontal by default, so the three entries sit side by side in the
        // order they are added.
        LinearLayout entries = new LinearLayout(context);
        downloadEntry = entry(entries, "下载");
        captionEntry = entry(entries, "字幕");
        qualityEntry = entry(entries, "清晰度");
        // TOP | END puts the entry row in the top corner on the end side, which is the right edge
        // in left-to-right layouts.
        addView(entries, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    private static TextView entry(LinearLayout parent, String text) {
        TextView view = new TextView(parent.getContext());
        view.setText(text);
        view.setTextColor(Color.WHITE);
        // setPadding takes raw pixels, so each entry gets 16 px of padding on every side.
        view.setPadding(16, 16, 16, 16);
        parent.addView(view);
        return view;
    }

    public void setEnableDownload(boolean enable) {
        // GONE rather than INVISIBLE, so a hidden entry takes no space and the remaining entries
        // close up in the row.
        downloadEntry.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setEnableCaption(boolean enable) {
        captionEntry.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setQualityVisible(boolean visible) {
        qualityEntry.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Starts the address at startSeconds; false when the player refuses it. */
    public boolean play(String url, float startSeconds) {
        // The start offset is set before startVodPlay so that it applies to this start;
        // startVodPlay returns 0 on success, and any other code makes play() return false.
        player.setStartTime(startSeconds);
        return player.startVodPlay(url) == 0;
    }

    public void pause() {
        player.pause();
    }

    public void resume() {
        player.resume();
    }

    public void seek(float seconds) {
        player.seek(seconds);
    }

    public void setRate(float rate) {
        player.setRate(rate);
    }

    public void stop() {
        player.stopPlay(true);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public float getCurrentTime() {
        // Reported in seconds, the same unit that play's startSeconds and seek take, so it can be
        // fed back into either one.
        return player.getCurrentPlaybackTime();
    }
}
