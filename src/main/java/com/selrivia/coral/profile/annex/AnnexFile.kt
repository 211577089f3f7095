/*
 * Represents one downloadable file with item type 1. It keeps a numeric download state and
 * progress that are set from the download library's Status. The request property builds the
 * library Request that stores the file under the app's external files directory.
 */
package com.selrivia.coral.profile.annex

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.annotations.SerializedName
import com.selrivia.coral.StudyApplication
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status

data class AnnexFile(
    @SerializedName("size")
    val size: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("url")
    val url: String?,
    var downloadStatus: Int = 0,
    var downloadProgress: Int = 0) : MultiItemEntity {

    fun searchAnnex(key: String?): Boolean {
        // A null or empty key matches every file.
        return key.isNullOrEmpty() || title?.contains(key) == true
    }

    val request: Request
        get() {
            // Names the file by getMD5(url), or by title when that returns null, so the same url
            // maps to the same path.
            val path: String = StudyApplication.instance().getExternalFilesDir(null)?.path + "/" + (getMD5(url) ?: title)
            // Builds a new Request on each read; a null url becomes an empty string.
            return Request(url.orEmpty(), path)
        }

    fun setDownloadStatus(status: Status) {
        // Maps to 1 for queued or running, 2 for done, 3 for paused, and 0 for any other status,
        // such as failed or cancelled.
        downloadStatus = when(status) {
            Status.QUEUED, Status.NONE, Status.DOWNLOADING -> 1
            Status.COMPLETED -> 2
            Status.PAUSED -> 3
            else -> 0
        }
    }

    // downloadProgress is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AnnexFile
        if (size != other.size) return false
        if (title != other.title) return false
        if (url != other.url) return false
        // A status change makes the copies unequal, while progress changes alone do not.
        return downloadStatus == other.downloadStatus
    }

    override val itemType: Int get() {
        return 1
    }
}
