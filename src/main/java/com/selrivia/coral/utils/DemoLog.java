/*
 * Writes error and info lines to the Android log; String.valueOf turns a null message into the
 * text "null".
 */
package com.selrivia.coral.utils;

import android.util.Log;

public class DemoLog {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
