// Stand-in for the Tencent IM SDK's sound element.
package com.tencent.imsdk.v2;

public class V2TIMSoundElem {
    String path;
    String uuid;
    int duration;

    public String getPath() {
        return path;
    }

    public String getUUID() {
        return uuid;
    }

    public int getDuration() {
        return duration;
    }

    public void downloadSound(String path, V2TIMDownloadCallback callback) {
        V2TIMManager.download(uuid, path, callback);
    }
}
