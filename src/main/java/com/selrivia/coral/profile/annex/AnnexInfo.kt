/*
 * Gson-mapped section entry holding a name, count, section id and its AnnexGroup list, shown as
 * view type 0 in a multi-type adapter. Its search checks the section name first and only then asks
 * each group, while the expand flag is kept outside the JSON fields.
 */
package com.selrivia.coral.profile.annex

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.annotations.SerializedName

data class AnnexInfo(
    @SerializedName("count")
    var count: Int?,
    @SerializedName("files")
    var annexGroup: List<AnnexGroup>?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("section_id")
    val sectionId: Int?,
    var isExpand: Boolean = false
) : MultiItemEntity {
    /**
     * Matching is case-sensitive substring search; a name match returns true without looking at
     * groups, otherwise any group whose own searchAnnex matches is enough, and null name plus null
     * groups gives false.
     */
    fun searchAnnex(key: String): Boolean {
        var hasMatch = false
        if (name != null && name!!.contains(key)) {
            hasMatch = true
        } else {
            annexGroup?.let {
                hasMatch = it.any { annexGroup ->
                    annexGroup.searchAnnex(key)
                }
            }
        }
        return hasMatch
    }

    /**
     * Checks only the section name and never descends into the groups.
     */
    fun searchAnnexTitle(key: String): Boolean {
        return name != null && name.contains(key)
    }

    // Equality only considers count, name and sectionId; groups and expansion state are ignored.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AnnexInfo
        if (count != other.count) return false
        if (name != other.name) return false
        if (sectionId != other.sectionId) return false
        return true
    }

    /**
     * Type 0 keeps these rows apart from CourseAnnexId rows, which report type 2.
     */
    override val itemType: Int get() {
        return 0
    }
}
