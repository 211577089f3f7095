/*
 * Shows downloaded courses in a list that switches between browsing and multi-select mode
 * depending on whether courseSelect is null. In browsing mode a row click opens
 * EditDownloadedActivity with the courseId. In select mode the checkbox and the row click add or
 * remove the course from courseSelect and report the new size through checkCountCallback.
 */
package com.tencent.liteav.demo.player.download

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.tencent.liteav.demo.player.R

class CourseDownloadedAdapter(data: List<CourseDownloadInfo>) : BaseQuickAdapter<CourseDownloadInfo, BaseViewHolder>(
    R.layout.superplayer_item_downloaded, data
) {
    var checkCountCallback: DownloadingAdapter.CountCallback? = null

    /**
     * Null means browsing mode; assigning any list, even an empty one, turns on the checkboxes and
     * redraws every row.
     */
    var courseSelect: MutableList<CourseDownloadInfo>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun selectAllCourse(){
        // Replaces the selection with a copy of all rows, so later checkbox changes do not touch
        // the adapter's data.
        courseSelect = data.toMutableList()
        checkCountCallback?.onCount(courseSelect?.size?:0)
        notifyDataSetChanged()
    }

    fun unselectAllCourse(){
        // Clears in place and stays in select mode, because the list stays non-null.
        courseSelect?.clear()
        checkCountCallback?.onCount(courseSelect?.size?:0)
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: CourseDownloadInfo) {
        Glide.with(context).load(item.courseImage).into(holder.getView<ImageView>(R.id.iv_video_img))
        holder.getView<TextView>(R.id.tv_video_name).text = item.courseName
        holder.getView<TextView>(R.id.tv_video_count).text = "${item.videoCount}个视频"
        holder.getView<TextView>(R.id.tv_video_size).text = "${item.videoFileSize}M"
        val cbSelect = holder.getView<CheckBox>(R.id.cb_select)
        cbSelect.visibility = if(courseSelect!=null) View.VISIBLE else View.GONE
        // Removed before isChecked is set, so a recycled holder does not fire the previous item's
        // listener and change the selection.
        cbSelect.setOnCheckedChangeListener(null)
        if (cbSelect.visibility == View.VISIBLE){
            // contains matches by courseId through CourseDownloadInfo.equals.
            cbSelect.isChecked = if(courseSelect?.contains(item) == true) true else false
            cbSelect.setOnCheckedChangeListener { v, isChecked ->
                if (isChecked){
                    courseSelect?.add(item)
                }else{
                    courseSelect?.remove(item)
                }
                checkCountCallback?.onCount(courseSelect?.size?:0)
            }
        }else{
            cbSelect.setOnCheckedChangeListener(null)
        }
        if (courseSelect == null){
            holder.itemView.setOnClickListener {
                context.startActivity(Intent(context, EditDownloadedActivity::class.java).putExtra("courseId", item.courseId))
            }
        }else{
            holder.itemView.setOnClickListener {
                holder.getView<CheckBox>(R.id.cb_select).performClick()
            }
        }
    }
}
