/*
 * List item carrying only a course id, rendered as view type 2.
 */
package com.selrivia.coral.profile.annex

import com.chad.library.adapter.base.entity.MultiItemEntity

data class CourseAnnexId(
    val courseId: String
) : MultiItemEntity {
    override val itemType: Int get() {
        return 2
    }
}
