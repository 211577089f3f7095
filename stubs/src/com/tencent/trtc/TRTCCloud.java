// Stand-in for TRTC (native, not served): one in-process session without media. Entering and leaving the room,
// role changes and local audio report back through the listener as the calls make them happen; no remote user
// ever joins, so no remote video arrives.
package com.tencent.trtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Keeps the room, role and local-audio flag that the calls set, and reports each change to the
 * listener through a post to the main thread rather than during the call.
 */
public class TRTCCloud {
    private static TRTCCloud instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    private TRTCCloudListener listener;
    private TRTCCloudDef.TRTCParams room;
    private int role;
    private boolean localAudio;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) instance = new TRTCCloud();
        return instance;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        long start = SystemClock.elapsedRealtime();
        if (params.sdkAppId <= 0 || params.roomId <= 0 || TextUtils.isEmpty(params.userId) || TextUtils.isEmpty(params.userSig)) {
            post(l -> l.onEnterRoom(-3316));
            return;
        }
        room = params;
        role = params.role;
        post(l -> l.onEnterRoom(SystemClock.elapsedRealtime() - start));
    }

    public void exitRoom() {
        if (room == null) return;
        room = null;
        localAudio = false;
        remoteViews.clear();
        post(l -> l.onExitRoom(0));
    }

    public void switchRole(int role) {
        if (room == null) {
            post(l -> l.onSwitchRole(-1, "not in a room"));
            return;
        }
        this.role = role;
        post(l -> l.onSwitchRole(0, ""));
        if (role == TRTCCloudDef.TRTCRoleAnchor && localAudio) post(TRTCCloudListener::onSendFirstLocalAudioFrame);
    }

    /** Audio is sent only by an anchor in a room; its first frame is reported once sending starts. */
    public void startLocalAudio() {
        boolean sending = room != null && role == TRTCCloudDef.TRTCRoleAnchor;
        if (sending && !localAudio) post(TRTCCloudListener::onSendFirstLocalAudioFrame);
        localAudio = true;
    }

    public void stopLocalAudio() {
        localAudio = false;
    }

    /**
     * The flag is ignored here, whereas TRTC mutes or unmutes the playback of every remote user.
     */
    public void muteAllRemoteAudio(boolean mute) {
    }

    public void muteAllRemoteVideoStreams(boolean mute) {
    }

    /**
     * Only records the view for snapshotVideo to draw, where TRTC renders the user's video into
     * it.
     */
    public void startRemoteView(String userId, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    public void startRemoteSubStreamView(String userId, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    public void stopRemoteView(String userId) {
        remoteViews.remove(userId);
    }

    public void stopRemoteSubStreamView(String userId) {
        remoteViews.remove(userId);
    }

    public void stopAllRemoteView() {
        remoteViews.clear();
    }

    public void setRemoteRenderParams(String userId, int streamType, TRTCCloudDef.TRTCRenderParams params) {
    }

    /** Draws the view the user's video goes to; null when none is shown. */
    public void snapshotVideo(String userId, int streamType, int sourceType, TRTCCloudListener.TRTCSnapshotListener snapshot) {
        TXCloudVideoView view = remoteViews.get(userId);
        Bitmap frame = null;
        if (view != null) {
            frame = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(frame));
        }
        Bitmap result = frame;
        main.post(() -> snapshot.onSnapshotComplete(result));
    }

    private void post(Consumer<TRTCCloudListener> call) {
        TRTCCloudListener l = listener;
        if (l != null) main.post(() -> call.accept(l));
    }
}
