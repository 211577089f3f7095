// Stand-in for the LiteAV SDK's licence entry (not served): it contacts no licence server and refuses every licence.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TXLiveBase {
    private static final TXLiveBase INSTANCE = new TXLiveBase();
    private static TXLiveBaseListener listener;

    public static TXLiveBase getInstance() {
        return INSTANCE;
    }

    public static void setListener(TXLiveBaseListener l) {
        listener = l;
    }

    public void setLicence(Context context, String url, String key) {
        TXLiveBaseListener l = listener;
        if (l != null) new Handler(Looper.getMainLooper()).post(() -> l.onLicenceLoaded(-1, "licence refused: " + url));
    }

    /** No licence is ever loaded, so there is no licence info. */
    public String getLicenceInfo(Context context) {
        return "";
    }
}
