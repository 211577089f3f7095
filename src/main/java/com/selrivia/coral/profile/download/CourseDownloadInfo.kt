/*
 * Groups one course's downloaded videos under its course id and derives the card's image and name
 * from the last item, the count from the list size, and the total size by summing each item's
 * fileSize; an empty list gives a null image, "" and 0.
 */
package com.selrivia.coral.profile.download

data class CourseDownloadInfo(val courseId: String, val downloads: MutableList<DownloadListItem>) {
    fun getCourseImage() = downloads.lastOrNull()?.imagePath
    fun getCourseName() = downloads.lastOrNull()?.courseName ?: ""
    fun getVideoCount() = downloads.size
    fun getVideoFileSize(): Long {
        var size = 0L
        downloads.forEach {
            size += it.fileSize
        }
        return size
    }

    /**
     * Equality looks only at courseId, and a bare String equal to courseId is also accepted, so
     * hashCode below hashes the same id to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is String) {
            this.courseId == other
        } else if (other is CourseDownloadInfo) {
            other.courseId == this.courseId
        } else {
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return courseId.hashCode()
    }
}
