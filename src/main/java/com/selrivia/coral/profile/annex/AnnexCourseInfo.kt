/*
 * Describes one course row whose annexes nest as AnnexInfo, then AnnexGroup, then AnnexFile. It
 * reports item type 2 for multi-type lists. Size and search walk down that nesting.
 */
package com.selrivia.coral.profile.annex

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.annotations.SerializedName

data class AnnexCourseInfo(
    @SerializedName("course_id")
    val courseId: Int?,
    @SerializedName("course_name")
    val courseName: String?,
    var annexList: List<AnnexInfo>?,
    @SerializedName("class_id")
    val classId: Int?,
    @SerializedName("class_name")
    val classGrade: String?,
    @SerializedName("cover")
    val courseUrl: String?
) : MultiItemEntity {

    /**
     * Example: two annexes holding groups with 1, 2 and 0 files give 3; null lists count as empty.
     */
    fun getAnnexSize() = annexList.orEmpty().flatMap { it.annexGroup.orEmpty() }.flatMap { it.annexFiles.orEmpty() }.size

    fun searchAnnex(key: String): Boolean {
        // Matches on the course name or on any nested annex match.
        return courseName?.contains(key) == true || annexList.orEmpty().any { it.searchAnnex(key) }
    }

    fun getKey(): String {
        // Example: courseId 12 and classId 3 give "123"; a null id contributes the text "null".
        val key = courseId.toString() + classId.toString()
        // Falls back to the raw concatenation when getMD5 returns null.
        return getMD5(key) ?: key
    }

    // annexList is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AnnexCourseInfo
        if (courseId != other.courseId) return false
        if (courseName != other.courseName) return false
        if (classId != other.classId) return false
        if (classGrade != other.classGrade) return false
        if (courseUrl != other.courseUrl) return false
        return true
    }

    override val itemType: Int get() {
        return 2
    }
}
