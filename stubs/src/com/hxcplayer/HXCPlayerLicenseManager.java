// Stand-in for the HXC player SDK's licence manager (not served): it keeps no certificate and refuses every licence.
package com.hxcplayer;

import android.content.Context;

public final class HXCPlayerLicenseManager {
    public static final HXCPlayerLicenseManager INSTANCE = new HXCPlayerLicenseManager();

    public interface Callback {
        void onResult(boolean passed, Throwable error);
    }

    private HXCPlayerLicenseManager() {
    }

    public boolean isLicenseCheckPassed(Context context) {
        return false;
    }

    public void checkLicenseWithLicenseKey(Context context, String licenseKey, String url, Callback callback) {
        callback.onResult(false, new SecurityException("licence refused"));
    }
}
