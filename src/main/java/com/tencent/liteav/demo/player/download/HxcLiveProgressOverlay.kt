/*
 * Merges download progress for UI rows from two sources: a snapshot read by reflection from the
 * SDK download manager singleton, and recent callback snapshots kept per download key.
 * rememberCallback records callback state, and apply or applyAll then mutate each HxcDownloadInfo
 * in place. Positive SDK progress wins, fresh callbacks fill in progress that is still zero, and
 * byte counts are only ever raised. If reflection fails, the SDK snapshot is empty and only the
 * callback cache can contribute.
 */
package com.tencent.liteav.demo.player.download

import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadInfo
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

/**
 * 以 HXCDownloadManager 单例（经反射读取）为主数据源，SDK 有进度时覆盖页面上的陈旧值；
 * 最近的下载回调作兜底。
 */
object HxcLiveProgressOverlay {
    private const val SDK_MANAGER = "com.hxcplayer.download.HXCDownloadManager"
    /**
     * apply ignores callback snapshots older than this many milliseconds, but nothing here removes
     * them, and rememberCallback still reads them as the previous frame.
     */
    private const val CALLBACK_TTL_MS = 12_000L

    /**
     * Per-key state produced by both sources; ts is only checked for callback staleness.
     */
    private data class LiveSnap(
        val progress: Float,
        val status: Int,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val running: Boolean,
        val ts: Long,
    )

    /**
     * Keyed by downloadKey; ConcurrentHashMap lets rememberCallback and apply touch it without
     * extra locking.
     */
    private val callbackSnaps = ConcurrentHashMap<String, LiveSnap>()

    /** 记录一次下载回调的快照 */
    fun rememberCallback(info: HxcDownloadInfo?, runningHint: Boolean = false) {
        val key = info?.downloadKey ?: return
        if (key.isBlank()) return
        /**
         * The previous snapshot keeps byte counts from going backwards: if 500 bytes were stored
         * and a callback now reports 300, 500 is kept.
         */
        val prev = callbackSnaps[key]
        // 下载中回调 progress 为 0 时，沿用上一帧进度
        val rawP = info.progress.coerceIn(0f, 1f)
        val p =
            if (rawP <= 0f && info.status == 2) prev?.progress ?: 0f else rawP
        /**
         * Status 2 is what mapStatus assigns to RUNNING.
         */
        val running =
            runningHint || info.status == 2
        callbackSnaps[key] =
            LiveSnap(
                progress = p,
                status = info.status,
                downloadedBytes = max(info.downloadedBytes, prev?.downloadedBytes ?: 0L),
                totalBytes = max(info.totalBytes, prev?.totalBytes ?: 0L),
                running = running,
                ts = System.currentTimeMillis(),
            )
    }

    /**
     * One reflective SDK snapshot is shared by every item, rather than one scan per item as with
     * apply(info).
     */
    fun applyAll(infos: Iterable<HxcDownloadInfo?>) {
        val sdk = snapshotSdk()
        for (i in infos) apply(i, sdk)
    }

    fun apply(info: HxcDownloadInfo?) {
        apply(info, snapshotSdk())
    }

    /**
     * SDK data is applied before callback data, so a callback can only set progress that is still
     * at or below zero for a status-2 item. For example, page 0, SDK 0 and a callback of 0.4 from
     * 5 s ago give 0.4.
     */
    private fun apply(info: HxcDownloadInfo?, sdkMap: Map<String, LiveSnap>) {
        val key = info?.downloadKey ?: return
        if (key.isBlank()) return

        val sdk = sdkMap[key]
        val cb = callbackSnaps[key]
        val now = System.currentTimeMillis()
        var progress = info.progress.coerceIn(0f, 1f)
        var runningHint = false

        if (sdk != null) {
            // An SDK progress of 0 is treated as no data and leaves the page value unchanged.
            if (sdk.progress > 0f) progress = sdk.progress
            runningHint = runningHint || sdk.running
            if (sdk.downloadedBytes > info.downloadedBytes) {
                info.downloadedBytes = sdk.downloadedBytes
            }
            if (sdk.totalBytes > info.totalBytes) {
                info.totalBytes = sdk.totalBytes
            }
        }

        // A callback stamped 13 s ago exceeds the 12 s limit and is skipped entirely.
        if (cb != null && now - cb.ts <= CALLBACK_TTL_MS) {
            if (progress <= 0f && info.status == 2) {
                progress = cb.progress
            }
            runningHint = runningHint || cb.running || cb.status == 2
            if (cb.downloadedBytes > info.downloadedBytes) {
                info.downloadedBytes = cb.downloadedBytes
            }
            if (cb.totalBytes > info.totalBytes) {
                info.totalBytes = cb.totalBytes
            }
        }

        info.progress = progress.coerceIn(0f, 1f)
        // 4 = 完成，5 = 出错，3 = 暂停；其余状态在有运行迹象时标为下载中
        if (runningHint &&
            info.status != 4 &&
            info.status != 5 &&
            info.status != 3
        ) {
            // Forcing RUNNING also clears waiting so the item is no longer shown as queued.
            info.status = 2
            info.waiting = false
        }

        // Logged at most once per 1000 ms per key.
        DownloadLog.dThrottle("down_ui_overlay_$key", 1000L) {
            "down_ui_progress_overlay key=$key, status=${info.status}, p=${"%.4f".format(info.progress)}, " +
                "runningHint=$runningHint, sdkP=${"%.4f".format(sdk?.progress ?: 0f)}, sdkRun=${sdk?.running == true}, " +
                "cbP=${"%.4f".format(cb?.progress ?: 0f)}"
        }
    }

    /**
     * If an exception is thrown partway through, the entries collected so far are still returned.
     */
    private fun snapshotSdk(): Map<String, LiveSnap> {
        val out = HashMap<String, LiveSnap>()
        try {
            val cls = Class.forName(SDK_MANAGER)
            val manager = cls.getField("INSTANCE").get(null) ?: return out
            val running = runningKeys(cls, manager)
            val ts = System.currentTimeMillis()

            for (info in collectSdkInfos(cls, manager)) {
                if (info == null) continue
                val key = invokeString(info, "getDownloadKey") ?: continue
                if (key.isBlank()) continue
                // Takes the largest of three progress getters; a missing getter counts as 0. For
                // example, 0.2, 0.35 and 0.9 give 0.9.
                val progress =
                    max(
                        invokeFloat(info, "getProgress"),
                        max(
                            invokeFloat(info, "getOverallProgress"),
                            invokeFloat(info, "getStageProgress"),
                        ),
                    ).coerceIn(0f, 1f)
                val status = mapStatus(invokeStatusName(info))
                val isRunning = key in running || status == 2
                // Repeated keys are merged: progress, bytes and running take the maximum or OR,
                // while status comes from the last entry.
                val prev = out[key]
                out[key] =
                    LiveSnap(
                        progress = max(progress, prev?.progress ?: 0f),
                        status = status,
                        downloadedBytes = max(invokeLong(info, "getDownloadedBytes"), prev?.downloadedBytes ?: 0L),
                        totalBytes = max(invokeLong(info, "getTotalBytes"), prev?.totalBytes ?: 0L),
                        running = isRunning || prev?.running == true,
                        ts = ts,
                    )
            }

            // Marks every key listed in runningFutures as running; keys with no snapshot are
            // skipped.
            for (key in running) {
                val snap = out[key] ?: continue
                if (!snap.running) {
                    out[key] = snap.copy(running = true)
                }
            }
        } catch (_: Throwable) {
        }
        return out
    }

    /**
     * Prefers the values of the private downloads map, read from the instance and then as a static
     * field. It falls back to getAllDownloads when that map yields nothing.
     */
    private fun collectSdkInfos(cls: Class<*>, manager: Any): List<Any> {
        val out = ArrayList<Any>()
        try {
            val downloadsField = cls.getDeclaredField("downloads")
            downloadsField.isAccessible = true
            val map = downloadsField.get(manager) as? Map<*, *> ?: downloadsField.get(null) as? Map<*, *>
            map?.values?.forEach { if (it != null) out.add(it) }
        } catch (_: Throwable) {
        }
        if (out.isNotEmpty()) return out
        try {
            val list = cls.getMethod("getAllDownloads").invoke(manager) as? List<*> ?: return emptyList()
            return list.filterNotNull()
        } catch (_: Throwable) {
            return emptyList()
        }
    }

    /**
     * Only String keys are kept; any failure gives an empty set.
     */
    private fun runningKeys(cls: Class<*>, manager: Any): Set<String> {
        try {
            val field = cls.getDeclaredField("runningFutures")
            field.isAccessible = true
            val map = field.get(manager) as? Map<*, *> ?: field.get(null) as? Map<*, *> ?: return emptySet()
            return map.keys.mapNotNull { it as? String }.toSet()
        } catch (_: Throwable) {
        }
        return emptySet()
    }

    /**
     * These getters return null or 0 on a missing method, thrown error or wrong type, so absent
     * data reads as zero.
     */
    private fun invokeString(target: Any, method: String): String? =
        try {
            target.javaClass.getMethod(method).invoke(target) as? String
        } catch (_: Throwable) {
            null
        }

    private fun invokeFloat(target: Any, method: String): Float =
        try {
            (target.javaClass.getMethod(method).invoke(target) as? Number)?.toFloat() ?: 0f
        } catch (_: Throwable) {
            0f
        }

    private fun invokeLong(target: Any, method: String): Long =
        try {
            (target.javaClass.getMethod(method).invoke(target) as? Number)?.toLong() ?: 0L
        } catch (_: Throwable) {
            0L
        }

    /**
     * Uses the enum name() if available, else toString; a null status gives an empty string, which
     * maps to 0.
     */
    private fun invokeStatusName(target: Any): String =
        try {
            val st = target.javaClass.getMethod("getStatus").invoke(target) ?: return ""
            (st.javaClass.getMethod("name").invoke(st) as? String) ?: st.toString()
        } catch (_: Throwable) {
            ""
        }

    /**
     * Unknown names map to 0, which apply does not protect, so a running hint can upgrade it to 2.
     */
    private fun mapStatus(name: String): Int =
        when (name) {
            "WAITING" -> 1
            "RUNNING" -> 2
            "PAUSE" -> 3
            "FINISH" -> 4
            "ERROR" -> 5
            else -> 0
        }
}
