/*
 * dip2px rounds dp to whole pixels; for example, 10 dp at density 2.75 gives 28.
 */
package com.galdalor.chatroom.utls;

import android.content.Context;

public class DisplayUtil {

    public static int dip2px(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
