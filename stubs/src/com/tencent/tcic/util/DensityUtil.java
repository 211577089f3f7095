// Stand-in for the classroom SDK's DensityUtil (not served by Maven Central): the member this app calls.
package com.tencent.tcic.util;

import android.content.Context;

public class DensityUtil {

    /** Pixels for dp on the context's screen, rounded. */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
