// Stand-in for the interactive-class SDK's helpers (not served).
package com.tencent.tcic.util;

import android.content.Context;

public class Utils {

    /** A screen at least 600dp wide on its shorter side. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
