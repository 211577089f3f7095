package com.selrivia.phone.tuicore;

import android.content.Context;

import java.io.File;

public class TUIConfig {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Where downloaded pictures go; ends with a separator. */
    public static String getImageDownloadDir() {
        return dir("image");
    }

    /** Where downloaded voice messages go; ends with a separator. */
    public static String getRecordDownloadDir() {
        return dir("record");
    }

    private static String dir(String name) {
        File dir = new File(appContext.getFilesDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
