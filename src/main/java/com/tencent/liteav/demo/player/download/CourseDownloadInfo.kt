/*
 * Groups one course's downloaded videos; image and name come from the last item (null and empty
 * when the list is empty), count and total size from all items.
 */
package com.tencent.liteav.demo.player.download

data class CourseDownloadInfo(
    val courseId: String,
    val downloads: List<DownloadListItem>
) {
    val courseImage: String?
        get() = downloads.lastOrNull()?.imagePath

    val courseName: String
        get() = downloads.lastOrNull()?.courseName ?: ""

    val videoCount: Int
        get() = downloads.size

    val videoFileSize: Long
        get() = downloads.sumOf { it.fileSize }

    /**
     * Equality and hash use only courseId, so a bare courseId string also matches.
     */
    override fun equals(other: Any?): Boolean {
        if (other is String) {
            return courseId == other
        }
        if (other is CourseDownloadInfo) {
            return other.courseId == courseId
        }
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return courseId.hashCode()
    }
}
