/*
 * Logs under one tag, with per-key throttling that stores each key's last log time in a concurrent
 * map.
 */
package com.tencent.liteav.demo.player.download

import android.util.Log

import java.util.concurrent.ConcurrentHashMap

object DownloadLog {

    private const val TAG = "TFVideoCache"
    private val lastLogAt = ConcurrentHashMap<String, Long>()

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun dThrottle(key: String, intervalMs: Long = 1200L, message: () -> String) {
        val now = System.currentTimeMillis()
        val last = lastLogAt[key] ?: 0L
        // A key never logged reads as 0, so its first call logs; the message lambda runs only when
        // logging.
        if (now - last >= intervalMs) {
            lastLogAt[key] = now
            Log.d(TAG, message())
        }
    }
}
