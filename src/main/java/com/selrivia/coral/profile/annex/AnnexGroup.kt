/*
 * Groups files under an id and status, and matches a search when any of its files does.
 */
package com.selrivia.coral.profile.annex

import com.google.gson.annotations.SerializedName

data class AnnexGroup(
    @SerializedName("file")
    var annexFiles: List<AnnexFile>?,
    @SerializedName("id")
    val id: Int?,
    @SerializedName("status")
    val status: Int?
) {
    fun searchAnnex(key: String): Boolean {
        // A null or empty file list never matches.
        return annexFiles.orEmpty().any { it.searchAnnex(key) }
    }
}
