package com.tencent.liteav.demo.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selrivia.coral.profile.download.VideoCacheActivity;
import com.selrivia.phone.tuicore.UserBean;
import com.tencent.liteav.demo.superplayer.download.DownloadHelp;
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway;

/**
 * The video module's entry from the app. The video cache belongs to a user: both download engines
 * (Tencent and HXC) open that user's records before the player or the cache page reads them.
 */
public final class TFVideoSdkUtil {

    private static final TFVideoSdkUtil INSTANCE = new TFVideoSdkUtil();

    private String downloadUserId;

    private TFVideoSdkUtil() {
    }

    public static TFVideoSdkUtil getInstance() {
        return INSTANCE;
    }

    /** Opens the download records of this user; nothing happens while the same user stays signed in. */
    public synchronized void initDownload(Context context, String userId) {
        String uid = userId == null ? "" : userId;
        if (uid.equals(downloadUserId)) return;
        downloadUserId = uid;
        DownloadHelp.init(context.getApplicationContext(), uid);
        HxcDownloadGateway.init(context, uid);
    }

    /** The profile's video cache row: finished videos by course and the downloads in progress. */
    public void startVideoCacheActivity(Activity activity) {
        initDownload(activity, UserBean.getInstance().fansId);
        activity.startActivity(new Intent(activity, VideoCacheActivity.class));
    }
}
