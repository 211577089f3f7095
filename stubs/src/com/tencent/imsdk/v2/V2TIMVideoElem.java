// Stand-in for the Tencent IM SDK's video element: local video and snapshot files, duration in seconds.
package com.tencent.imsdk.v2;

import java.io.Serializable;

public class V2TIMVideoElem implements Serializable {
    final String videoPath;
    final String snapshotPath;
    final int duration;

    V2TIMVideoElem(String videoPath, String snapshotPath, int duration) {
        this.videoPath = videoPath;
        this.snapshotPath = snapshotPath;
        this.duration = duration;
    }

    public String getSnapshotPath() {
        return snapshotPath;
    }

    /** The stand-in's server serves no URL. */
    public void getSnapshotUrl(V2TIMValueCallback<String> callback) {
        V2TIMManager.post(() -> callback.onError(6017, "no snapshot URL"));
    }

    /** Nor a video URL. */
    public void getVideoUrl(V2TIMValueCallback<String> callback) {
        V2TIMManager.post(() -> callback.onError(6017, "no video URL"));
    }
}
