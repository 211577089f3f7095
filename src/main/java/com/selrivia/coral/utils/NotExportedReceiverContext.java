/*
 * A context wrapper whose registerReceiver calls add RECEIVER_NOT_EXPORTED on Android 13 and
 * later, so receivers registered through it do not accept broadcasts from other apps. It wraps the
 * application context when one exists.
 */
package com.selrivia.coral.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

public class NotExportedReceiverContext extends ContextWrapper {

    public NotExportedReceiverContext(Context base) {
        super(base.getApplicationContext() != null ? base.getApplicationContext() : base);
    }

    /**
     * Older versions use the overload without flags, which takes no export setting.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Android 13 及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 使用 Context.RECEIVER_NOT_EXPORTED 替代旧版参数
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter);
        }
    }

    /**
     * Overloads that already take a flags argument are not overridden and pass straight to the
     * base context.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        // Android 13 及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 使用 Context.RECEIVER_NOT_EXPORTED 替代旧版参数
            return super.registerReceiver(receiver, filter, broadcastPermission, scheduler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
        }
    }

    /**
     * Returning this, rather than the base application context, keeps code that calls
     * getApplicationContext().registerReceiver on this wrapper going through the overrides above.
     */
    @Override
    public Context getApplicationContext() {
        return this;
    }
}
