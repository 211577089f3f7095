// Stand-in for LiteAV's live player interface (not served): the calls the app makes.
package com.tencent.live2;

import com.tencent.rtmp.ui.TXCloudVideoView;

public interface V2TXLivePlayer {
    int setRenderView(TXCloudVideoView view);

    int setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode mode);

    int setObserver(V2TXLivePlayerObserver observer);

    int startLivePlay(String url);

    /** 1 while playing, 0 otherwise. */
    int isPlaying();

    int stopPlay();

    int snapshot();
}
