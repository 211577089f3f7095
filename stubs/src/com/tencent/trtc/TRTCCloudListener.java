// Stand-in for TRTC's listener (not served): the callbacks the app overrides, each doing nothing by default.
package com.tencent.trtc;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;

public abstract class TRTCCloudListener {
    public interface TRTCSnapshotListener {
        void onSnapshotComplete(Bitmap bmp);
    }

    public void onFirstVideoFrame(String userId, int streamType, int width, int height) {}
    public void onUserSubStreamAvailable(String userId, boolean available) {}
    public void onUserVideoAvailable(String userId, boolean available) {}
    public void onRemoteVideoStatusUpdated(String userId, int streamType, int status, int reason, Bundle extraInfo) {}
    public void onSendFirstLocalAudioFrame() {}
    /**
     * Receives the milliseconds spent entering on success, or a negative code when the params are
     * incomplete, which matches TRTC's sign rule.
     */
    public void onEnterRoom(long result) {}
    public void onExitRoom(int reason) {}
    public void onError(int errCode, String errMsg, Bundle extraInfo) {}
    public void onSwitchRole(int errCode, String errMsg) {}
    public void onConnectionLost() {}
    public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {}
    public void onSwitchRoom(int errCode, String errMsg) {}
    public void onConnectOtherRoom(String userId, int errCode, String errMsg) {}
    public void onDisConnectOtherRoom(int errCode, String errMsg) {}
    public void onRemoteUserEnterRoom(String userId) {}
    public void onRemoteUserLeaveRoom(String userId, int reason) {}
    public void onUserAudioAvailable(String userId, boolean available) {}
    public void onFirstAudioFrame(String userId) {}
    public void onSendFirstLocalVideoFrame(int streamType) {}
    public void onRemoteAudioStatusUpdated(String userId, int status, int reason, Bundle extraInfo) {}
    public void onUserVideoSizeChanged(String userId, int streamType, int newWidth, int newHeight) {}
    public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {}
    public void onStatistics(TRTCStatistics statistics) {}
    public void onSpeedTestResult(TRTCCloudDef.TRTCSpeedTestResult result) {}
    public void onTryToReconnect() {}
    public void onConnectionRecovery() {}
    public void onCameraDidReady() {}
    public void onMicDidReady() {}
    public void onAudioRouteChanged(int newRoute, int oldRoute) {}
    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {}
    public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {}
    public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {}
    public void onRecvSEIMsg(String userId, byte[] data) {}
    public void onStartPublishing(int err, String errMsg) {}
    public void onStopPublishing(int err, String errMsg) {}
    public void onStartPublishCDNStream(int err, String errMsg) {}
    public void onStopPublishCDNStream(int err, String errMsg) {}
    public void onSetMixTranscodingConfig(int err, String errMsg) {}
    public void onStartPublishMediaStream(String taskId, int code, String message, Bundle extraInfo) {}
    public void onUpdatePublishMediaStream(String taskId, int code, String message, Bundle extraInfo) {}
    public void onStopPublishMediaStream(String taskId, int code, String message, Bundle extraInfo) {}
    public void onCdnStreamStateChanged(String cdnUrl, int status, int code, String msg, Bundle extraInfo) {}
    public void onScreenCaptureStarted() {}
    public void onScreenCapturePaused() {}
    public void onScreenCaptureResumed() {}
    public void onScreenCaptureStopped(int reason) {}
    public void onLocalRecordBegin(int errCode, String storagePath) {}
    public void onLocalRecording(long duration, String storagePath) {}
    public void onLocalRecordComplete(int errCode, String storagePath) {}
}
