/*
 * Thin wrappers over android.util.Log. The one-argument forms use the tag "coral", and
 * String.valueOf turns a null message into "null" before it reaches Log.
 */
package com.galdalor.chatroom.utls;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "coral";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
