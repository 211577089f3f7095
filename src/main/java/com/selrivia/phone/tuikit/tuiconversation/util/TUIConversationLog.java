/*
 * Wraps the IM SDK's IMLog so that every tag from this module gets the "TUIKit-" prefix; for
 * example, tag "Conv" is logged as "TUIKit-Conv".
 */
package com.selrivia.phone.tuikit.tuiconversation.util;

import com.tencent.imsdk.common.IMLog;

public class TUIConversationLog extends IMLog {
    private static final String PRE = "TUIKit-";

    private static String mixTag(String tag) {
        return PRE + tag;
    }

    public static void v(String tag, String msg) {
        IMLog.v(mixTag(tag), msg);
    }

    public static void d(String tag, String msg) {
        IMLog.d(mixTag(tag), msg);
    }

    public static void i(String tag, String msg) {
        IMLog.i(mixTag(tag), msg);
    }

    public static void w(String tag, String msg) {
        IMLog.w(mixTag(tag), msg);
    }

    /**
     * Appends the throwable's message directly to msg with no separator, and logs no stack trace.
     */
    public static void w(String tag, String msg, Throwable tr) {
        IMLog.w(mixTag(tag), msg + tr.getMessage());
    }

    public static void e(String tag, String msg) {
        IMLog.e(mixTag(tag), msg);
    }
}
