// Stand-in for the Tencent IM SDK's offline push settings of a send; there is no push service here.
package com.tencent.imsdk.v2;

public class V2TIMOfflinePushInfo {
    byte[] ext;
    String oppoChannelID;
    String sound;

    public void setExt(byte[] ext) {
        this.ext = ext;
    }

    public void setAndroidOPPOChannelID(String channelID) {
        oppoChannelID = channelID;
    }

    public void setAndroidSound(String sound) {
        this.sound = sound;
    }
}
