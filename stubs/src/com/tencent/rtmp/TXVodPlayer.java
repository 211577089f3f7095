// Stand-in for the LiteAV VOD player (not served): no video is decoded. A local file plays and its position moves
// with time and rate; a network address needs the SDK licence, which the licence stand-in never grants, so it is refused.
package com.tencent.rtmp;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;

public class TXVodPlayer {
    private final Context context;
    private float startTime;
    private float position;
    private float rate = 1f;
    private long playingSince = -1;
    private boolean opened;

    public TXVodPlayer(Context context) {
        this.context = context;
    }

    public void setStartTime(float seconds) {
        startTime = seconds;
    }

    /** 0 when playback starts, -1 when the source is refused. */
    public int startVodPlay(String url) {
        stopPlay(true);
        String path = url == null ? "" : url.startsWith("file://") ? url.substring(7) : url;
        if (!new File(path).isFile() && TXLiveBase.getInstance().getLicenceInfo(context).isEmpty()) return -1;
        opened = true;
        position = Math.max(0, startTime);
        startTime = 0;
        playingSince = SystemClock.uptimeMillis();
        return 0;
    }

    public void pause() {
        position = getCurrentPlaybackTime();
        playingSince = -1;
    }

    public void resume() {
        if (opened && playingSince < 0) playingSince = SystemClock.uptimeMillis();
    }

    public void seek(float seconds) {
        position = Math.max(0, seconds);
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis();
    }

    public void setRate(float rate) {
        position = getCurrentPlaybackTime();
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis();
        this.rate = rate;
    }

    public int stopPlay(boolean clearLastFrame) {
        opened = false;
        playingSince = -1;
        position = 0;
        return 0;
    }

    public boolean isPlaying() {
        return playingSince >= 0;
    }

    public float getCurrentPlaybackTime() {
        return playingSince < 0 ? position : position + (SystemClock.uptimeMillis() - playingSince) / 1000f * rate;
    }
}
