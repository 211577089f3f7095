package com.selrivia.phone.tuikit.tuicontact;

import android.content.Context;

import com.selrivia.phone.tuicore.TUIConfig;

/**
 * The contact module's access to the application.
 */
public class TUIContactService {

    public static Context getAppContext() {
        return TUIConfig.getAppContext();
    }
}
