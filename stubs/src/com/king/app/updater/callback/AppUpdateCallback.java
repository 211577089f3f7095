// Stand-in for app-updater's AppUpdateCallback: the download's progress, for callers that override what they need.
package com.king.app.updater.callback;

public abstract class AppUpdateCallback {

    /** Bytes done of total (-1 when the length is unknown); isChanged when the whole percent moved. */
    public void onProgress(long progress, long total, boolean isChanged) {
    }
}
