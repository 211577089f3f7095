/*
 * Debug logging for the download flow, with plain levels, a separate tag each for boot and upgrade
 * checks, and a throttled variant. Every method first checks enabled() and returns without logging
 * while it is false.
 */
package com.selrivia.coral.profile.download

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

object DownloadLog {
    private const val TAG = "VideoCache"
    private const val BOOT_TAG = "down_boot_consistency"
    private const val UPGRADE_TAG = "down_upgrade_consistency"
    /**
     * Time of the last throttled log for each key, in a ConcurrentHashMap so callers on different
     * threads can share it.
     */
    private val lastLogAt = ConcurrentHashMap<String, Long>()

    /** 下载链路调试日志开关，默认关闭 */
    private fun enabled(): Boolean = false

    fun d(message: String) {
        if (!enabled()) return
        Log.d(TAG, message)
    }

    fun i(message: String) {
        if (!enabled()) return
        Log.i(TAG, message)
    }

    fun w(message: String) {
        if (!enabled()) return
        Log.w(TAG, message)
    }

    /**
     * The message lambda runs only when a line is written. Example with the default 1200 ms: a key
     * logged at 1000 is skipped at 2000 (gap 1000) and logged again at 2200.
     */
    fun dThrottle(key: String, intervalMs: Long = 1_200L, message: () -> String) {
        if (!enabled()) return
        val now = System.currentTimeMillis()
        val last = lastLogAt[key] ?: 0L
        if (now - last < intervalMs) return
        lastLogAt[key] = now
        Log.d(TAG, message())
    }

    fun boot(message: String) {
        if (!enabled()) return
        Log.d(BOOT_TAG, message)
    }

    fun upgrade(message: String) {
        if (!enabled()) return
        Log.d(UPGRADE_TAG, message)
    }
}
