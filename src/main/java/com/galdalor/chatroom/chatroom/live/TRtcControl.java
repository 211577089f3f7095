/*
 * Callbacks through which the TRTC engine wrapper reports snapshots, first media frames, room
 * entry results, room exit and error codes to its owner.
 */
package com.galdalor.chatroom.chatroom.live;

import android.graphics.Bitmap;

public interface TRtcControl {
    void onSnapshotComplete(Bitmap btm);

    void onFirstFrameReceived(String uid, String extra1, String extra2, int streamType);

    void onFirstPacketSent(String uid, String extra1, String extra2, int streamType);

    void onJoinChannelResult(long elapsed);

    void onLeaveChannelResult(int status);

    void onError(int status);
}
