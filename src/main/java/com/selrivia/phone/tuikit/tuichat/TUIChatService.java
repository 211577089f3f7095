package com.selrivia.phone.tuikit.tuichat;

import android.content.Context;

import com.selrivia.phone.tuicore.TUIConfig;

/**
 * The chat module's access to the application.
 */
public class TUIChatService {

    public static Context getAppContext() {
        return TUIConfig.getAppContext();
    }
}
