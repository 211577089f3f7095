/*
 * Wraps the Tencent TRTC SDK for a chat room in which the local user joins as a listener and can
 * step up to speak. joinChannel must run first: it obtains the shared TRTCCloud, registers the
 * listener and enters the room as audience. The audio, snapshot, role and leave methods do nothing
 * while that instance is null, and leaveChannel sets it back to null. The listener shows remote
 * camera and sub streams in one TXCloudVideoView and remembers the sub-stream sender for
 * snapshots. It forwards first frames, failed entry, exit, errors and connection loss to an
 * optional TRtcControl.
 */
package com.galdalor.chatroom.chatroom.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.galdalor.common.User;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TRtcTzSdkEngineImpl {
    public static final String TAG = "TRtcTzSdkEngineImpl";
    /**
     * Null until joinChannel fetches the shared SDK instance, and set back to null by
     * leaveChannel; the null checks in the other methods make them no-ops outside that window.
     */
    private TRTCCloud mTRTCCloud;
    private TRTCCloudDef.TRTCParams mTRTCParams;
    /**
     * Single render target for every remote stream this class starts, camera or sub stream;
     * joinChannel makes it visible before entering the room.
     */
    private TXCloudVideoView avRootViewForRtc;
    /**
     * Optional owner callback, set through settRtcControl; every forwarding site checks it for
     * null, so events that arrive before it is set are dropped.
     */
    private TRtcControl tRtcControl;
    private Context mContext;

    /**
     * Only stores references; the SDK is not touched until joinChannel.
     */
    public TRtcTzSdkEngineImpl(Context context, TXCloudVideoView v) {
        this.mContext = context;
        this.avRootViewForRtc = v;
    }

    public void joinChannel(Context context, String roomId, User user) {
        // The shared instance is fetched and the listener registered only when none is held, so a
        // repeated join reuses the instance, while a join after leaveChannel fetches and registers
        // again.
        if (mTRTCCloud == null) {
            mTRTCCloud = TRTCCloud.sharedInstance(context);
            mTRTCCloud.setListener(mTRTCCloudListener);
        }
        // Both ids must be decimal integers: roomId "1234" becomes room 1234. A non-numeric value
        // or a null user throws here, the catch below only prints it, and enterRoom is never
        // called, so no callback reports that failure.
        try {
            int roomReal = Integer.parseInt(roomId);
            int appId = Integer.parseInt(user.appId);
            String userSig = user.userSig;
            /**
             * 开启纯音频优化方案
             */
            JSONObject jsonObject = new JSONObject();
            JSONObject paramsObj = new JSONObject();
            try {
                paramsObj.put("pure_audio_push_mod", 1);
                jsonObject.put("Str_uc_params", paramsObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Positional arguments are app id, user id, signature, numeric room id, an empty
            // string, and the pure-audio option written out as a JSON string.
            mTRTCParams = new TRTCCloudDef.TRTCParams(
                    appId,
                    user.user_id,
                    userSig,
                    roomReal, "",
                    "{\"Str_uc_params\":{\"pure_audio_push_mod\": 1}}");
            // Entering as audience means nothing is published until voiceChat switches the role to
            // anchor.
            mTRTCParams.role = TRTCCloudDef.TRTCRoleAudience;
            avRootViewForRtc.setVisibility(View.VISIBLE);
            // Success is not reported to tRtcControl from this call; only a negative elapsed in
            // onEnterRoom is forwarded.
            mTRTCCloud.enterRoom(mTRTCParams, TRTCCloudDef.TRTC_APP_SCENE_LIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Mutes or unmutes playback of every remote user's audio; onFirstVideoFrame calls it with
     * false, which undoes an earlier mute once a first video frame arrives.
     */
    public void setMuteAudio(boolean muteAudio) {
        if (mTRTCCloud != null) {
            mTRTCCloud.muteAllRemoteAudio(muteAudio);
        }
    }

    public void snapshotVideo() {
        // Needs a sub-stream sender recorded by onUserSubStreamAvailable; before that, or outside
        // a joined room, the call returns silently.
        if (mTRTCCloud == null || TextUtils.isEmpty(mTeacherId))
            return;
        // Captures that user's sub stream asynchronously; the result arrives in the listener below
        // and is not returned from this method.
        mTRTCCloud.snapshotVideo(mTeacherId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, 2, new TRTCCloudListener.TRTCSnapshotListener() {
            @Override
            public void onSnapshotComplete(Bitmap bitmap) {
                // A null bitmap or a null tRtcControl drops the result without any notice to the
                // caller.
                if (bitmap != null) {
                    if (tRtcControl != null)
                        tRtcControl.onSnapshotComplete(bitmap);
                }
            }
        });
    }

    /**
     * Starts or stops rendering one user's stream: isSub chooses the sub stream over the main
     * camera stream, and play chooses start over stop.
     */
    private void setPlayView(boolean isSub, String userId, boolean play) {
        if (mTRTCCloud == null) return;
        // Runs for both start and stop, so any availability change lifts a global remote-video
        // mute.
        mTRTCCloud.muteAllRemoteVideoStreams(false);

        if (play) {
            if (isSub) {
                // Sub and main streams are both bound to the same avRootViewForRtc.
                mTRTCCloud.startRemoteSubStreamView(userId, avRootViewForRtc);
            } else {
                mTRTCCloud.startRemoteView(userId, avRootViewForRtc);
            }
            // Render parameters are set only when starting, after the view is bound.
            setRemoteRenderParams(userId);
        } else {
            if (isSub) {
                mTRTCCloud.stopRemoteSubStreamView(userId);
            } else {
                mTRTCCloud.stopRemoteView(userId);
            }
        }
    }

    /**
     * Id of the last user whose sub-stream availability changed; it is kept even after that stream
     * becomes unavailable, so snapshotVideo may still target it.
     */
    private String mTeacherId = "";
    /**
     * Created together with this object and registered in joinChannel; its callbacks read and
     * write this instance's fields.
     */
    TRTCCloudListener mTRTCCloudListener = new TRTCCloudListener() {

        @Override
        public void onFirstVideoFrame(final String userId, int streamType, int width, int height) {
            // Unmutes remote audio before forwarding, so the first video frame from any user turns
            // audio playback back on; the two extra arguments are always empty strings.
            setMuteAudio(false);
            if (tRtcControl != null) {
                tRtcControl.onFirstFrameReceived(userId, "", "", streamType);
            }
        }

        @Override
        public void onUserSubStreamAvailable(final String userId, boolean available) {
            Log.d(TAG, "#### onUserSubStreamAvailable  =" + userId);
            // Empty ids are ignored, so once mTeacherId is set it never becomes empty again.
            if (TextUtils.isEmpty(userId))
                return;
            mTeacherId = userId;
            // available true starts the sub-stream view in avRootViewForRtc; false stops it.
            setPlayView(true, userId, available);
        }

        @Override
        public void onUserVideoAvailable(final String userId, boolean available) {
            Log.d(TAG, "#### onUserVideoAvailable  =" + userId);
            if (TextUtils.isEmpty(userId))
                return;
            // Same as above for the main camera stream, without touching mTeacherId.
            setPlayView(false, userId, available);
        }

        // Only logs; status changes are not forwarded to tRtcControl.
        @Override
        public void onRemoteVideoStatusUpdated(String userId, int streamType, int status, int reason, Bundle extraInfo) {
            Log.d(TAG, "onRemoteVideoStatusUpdated: userId = ");
        }

        @Override
        public void onSendFirstLocalAudioFrame() {
            Log.d(TAG, "onSendFirstLocalAudioFrame: userId = ");
            // No user or stream is given by this event, so empty strings and 0 are forwarded.
            if (tRtcControl != null) {
                tRtcControl.onFirstPacketSent("", "", "", 0);
            }
        }

        @Override
        public void onEnterRoom(long elapsed) {
            Log.d(TAG, "#### onEnterRoom  =" + elapsed);
            if (tRtcControl != null) {
                if (elapsed < 0) {
                    //失败 值小于0 就代表启动失败了，成功时不回调
                    tRtcControl.onJoinChannelResult(elapsed);
                }
            }
        }

        @Override
        public void onExitRoom(int reason) {
            Log.d(TAG, "#### onExitRoom  =" + reason);
            // Calls the base implementation first, then forwards the exit reason unchanged.
            super.onExitRoom(reason);
            if (tRtcControl != null) {
                tRtcControl.onLeaveChannelResult(reason);
            }
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.d(TAG, "#### onError errCode =" + errCode + "  errMsg =" + errMsg);
            if (tRtcControl != null) {
                // Only the numeric code is forwarded; errMsg and extraInfo stay in the log.
                tRtcControl.onError(errCode);
            }
        }

        // Only logs, so the result of the role switches made by voiceChat and hangUp never reaches
        // the owner.
        @Override
        public void onSwitchRole(int errCode, String errMsg) {
            Log.d(TAG, "#### onError errCode =" + errCode + "  errMsg =" + errMsg);
        }

        @Override
        public void onConnectionLost() {
            // A lost connection goes through the same onError path with the fixed code -10000, so
            // the owner can tell it apart from SDK errors only by the code.
            super.onConnectionLost();
            if (tRtcControl != null) {
                tRtcControl.onError(-10000);
            }
        }

        // From here to the end of the listener, every override only writes a debug log line and
        // passes nothing to tRtcControl, so warnings, reconnects, network quality and similar
        // events never reach the caller.
        @Override
        public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
            Log.d(TAG, "onWarning: userId = ");
        }

        @Override
        public void onSwitchRoom(int errCode, String errMsg) {
            Log.d(TAG, "onSwitchRoom: userId = ");
        }

        @Override
        public void onConnectOtherRoom(String userId, int errCode, String errMsg) {
            Log.d(TAG, "onConnectOtherRoom: userId = ");
        }

        @Override
        public void onDisConnectOtherRoom(int errCode, String errMsg) {
            Log.d(TAG, "onDisConnectOtherRoom: userId = ");
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "onRemoteUserEnterRoom: userId = ");
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Log.d(TAG, "onRemoteUserLeaveRoom: userId = ");
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserAudioAvailable: userId = ");
        }

        @Override
        public void onFirstAudioFrame(String userId) {
            Log.d(TAG, "onFirstAudioFrame: userId = ");
        }

        @Override
        public void onSendFirstLocalVideoFrame(int streamType) {
            Log.d(TAG, "onSendFirstLocalVideoFrame: userId = ");
        }

        @Override
        public void onRemoteAudioStatusUpdated(String userId, int status, int reason, Bundle extraInfo) {
            Log.d(TAG, "onRemoteAudioStatusUpdated: userId = ");
        }

        @Override
        public void onUserVideoSizeChanged(String userId, int streamType, int newWidth, int newHeight) {
            Log.d(TAG, "onUserVideoSizeChanged: userId = ");
        }

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
            Log.d(TAG, "onNetworkQuality: userId = ");
        }

        @Override
        public void onStatistics(TRTCStatistics statistics) {
            Log.d(TAG, "onStatistics: userId = ");
        }

        @Override
        public void onSpeedTestResult(TRTCCloudDef.TRTCSpeedTestResult result) {
            Log.d(TAG, "onSpeedTestResult: userId = ");
        }

        @Override
        public void onTryToReconnect() {
            Log.d(TAG, "onTryToReconnect: userId = ");
        }

        @Override
        public void onConnectionRecovery() {
            Log.d(TAG, "onConnectionRecovery: userId = ");
        }

        @Override
        public void onCameraDidReady() {
            Log.d(TAG, "onCameraDidReady: userId = ");
        }

        @Override
        public void onMicDidReady() {
            Log.d(TAG, "onMicDidReady: userId = ");
        }

        @Override
        public void onAudioRouteChanged(int newRoute, int oldRoute) {
            Log.d(TAG, "onAudioRouteChanged: userId = ");
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            Log.d(TAG, "onUserVoiceVolume: userId = ");
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            Log.d(TAG, "onRecvCustomCmdMsg: userId = ");
        }

        @Override
        public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
            Log.d(TAG, "onMissCustomCmdMsg: userId = ");
        }

        @Override
        public void onRecvSEIMsg(String userId, byte[] data) {
            Log.d(TAG, "onRecvSEIMsg: userId = ");
        }

        @Override
        public void onStartPublishing(int err, String errMsg) {
            Log.d(TAG, "onStartPublishing: userId = ");
        }

        @Override
        public void onStopPublishing(int err, String errMsg) {
            Log.d(TAG, "onStopPublishing: userId = ");
        }

        @Override
        public void onStartPublishCDNStream(int err, String errMsg) {
            Log.d(TAG, "onStartPublishCDNStream: userId = ");
        }

        @Override
        public void onStopPublishCDNStream(int err, String errMsg) {
            Log.d(TAG, "onStopPublishCDNStream: userId = ");
        }

        @Override
        public void onSetMixTranscodingConfig(int err, String errMsg) {
            Log.d(TAG, "onSetMixTranscodingConfig: userId = ");
        }

        @Override
        public void onStartPublishMediaStream(String taskId, int code, String message, Bundle extraInfo) {
            Log.d(TAG, "onStartPublishMediaStream: userId = ");
        }

        @Override
        public void onUpdatePublishMediaStream(String taskId, int code, String message, Bundle extraInfo) {
            Log.d(TAG, "onUpdatePublishMediaStream: userId = ");
        }

        @Override
        public void onStopPublishMediaStream(String taskId, int code, String message, Bundle extraInfo) {
            Log.d(TAG, "onStopPublishMediaStream: userId = ");
        }

        @Override
        public void onCdnStreamStateChanged(String cdnUrl, int status, int code, String msg, Bundle extraInfo) {
            Log.d(TAG, "onCdnStreamStateChanged: userId = ");
        }

        @Override
        public void onScreenCaptureStarted() {
            Log.d(TAG, "onScreenCaptureStarted: userId = ");
        }

        @Override
        public void onScreenCapturePaused() {
            Log.d(TAG, "onScreenCapturePaused: userId = ");
        }

        @Override
        public void onScreenCaptureResumed() {
            Log.d(TAG, "onScreenCaptureResumed: userId = ");
        }

        @Override
        public void onScreenCaptureStopped(int reason) {
            Log.d(TAG, "onScreenCaptureStopped: userId = ");
        }

        @Override
        public void onLocalRecordBegin(int errCode, String storagePath) {
            Log.d(TAG, "onLocalRecordBegin: userId = ");
        }

        @Override
        public void onLocalRecording(long duration, String storagePath) {
            Log.d(TAG, "onLocalRecording: userId = ");
        }

        @Override
        public void onLocalRecordComplete(int errCode, String storagePath) {
            Log.d(TAG, "onLocalRecordComplete: userId = ");
        }
    };

    /**
     * Applies fit mode to all three stream types of the user, not just the one being started, so
     * whichever stream later plays in the shared view is scaled the same way. It has no null check
     * of its own and relies on setPlayView's check.
     */
    private void setRemoteRenderParams(String userId) {
        TRTCCloudDef.TRTCRenderParams params = new TRTCCloudDef.TRTCRenderParams();
        params.fillMode = TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT;
        mTRTCCloud.setRemoteRenderParams(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, params);
        mTRTCCloud.setRemoteRenderParams(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, params);
        mTRTCCloud.setRemoteRenderParams(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL, params);
    }

    /**
     * Stops all remote views and local audio before exiting the room, then drops the reference so
     * later calls are no-ops until the next joinChannel. Exceptions are printed and swallowed, and
     * if one is thrown before the last step, the reference is kept.
     */
    public void leaveChannel() {
        try {
            if (mTRTCCloud != null) {
                mTRTCCloud.stopAllRemoteView();
                mTRTCCloud.stopLocalAudio();
                mTRTCCloud.exitRoom();
                mTRTCCloud = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches from audience to anchor and starts publishing the microphone; it only has an effect
     * after joinChannel, and hangUp reverses both steps.
     */
    public void voiceChat() {
        if (mTRTCCloud != null) {
            mTRTCCloud.switchRole(TRTCCloudDef.TRTCRoleAnchor);
            mTRTCCloud.startLocalAudio();
        }
    }

    /**
     * Returns to audience and stops the microphone but stays in the room.
     */
    public void hangUp() {
        if (mTRTCCloud != null) {
            mTRTCCloud.switchRole(TRTCCloudDef.TRTCRoleAudience);
            mTRTCCloud.stopLocalAudio();
        }
    }

    /**
     * May be called before or after joinChannel; passing null stops all forwarding.
     */
    public void settRtcControl(TRtcControl tRtcControl) {
        this.tRtcControl = tRtcControl;
    }
}
