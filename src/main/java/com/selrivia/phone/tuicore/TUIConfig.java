package com.selrivia.phone.tuicore;

import android.content.Context;

import java.io.File;

public class TUIConfig {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static String getImageDownloadDir() {
        return downloadDir("image");
    }

    public static String getVideoDownloadDir() {
        return downloadDir("video");
    }

    public static String getRecordDownloadDir() {
        return downloadDir("record");
    }

    public static String getFileDownloadDir() {
        return downloadDir("file");
    }

    /** Where the chat keeps what it downloads of one kind, in the app's own files; made when missing. */
    private static String downloadDir(String kind) {
        File dir = new File(appContext.getFilesDir(), kind + "/download/");
        dir.mkdirs();
        return dir + "/";
    }

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }
}
