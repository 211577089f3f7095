package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.tencent.imsdk.v2.V2TIMDownloadCallback;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSoundElem;

/**
 * A voice message: its length in seconds, the local file once there is one, and the upload to download.
 */
public class SoundMessageBean extends TUIMessageBean {
    /** Seconds; kept in a field so that a saved bean still shows it. */
    public int duration;
    private String dataPath;
    private V2TIMSoundElem soundElem;

    @Override
    public void onProcessMessage(V2TIMMessage message) {
        soundElem = message.getSoundElem();
        duration = soundElem.getDuration();
        setExtra("[语音]");
        if (isSelf()) dataPath = soundElem.getPath();
    }

    public int getDuration() {
        return duration;
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public String getUUID() {
        return soundElem.getUUID();
    }

    public void downloadSound(String path, SoundDownloadCallback callback) {
        soundElem.downloadSound(path, callback);
    }

    /** The IM SDK's download callback under the name the callers use. */
    public interface SoundDownloadCallback extends V2TIMDownloadCallback {
    }
}
