// Stand-in for app-updater's AppUpdater: downloads the APK on a background thread, reporting its progress (installing is left to the system).
package com.king.app.updater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.king.app.updater.callback.AppUpdateCallback;
import com.king.app.updater.http.OkHttpManager;

import java.io.File;

public class AppUpdater {
    private final Context context;
    private final String url;
    private final int versionCode;
    private final String filename;
    private OkHttpManager httpManager = OkHttpManager.getInstance();
    private AppUpdateCallback callback;

    private AppUpdater(Context context, Builder builder) {
        this.context = context.getApplicationContext();
        this.url = builder.url;
        this.versionCode = builder.versionCode;
        this.filename = builder.filename;
    }

    public AppUpdater setHttpManager(OkHttpManager httpManager) {
        this.httpManager = httpManager;
        return this;
    }

    /** Told of the progress on the download's thread. */
    public AppUpdater setUpdateCallback(AppUpdateCallback callback) {
        this.callback = callback;
        return this;
    }

    /** The APK goes to the app's external cache dir (its cache dir when none) under the given name. */
    private File getApkFile() {
        File dir = context.getExternalCacheDir();
        return new File(dir != null ? dir : context.getCacheDir(), filename);
    }

    /** A file already there that holds this version code is kept and not downloaded again. */
    public void start() {
        File apk = getApkFile();
        new Thread(() -> {
            try {
                PackageInfo info = apk.exists()
                        ? context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0) : null;
                if (info != null && info.versionCode == versionCode) return;
                httpManager.download(url, apk, callback);
            } catch (Exception e) {
                Log.e("AppUpdater", "download failed: " + url, e);
            }
        }, "app-updater").start();
    }

    public static class Builder {
        private String url;
        private int versionCode;
        private String filename;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setVersionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public AppUpdater build(Context context) {
            return new AppUpdater(context, this);
        }
    }
}
