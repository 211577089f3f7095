/*
 * Displays a list of courses that have annexes and can switch into a selection mode with
 * checkboxes. The mode depends on whether downloadSelect is null. When it is null, tapping a row
 * opens that course. When it is non-null, tapping a row toggles its checkbox, and that checkbox's
 * listener adds or removes the course from the list and reports the new count through
 * CountCallback. Selection membership relies on AnnexCourseInfo equality, so two entries with
 * different annex lists still count as the same selected course.
 */
package com.selrivia.coral.profile.annex

import android.annotation.SuppressLint
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.GsonUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selrivia.coral.R
import com.selrivia.phone.tuicore.component.imageEngine.impl.GlideEngine

class AnnexCourseAdapter(
    list: MutableList<AnnexCourseInfo>?
) : BaseQuickAdapter<AnnexCourseInfo, BaseViewHolder>(R.layout.item_course_annex_downloading, list) {

    var checkCountCallback: CountCallback? = null

    /**
     * Assigning a list enters selection mode and rebinding every row shows the checkboxes; an
     * empty list means selection mode with nothing checked, while null leaves it.
     */
    var downloadSelect: MutableList<AnnexCourseInfo>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Compares sizes only; while not in selection mode the null size never equals data.size, so
     * this returns false.
     */
    fun isSelectAll() = downloadSelect?.size == data.size

    @SuppressLint("NotifyDataSetChanged")
    fun selectAllCourse() {
        // Copies data so later toggles change the selection, not the adapter's own list.
        downloadSelect = data.toMutableList()
        checkCountCallback?.onCount(downloadSelect?.size ?: 0)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun unselectAllCourse() {
        // Clearing keeps the list non-null, so rows stay in selection mode with every box
        // unchecked.
        downloadSelect?.clear()
        checkCountCallback?.onCount(downloadSelect?.size ?: 0)
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: AnnexCourseInfo) {
        holder.getView<CheckBox>(R.id.cb_select).apply {
            val isSelect = downloadSelect != null
            visibility = if (isSelect) View.VISIBLE else View.GONE
            // Recycled views keep the previous row's listener, so it is removed before isChecked
            // is set; otherwise restoring the state would add or remove the wrong course.
            setOnCheckedChangeListener(null)
            if (isSelect) {
                isChecked = downloadSelect?.contains(item) == true
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) downloadSelect?.add(item) else downloadSelect?.remove(item)
                    checkCountCallback?.onCount(downloadSelect?.size ?: 0)
                }
            } else {
                setOnCheckedChangeListener(null)
            }
        }
        if (downloadSelect == null) {
            // Opens the single course page; the course is passed without its annex list
            holder.itemView.setOnClickListener {
                AnnexActivity.toActivity(context, 1, GsonUtils.toJson(item.copy(annexList = listOf())))
            }
        } else {
            holder.itemView.setOnClickListener {
                // Goes through the checkbox so its listener updates the selection and the count.
                holder.getView<CheckBox>(R.id.cb_select).performClick()
            }
        }
        holder.getView<TextView>(R.id.tv_class_time).text = "班期  ${item.classGrade}"
        // Shows the total number of files across every group of every annex.
        holder.getView<TextView>(R.id.tv_annex_size).text = item.getAnnexSize().toString().orEmpty()
        holder.getView<TextView>(R.id.tv_title).text = item.courseName.orEmpty()
        GlideEngine.loadImage(holder.getView<ImageView>(R.id.iv_download_icon), item.courseUrl)
    }

    interface CountCallback {
        fun onCount(count: Int)
    }
}
