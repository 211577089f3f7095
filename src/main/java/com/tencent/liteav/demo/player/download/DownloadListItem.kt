/*
 * Builds one download list from two download services, the Hxc gateway and DownloadHelp, and wraps
 * each record in a single item type. all() fetches the Hxc records and drops child-stream records.
 * It then groups the rest by a chapter/video key and keeps one preferred record per group through
 * chooseBetterHxc, hands the survivors to HxcLiveProgressOverlay.applyAll, and appends the Tencent
 * records. Each item holds its source and one info object, and every getter, status flag and
 * action switches on source to read or call the matching one. Equality and hashing use only
 * uniqueKey, so status and progress never affect them.
 */
package com.tencent.liteav.demo.player.download

import com.tencent.liteav.demo.superplayer.download.DownloadHelp
import com.tencent.liteav.demo.superplayer.download.DownloadInfo
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadInfo
import java.io.File

/**
 * 聚合下载列表中的单个展示项。标题 / 状态 / 操作等字段统一由
 * 本类转译，按 [source] 透传到对应下载服务。
 */
data class DownloadListItem(
    val source: DownloadSource,
    val hxcInfo: HxcDownloadInfo? = null,
    val txInfo: DownloadInfo? = null
) {
    companion object {
        /**
         * 拉取 + 合并 Tencent / Hxc 下载队列。
         *
         * 关键步骤：
         * 1. Hxc 内部跳过子码流记录，按“章节 + videoId（去 _child）”聚合到真实业务视频；
         * 2. 对聚合结果应用实时进度覆盖层；
         * 3. 拼上 Tencent 平台下载记录，最终返回统一 [DownloadListItem] 列表。
         *
         * 每次调用会通过 [DownloadLog.dThrottle] 节流记录一条统计日志。
         */
        fun all(): List<DownloadListItem> {
            // runCatching plus orEmpty means a throwing or null gateway call gives no Hxc items
            // instead of failing the list, so Tencent items still appear.
            val hxcRaw = runCatching { HxcDownloadGateway.getAllDownloads() }.getOrNull()
                .orEmpty()

            // groupBy never yields an empty group, so reduce is always safe. For example, two
            // records with chapterId c1 and videoId v9 both map to "cv:c1|v9", and chooseBetterHxc
            // keeps one of them.
            val hxcMerged = hxcRaw
                .filterNotNull()
                .filterNot(::isHxcChildRecord)
                .groupBy(::buildHxcBusinessKey)
                .mapValues { (_, tasks) -> tasks.reduce(::chooseBetterHxc) }
                .values
                .toList()

            // Runs on the already deduplicated records, after the per-key choice and before they
            // are wrapped into items.
            HxcLiveProgressOverlay.applyAll(hxcMerged)

            val hxcItems = hxcMerged.map { DownloadListItem(DownloadSource.HXC, hxcInfo = it) }
            // Tencent records are not deduplicated or merged; a thrown exception or null result
            // yields none.
            val txItems = runCatching { DownloadHelp.getDownloadInfoList() }.getOrNull()
                .orEmpty()
                .map { DownloadListItem(DownloadSource.TENCENT, txInfo = it) }

            // Hxc items always come first, followed by Tencent items.
            val result = hxcItems + txItems
            // Building this message reads isFinished for every item, which for Hxc items means
            // file-system checks.
            DownloadLog.dThrottle("download_list_all", 2000L) {
                "聚合下载列表: total=${result.size}, hxc=${hxcItems.size}, tx=${txItems.size}, " +
                    "hxcRaw=${hxcRaw.size}, hxcDedup=${hxcMerged.size}, " +
                    "finished=${result.count { it.isFinished }}, running=${result.count { it.isRunning }}"
            }
            return result
        }

        /**
         * 用「章节 id + 去掉 _child 的 videoId」作主键，使父任务与子码流合并为一条；
         * 缺少 videoId 时退回 downloadKey。
         */
        private fun buildHxcBusinessKey(info: HxcDownloadInfo): String {
            // The key falls back in steps. chapterId c1 with videoId v9 gives "cv:c1|v9". No
            // chapter gives "v:v9". No videoId gives "dk:" plus downloadKey, so records lacking
            // both videoId and downloadKey all share "dk:" and merge into one.
            val chapterId = info.chapterId.orEmpty()
            val baseVideoId = normalizeHxcVideoId(info.videoId.orEmpty())
            if (chapterId.isNotBlank() && baseVideoId.isNotBlank()) {
                return "cv:$chapterId|$baseVideoId"
            }
            if (baseVideoId.isNotBlank()) {
                return "v:$baseVideoId"
            }
            return "dk:${info.downloadKey.orEmpty()}"
        }

        private fun isHxcChildRecord(info: HxcDownloadInfo): Boolean {
            // A record counts as a child if it is flagged as one or its videoId carries the _child
            // suffix.
            return info.isChildTask || info.videoId.orEmpty().endsWith("_child")
        }

        private fun normalizeHxcVideoId(rawVideoId: String): String {
            return if (rawVideoId.endsWith("_child")) rawVideoId.removeSuffix("_child") else rawVideoId
        }

        /**
         * Tie-breakers apply in order: offline playability, status rank, a non-blank own
         * localPath, a non-blank child localPath, then progress. Example: neither record playable,
         * statuses 2 and 1 give ranks 5 and 4, so the status-2 record wins.
         */
        private fun chooseBetterHxc(first: HxcDownloadInfo, second: HxcDownloadInfo): HxcDownloadInfo {
            val firstFinished = isPlayableOffline(first)
            val secondFinished = isPlayableOffline(second)
            if (secondFinished && !firstFinished) return second
            if (firstFinished && !secondFinished) return first

            val firstStatusRank = statusRank(first.status)
            val secondStatusRank = statusRank(second.status)
            if (secondStatusRank > firstStatusRank) return second
            if (firstStatusRank > secondStatusRank) return first

            val firstLocalRoot = !(first.localPath ?: "").isBlank()
            val secondLocalRoot = !(second.localPath ?: "").isBlank()
            if (secondLocalRoot && !firstLocalRoot) return second
            if (firstLocalRoot && !secondLocalRoot) return first

            val firstLocalChild = !(first.child?.localPath ?: "").isBlank()
            val secondLocalChild = !(second.child?.localPath ?: "").isBlank()
            if (secondLocalChild && !firstLocalChild) return second
            if (firstLocalChild && !secondLocalChild) return first

            // On equal progress the second, later-grouped record wins.
            return if (second.progress >= first.progress) second else first
        }

        /** 已完成（status=4）且落盘路径指向存在的非空文件时视为可离线播放。 */
        private fun isPlayableOffline(info: HxcDownloadInfo?): Boolean {
            if (info == null || info.status != 4) return false
            val rawPath = info.localPath ?: return false
            if (rawPath.isBlank()) return false
            val path = if (rawPath.startsWith("file://")) rawPath.removePrefix("file://") else rawPath
            if (path.isBlank()) return false
            return runCatching {
                val file = File(path)
                file.exists() && file.isFile && file.length() > 0L
            }.getOrDefault(false)
        }

        /**
         * Uses the same codes that isFinished, isRunning, isWaiting and isError read. A finished
         * record outranks running, then waiting, then 3, then error, then 0, and any unknown code
         * ranks lowest.
         */
        private fun statusRank(status: Int): Int = when (status) {
            4 -> 6
            2 -> 5
            1 -> 4
            3 -> 3
            5 -> 2
            0 -> 1
            else -> 0
        }

    }

    /** 列表唯一标识，由 source + 平台 ID 拼装，避免不同源 ID 撞号。 */
    val uniqueKey: String
        get() = when (source) {
            // A missing downloadKey yields "hxc:", so all such Hxc items compare equal under
            // equals and hashCode.
            DownloadSource.HXC -> "hxc:${hxcInfo?.downloadKey.orEmpty()}"
            DownloadSource.TENCENT -> "tx:${txInfo?.downloadId.orEmpty()}:${txInfo?.videoId.orEmpty()}"
        }

    /**
     * This and the following identity getters return an empty string when the matching info object
     * is null.
     */
    val courseId: String
        get() = when (source) {
            DownloadSource.HXC -> hxcInfo?.courseId.orEmpty()
            DownloadSource.TENCENT -> txInfo?.courseId.orEmpty()
        }

    val classId: String
        get() = when (source) {
            DownloadSource.HXC -> hxcInfo?.classId.orEmpty()
            DownloadSource.TENCENT -> txInfo?.classId.orEmpty()
        }

    val chapterId: String
        get() = when (source) {
            DownloadSource.HXC -> hxcInfo?.chapterId.orEmpty()
            DownloadSource.TENCENT -> txInfo?.chapterId.orEmpty()
        }

    val fileId: String
        get() = when (source) {
            DownloadSource.HXC -> hxcInfo?.fileId.orEmpty()
            DownloadSource.TENCENT -> txInfo?.fileId.orEmpty()
        }

    val videoId: String
        get() = when (source) {
            DownloadSource.HXC -> hxcInfo?.videoId.orEmpty()
            DownloadSource.TENCENT -> txInfo?.videoId.orEmpty()
        }

    val videoName: String
        get() = when (source) {
            DownloadSource.HXC -> hxcInfo?.videoName.orEmpty()
            DownloadSource.TENCENT -> txInfo?.videoName.orEmpty()
        }

    val courseName: String
        get() = when (source) {
            DownloadSource.HXC -> hxcInfo?.courseName.orEmpty()
            DownloadSource.TENCENT -> txInfo?.courseName.orEmpty()
        }

    val imagePath: String
        get() = when (source) {
            DownloadSource.HXC -> hxcInfo?.imagePath.orEmpty()
            DownloadSource.TENCENT -> txInfo?.imagePath.orEmpty()
        }

    val fileSize: Long
        get() = when (source) {
            // Numeric getters fall back to 0 when the info object is null.
            DownloadSource.HXC -> hxcInfo?.fileSize ?: 0L
            DownloadSource.TENCENT -> txInfo?.fileSize ?: 0L
        }

    val duration: Long
        get() = when (source) {
            DownloadSource.HXC -> hxcInfo?.duration ?: 0L
            DownloadSource.TENCENT -> txInfo?.duration ?: 0L
        }

    /**
     * Hxc 仅当 **落盘路径为可播放** 时视为已完成；`status=4` 但 `localPath` 为空
     * 或文件不存在时不算已完成。
     */
    val isFinished: Boolean
        get() = when (source) {
            // Requires the record's own file and, if present, its child's file to be playable, not
            // just status 4.
            DownloadSource.HXC -> {
                val info = hxcInfo
                info != null &&
                    info.status == 4 &&
                    isHxcFinishedPlayable(info)
            }
            // A downloadStatus of 4 counts as finished for Tencent; an exception while reading it
            // counts as not finished.
            DownloadSource.TENCENT -> runCatching { txInfo?.downloadStatus == 4 }.getOrDefault(false)
        }
    val isRunning: Boolean
        get() = when (source) {
            DownloadSource.HXC -> hxcInfo?.status == 2
            DownloadSource.TENCENT -> runCatching { txInfo?.downloadStatus == 1 }.getOrDefault(false)
        }

    val isWaiting: Boolean
        get() = when (source) {
            // Either status 1 or the record's own isWaiting() marks the item as waiting.
            DownloadSource.HXC -> hxcInfo?.status == 1 || hxcInfo?.isWaiting() == true
            DownloadSource.TENCENT -> txInfo?.isWaiting ?: false
        }

    val isError: Boolean
        get() = when (source) {
            DownloadSource.HXC -> hxcInfo?.status == 5
            DownloadSource.TENCENT -> runCatching { txInfo?.downloadStatus == 3 }.getOrDefault(false)
        }

    fun progress(): Float = when (source) {
        // Progress is clamped to 0..1. The Tencent branch also maps NaN or infinite values to 0,
        // since coerceIn alone would not.
        DownloadSource.HXC -> (hxcInfo?.progress ?: 0f).coerceIn(0f, 1f)
        DownloadSource.TENCENT -> {
            val value = runCatching { txInfo?.progress ?: 0f }.getOrDefault(0f)
            if (value.isNaN() || value.isInfinite()) 0f else value.coerceIn(0f, 1f)
        }
    }

    /** 暂停单条下载，按 [source] 透传到对应下载服务。 */
    fun pause() {
        when (source) {
            // Does nothing when the key or info object is missing; the item is not updated here.
            DownloadSource.HXC -> hxcInfo?.downloadKey?.let { HxcDownloadGateway.pauseDownload(it) }
            DownloadSource.TENCENT -> txInfo?.let { DownloadHelp.stopDownload(it) }
        }
    }

    /** 恢复单条下载，按 [source] 透传到对应下载服务。 */
    fun resume() {
        when (source) {
            DownloadSource.HXC -> hxcInfo?.downloadKey?.let { HxcDownloadGateway.resumeDownload(it) }
            DownloadSource.TENCENT -> txInfo?.let { DownloadHelp.resumeDownload(it) }
        }
    }

    /** 返回格式化后的时长字符串，供列表展示。 */
    fun formatDuration(): String = when (source) {
        // Each source formats duration with its own formatter, so output may differ between
        // sources.
        DownloadSource.HXC -> HxcDownloadGateway.formattedTime(duration)
        DownloadSource.TENCENT -> DownloadHelp.formattedTime(duration)
    }

    /**
     * Replaces the data class equality so that two snapshots of the same download compare equal
     * even when progress or status differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is DownloadListItem) return false
        return uniqueKey == other.uniqueKey
    }

    /**
     * Kept consistent with equals so the items can be used as set members and map keys.
     */
    override fun hashCode(): Int = uniqueKey.hashCode()

    /**
     * 聚合条目是否可进入本地播放：需父记录可播放，且子码流（若存在）也可播放。
     */
    private fun isHxcFinishedPlayable(info: HxcDownloadInfo?): Boolean {
        // When no child is attached, the parent's playability alone decides.
        if (info == null || info.status != 4) return false
        if (!isNodeFinishedPlayable(info)) return false
        val child = info.child ?: return true
        return isNodeFinishedPlayable(child)
    }

    private fun isNodeFinishedPlayable(info: HxcDownloadInfo?): Boolean {
        if (info == null || info.status != 4) return false
        val rawPath = info.localPath ?: return false
        if (rawPath.isBlank()) return false
        val path = if (rawPath.startsWith("file://")) rawPath.removePrefix("file://") else rawPath
        if (path.isBlank()) return false
        return runCatching {
            val file = File(path)
            file.exists() && file.isFile && file.length() > 0L
        }.getOrDefault(false)
    }
}
