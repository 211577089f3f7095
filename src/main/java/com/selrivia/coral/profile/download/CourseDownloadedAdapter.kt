/*
 * Shows downloaded courses as cards and switches between a browse mode and a multi-select mode
 * depending on whether courseSelect is null. Every bind reads courseSelect to decide checkbox
 * visibility, checked state and what a row tap does. Checkbox toggles add or remove the item in
 * that shared list and report the new size through checkCountCallback. The select-all and
 * unselect-all helpers change the same list and report its size the same way, so the host screen
 * can keep one counter in sync.
 */
package com.selrivia.coral.profile.download

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selrivia.coral.R
import com.selrivia.phone.tuicore.component.imageEngine.impl.GlideEngine

class CourseDownloadedAdapter(data: MutableList<CourseDownloadInfo>) :
    BaseQuickAdapter<CourseDownloadInfo, BaseViewHolder>(R.layout.item_downloaded, data) {

    var checkCountCallback: DownloadingAdapter.CountCallback? = null

    /**
     * Null means browse mode and non-null means selection mode, even when the list is empty;
     * assigning it rebinds every row so checkboxes appear or disappear at once.
     */
    var courseSelect: MutableList<CourseDownloadInfo>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun selectAllCourse() {
        // A copy is selected, so later clear() or remove() calls on the selection leave the
        // adapter's data untouched.
        val courses = data.toMutableList()
        courseSelect = courses
        checkCountCallback?.onCount(courses.size)
        notifyDataSetChanged()
    }

    fun unselectAllCourse() {
        // In browse mode courseSelect is null, nothing is cleared and the count reported is 0.
        courseSelect?.clear()
        checkCountCallback?.onCount(courseSelect?.size ?: 0)
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: CourseDownloadInfo) {
        GlideEngine.loadImage(holder.getView(R.id.iv_video_img), item.getCourseImage())
        holder.getView<TextView>(R.id.tv_video_name).text = item.getCourseName()
        holder.getView<TextView>(R.id.tv_video_count).text = "${item.getVideoCount()}个视频"
        holder.getView<TextView>(R.id.tv_video_size).text = "${item.getVideoFileSize()}M"
        val checkBox: CheckBox = holder.getView(R.id.cb_select)
        checkBox.setVisibility(if (courseSelect != null) View.VISIBLE else View.GONE)

        // The listener is detached before isChecked is set, because a recycled view still holds
        // the previous row's listener and would otherwise add or remove the wrong course.
        checkBox.setOnCheckedChangeListener(null)
        if (checkBox.getVisibility() == View.VISIBLE) {
            checkBox.isChecked = courseSelect?.contains(item) ?: false
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    courseSelect?.add(item)
                } else {
                    courseSelect?.remove(item)
                }
                checkCountCallback?.onCount(courseSelect?.size ?: 0)
            }
        } else {
            checkBox.setOnCheckedChangeListener(null)
        }

        // In selection mode a row tap clicks the checkbox, so the same listener updates the
        // selection and the count; in browse mode it opens EditDownloadedActivity with the course
        // id.
        if (courseSelect == null) {
            holder.itemView.setOnClickListener {
                context.startActivity(
                    Intent(context, EditDownloadedActivity::class.java).putExtra(
                        "courseId", item.courseId
                    )
                )
            }
        } else {
            holder.itemView.setOnClickListener {
                holder.getView<CheckBox>(R.id.cb_select).performClick()
            }
        }
    }
}
