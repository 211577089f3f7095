package com.selrivia.phone.tuicore;

import android.content.Context;

public class TUIConfig {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }
}
