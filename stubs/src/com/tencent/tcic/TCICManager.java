// Stand-in for the interactive-class SDK's manager (not served). Its X5 web core needs a licence, which this
// stand-in always refuses, so the core never counts as installed.
package com.tencent.tcic;

import android.util.Log;

public class TCICManager {
    private static final TCICManager INSTANCE = new TCICManager();

    public static TCICManager getInstance() {
        return INSTANCE;
    }

    public boolean isX5InstallSuccess() {
        return false;
    }

    public void initX5Core(String licenceKey) {
        Log.w("TCICManager", "X5 core licence refused");
    }
}
