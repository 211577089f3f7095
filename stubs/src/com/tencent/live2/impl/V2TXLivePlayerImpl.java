// Stand-in for LiteAV's live player (native, not served): no video is decoded; it keeps the play state the
// calls give it, refuses a URL it could not pull, and snapshots draw the render view.
package com.tencent.live2.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePlayer;
import com.tencent.live2.V2TXLivePlayerObserver;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class V2TXLivePlayerImpl implements V2TXLivePlayer {
    private static final int OK = 0, INVALID_PARAMETER = -2, REFUSED = -3;
    private final Handler main = new Handler(Looper.getMainLooper());
    private TXCloudVideoView view;
    private V2TXLivePlayerObserver observer;
    private String url;

    public V2TXLivePlayerImpl(Context context) {
    }

    @Override
    public int setRenderView(TXCloudVideoView view) {
        this.view = view;
        return OK;
    }

    @Override
    public int setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode mode) {
        // The mode is ignored here, since nothing is rendered, unlike the real player, which
        // scales its picture by it.
        return OK;
    }

    @Override
    public int setObserver(V2TXLivePlayerObserver observer) {
        this.observer = observer;
        return OK;
    }

    @Override
    public int startLivePlay(String url) {
        if (url == null || !url.matches("(https?|webrtc|rtmp|trtc)://.+")) {
            if (observer != null) main.post(() -> observer.onError(this, INVALID_PARAMETER, "invalid url: " + url, new Bundle()));
            return INVALID_PARAMETER;
        }
        this.url = url;
        return OK;
    }

    @Override
    public int isPlaying() {
        return url != null ? 1 : 0;
    }

    @Override
    public int stopPlay() {
        url = null;
        return OK;
    }

    @Override
    public int snapshot() {
        if (url == null || view == null) return REFUSED;
        // The snapshot is the render view's own drawing, not a decoded video frame as the real
        // player delivers.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        if (observer != null) main.post(() -> observer.onSnapshotComplete(this, frame));
        return OK;
    }
}
