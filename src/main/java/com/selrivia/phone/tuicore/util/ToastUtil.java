/*
 * Shows short or long toasts with the application context by posting each one to the main thread's
 * queue, so callers on any thread can use it.
 */
package com.selrivia.phone.tuicore.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.selrivia.phone.tuicore.TUIConfig;

/**
 * Toasts from any thread.
 */
public class ToastUtil {

    /**
     * Bound to the main looper, where a Toast has to be created and shown.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void toastShortMessage(String message) {
        toast(message, Toast.LENGTH_SHORT);
    }

    public static void toastLongMessage(String message) {
        toast(message, Toast.LENGTH_LONG);
    }

    private static void toast(String message, int duration) {
        handler.post(() -> Toast.makeText(TUIConfig.getAppContext(), message, duration).show());
    }
}
