/*
 * Passes info and error logs to IMLog with the tag prefixed, so "Tags" is logged as
 * "TUIContact-Tags".
 */
package com.selrivia.phone.tuikit.tuicontact.util;

import com.tencent.imsdk.common.IMLog;

/**
 * Every tag gets the "TUIContact-" prefix.
 */
public class TUIContactLog extends IMLog {

    public static void i(String tag, String msg) {
        IMLog.i("TUIContact-" + tag, msg);
    }

    public static void e(String tag, String msg) {
        IMLog.e("TUIContact-" + tag, msg);
    }
}
