/*
 * Forwards chat log calls to IMLog, adding the "TUIChat-" prefix to every tag.
 */
package com.selrivia.phone.tuikit.tuichat.util;

import com.tencent.imsdk.common.IMLog;

public class TUIChatLog extends IMLog {

    private static final String PRE = "TUIChat-";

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
     * The message and the throwable's message are joined with no separator, so a null message is
     * appended as the text "null".
     */
    public static void w(String tag, String msg, Throwable e) {
        IMLog.w(mixTag(tag), msg + e.getMessage());
    }

    public static void e(String tag, String msg) {
        IMLog.e(mixTag(tag), msg);
    }
}
