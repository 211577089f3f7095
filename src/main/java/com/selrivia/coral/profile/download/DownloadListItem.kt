/*
 * Builds one download list from two engines and gives callers a single view of each entry,
 * whatever its source. all() drops HXC child records, groups the rest by a business key and keeps
 * one winner per group. TENCENT records are passed through as they come. Each item wraps the one
 * record that matches its source, and every accessor branches on source, falling back to "" or 0
 * when that record or field is null. Identity comes only from uniqueKey, which replaces the
 * data-class equality over all fields.
 */
package com.selrivia.coral.profile.download

import com.tencent.liteav.demo.superplayer.download.DownloadHelp
import com.tencent.liteav.demo.superplayer.download.DownloadInfo
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadInfo
import java.io.File

/**
 * 下载列表通用条目。
 */
data class DownloadListItem(
    val source: DownloadSource,
    val hxcInfo: HxcDownloadInfo? = null,
    val txInfo: DownloadInfo? = null,
) {

    companion object {
        /**
         * HXC items come first and TENCENT items after them. Within each group the records are
         * folded left to right through chooseBetterHxc, so the kept record wins every pairwise
         * comparison in list order. The log reports the raw count, the deduplicated count and the
         * finished count together.
         */
        fun all(): List<DownloadListItem> {
            val hxcRaw = HxcDownloadGateway.getAllDownloads()
            // groupBy keeps keys in the order they first appear, so deduplicated HXC items follow
            // the raw list order of their first member.
            val hxcDeduped = hxcRaw
                .asSequence()
                .filterNotNull()
                .filterNot { it.isHxcChildRecord() }
                .groupBy(::buildHxcBusinessKey)
                .mapValues { (_, group) ->
                    group.reduce { acc, current -> chooseBetterHxc(acc, current) }
                }
            val hxcItems = hxcDeduped
                .values
                .map { DownloadListItem(DownloadSource.HXC, it) }

            val txItems = DownloadHelp.getDownloadInfoList().map { DownloadListItem(DownloadSource.TENCENT, txInfo = it) }
            val merged = hxcItems + txItems
            DownloadLog.dThrottle("download_list_all", intervalMs = 2_000L) {
                val finished = merged.count { it.isFinished() }
                "聚合下载列表: total=${merged.size}, hxc=${hxcItems.size}, tx=${txItems.size}, hxcRaw=${hxcRaw.size}, hxcDedup=${hxcDeduped.size}, finished=$finished"
            }
            return merged
        }

        /**
         * If both IDs are present the key is chapter plus video, for example chapterId "c1" and
         * videoId "v9" give "cv:c1|v9". A blank chapterId gives "v:v9". With no videoId the key
         * falls back to downloadKey, and a null downloadKey becomes "dk:", so all such records
         * fall into one group.
         */
        private fun buildHxcBusinessKey(info: HxcDownloadInfo): String {
            val chapterId = info.chapterId ?: ""
            val videoId = info.videoId ?: ""
            val normalizedVideoId = normalizeHxcVideoId(videoId)
            return when {
                chapterId.isNotBlank() && normalizedVideoId.isNotBlank() -> {
                    "cv:$chapterId|$normalizedVideoId"
                }

                normalizedVideoId.isNotBlank() -> {
                    "v:$normalizedVideoId"
                }

                else -> {
                    "dk:${info.downloadKey ?: ""}"
                }
            }
        }

        /**
         * A record counts as a child if its flag is set or its videoId ends in "_child". Either
         * condition alone removes it from the list.
         */
        private fun HxcDownloadInfo.isHxcChildRecord(): Boolean {
            val currentVideoId = videoId ?: ""
            return isChildTask || currentVideoId.endsWith("_child")
        }

        private fun normalizeHxcVideoId(rawVideoId: String): String {
            return if (rawVideoId.endsWith("_child")) {
                rawVideoId.removeSuffix("_child")
            } else {
                rawVideoId
            }
        }

        /**
         * Tie-breakers are tried in this order: offline-playable file, status rank, own localPath,
         * child localPath, then progress. Example: neither record is playable, first has status 2
         * (rank 5) and second has status 5 (rank 2), so first wins. When every test ties, the >=
         * comparison picks second, so the later record in the list is kept.
         */
        private fun chooseBetterHxc(first: HxcDownloadInfo, second: HxcDownloadInfo): HxcDownloadInfo {
            val firstPlayable = first.isPlayableOffline()
            val secondPlayable = second.isPlayableOffline()
            when {
                secondPlayable && !firstPlayable -> return second
                firstPlayable && !secondPlayable -> return first
            }

            val firstStatusRank = first.status.statusRank()
            val secondStatusRank = second.status.statusRank()
            when {
                secondStatusRank > firstStatusRank -> return second
                firstStatusRank > secondStatusRank -> return first
            }

            val firstHasLocal = first.localPath?.isNotBlank() == true
            val secondHasLocal = second.localPath?.isNotBlank() == true
            when {
                secondHasLocal && !firstHasLocal -> return second
                firstHasLocal && !secondHasLocal -> return first
            }

            val firstChildHasLocal = first.child?.localPath?.isNotBlank() == true
            val secondChildHasLocal = second.child?.localPath?.isNotBlank() == true
            when {
                secondChildHasLocal && !firstChildHasLocal -> return second
                firstChildHasLocal && !secondChildHasLocal -> return first
            }

            return if (second.progress >= first.progress) second else first
        }

        private fun HxcDownloadInfo.isPlayableOffline(): Boolean {
            if (status != 4) return false
            var raw = localPath
            if (raw.isNullOrBlank()) return false
            if (raw.startsWith("file://")) {
                raw = raw.removePrefix("file://")
            }
            if (raw.isBlank()) return false
            return runCatching {
                val file = File(raw)
                file.exists() && file.isFile && file.length() > 0L
            }.getOrElse { false }
        }

        /**
         * Maps raw status codes to an ordering where finished beats running, running beats
         * waiting, waiting beats 3, 3 beats error and error beats 0. Unknown codes rank 0, below
         * all of these.
         */
        private fun Int.statusRank(): Int {
            return when (this) {
                4 -> 6 // finished
                2 -> 5 // running
                1 -> 4 // waiting
                3 -> 3
                5 -> 2 // error
                0 -> 1
                else -> 0
            }
        }
    }

    /**
     * This key is the only input to equals and hashCode. Two HXC items with the same downloadKey
     * are equal even if every other field differs. HXC items with a null downloadKey all share the
     * key "hxc:".
     */
    val uniqueKey: String
        get() = when (source) {
            DownloadSource.HXC -> "hxc:${hxcInfo?.downloadKey.orEmpty()}"
            DownloadSource.TENCENT -> "tx:${txInfo?.downloadId.orEmpty()}:${txInfo?.videoId.orEmpty()}"
        }

    /**
     * This getter and those after it read from hxcInfo or txInfo according to source, and never
     * from the other record.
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
            DownloadSource.HXC -> hxcInfo?.fileSize ?: 0L
            DownloadSource.TENCENT -> txInfo?.fileSize ?: 0L
        }

    val duration: Long
        get() = when (source) {
            DownloadSource.HXC -> hxcInfo?.duration ?: 0L
            DownloadSource.TENCENT -> txInfo?.duration ?: 0L
        }

    /**
     * The two sources use different status codes. HXC finished also requires the file checks
     * below, while TENCENT only needs downloadStatus 4.
     */
    fun isFinished(): Boolean {
        return when (source) {
            DownloadSource.HXC -> hxcInfo?.isHxcFinishedPlayable() == true
            DownloadSource.TENCENT -> {
                runCatching { txInfo?.downloadStatus == 4 }.getOrElse { false }
            }
        }
    }

    fun isRunning(): Boolean {
        return when (source) {
            DownloadSource.HXC -> hxcInfo?.status == 2
            DownloadSource.TENCENT -> {
                runCatching { txInfo?.downloadStatus == 1 }.getOrElse { false }
            }
        }
    }

    fun isWaiting(): Boolean {
        return when (source) {
            // An HXC item is waiting if its status is 1 or if the record's own isWaiting() returns
            // true.
            DownloadSource.HXC -> hxcInfo?.status == 1 || hxcInfo?.isWaiting() == true
            DownloadSource.TENCENT -> {
                txInfo?.isWaiting() ?: false
            }
        }
    }

    fun isError(): Boolean {
        return when (source) {
            DownloadSource.HXC -> hxcInfo?.status == 5
            DownloadSource.TENCENT -> {
                runCatching { txInfo?.downloadStatus == 3 }.getOrElse { false }
            }
        }
    }

    /**
     * Progress is clamped to 0..1, so a raw 1.3 becomes 1.0. TENCENT values that are NaN or
     * infinite become 0.
     */
    fun progress(): Float {
        return when (source) {
            DownloadSource.HXC -> (hxcInfo?.progress ?: 0f).coerceIn(0f, 1f)
            DownloadSource.TENCENT -> {
                val value = runCatching { txInfo?.progress ?: 0f }.getOrElse { 0f }
                if (value.isNaN() || value.isInfinite()) 0f else value.coerceIn(0f, 1f)
            }
        }
    }

    /**
     * Does nothing when the HXC downloadKey or the TENCENT record is null. For TENCENT, pausing
     * calls stopDownload.
     */
    fun pause() {
        when (source) {
            DownloadSource.HXC -> hxcInfo?.downloadKey?.let { HxcDownloadGateway.pauseDownload(it) }
            DownloadSource.TENCENT -> txInfo?.let { DownloadHelp.stopDownload(it) }
        }
    }

    fun resume() {
        when (source) {
            DownloadSource.HXC -> hxcInfo?.downloadKey?.let { HxcDownloadGateway.resumeDownload(it) }
            DownloadSource.TENCENT -> txInfo?.let { DownloadHelp.resumeDownload(it) }
        }
    }

    /**
     * Formatting is delegated to the helper of the item's own source. A missing duration is
     * formatted as 0.
     */
    fun formatDuration(): String {
        return when (source) {
            DownloadSource.HXC -> HxcDownloadGateway.formattedTime(duration)
            DownloadSource.TENCENT -> DownloadHelp.formattedTime(duration)
        }
    }

    /**
     * The record must be finished and playable. If it has a child, the child must be finished and
     * playable too; a record without a child is judged on its own file alone.
     */
    private fun HxcDownloadInfo.isHxcFinishedPlayable(): Boolean {
        if (status != 4) return false

        if (!isNodeFinishedPlayable(this)) return false

        val childInfo = child
        if (childInfo != null) {
            return isNodeFinishedPlayable(childInfo)
        }
        return true
    }

    private fun isNodeFinishedPlayable(info: HxcDownloadInfo?): Boolean {
        if (info == null) return false
        if (info.status != 4) return false

        val rawPath = info.localPath
        if (rawPath.isNullOrBlank()) return false

        val normalizedPath = rawPath.removePrefix("file://")
        if (normalizedPath.isBlank()) return false

        return runCatching {
            val file = File(normalizedPath)
            file.exists() && file.isFile && file.length() > 0L
        }.getOrElse { false }
    }

    /**
     * Replaces the data-class equality. Keeping hashCode on the same uniqueKey keeps sets and maps
     * consistent with equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is DownloadListItem) return false
        return uniqueKey == other.uniqueKey
    }

    override fun hashCode(): Int = uniqueKey.hashCode()
}
