/*
 * Lists the downloaded videos of one course, highlighting the one that is playing now. It has the
 * same browse and multi-select modes as the course list: a null downloadInfoSelect means browse,
 * and non-null means checkboxes are shown and toggles add or remove items in that list. Each
 * change reports the new selection size through checkCountCallback. In browse mode a tap builds a
 * playback bean from the user singleton and the item's ids and starts SuperPlayerActivity in
 * download mode.
 */
package com.selrivia.coral.profile.download

import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selrivia.coral.R
import com.selrivia.phone.tuicore.UserBean
import com.tencent.liteav.demo.player.demo.SuperPlayerActivity
import com.tencent.liteav.demo.player.expand.model.InterVideoPlayBean

class DownloadedAdapter(data: MutableList<DownloadListItem>) :
    BaseQuickAdapter<DownloadListItem, BaseViewHolder>(R.layout.item_downloaded_edit, data) {

    var checkCountCallback: DownloadingAdapter.CountCallback? = null

    var downloadInfoSelect: MutableList<DownloadListItem>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun selectAllCourse() {
        // The copy lets clearing the selection leave the adapter's data untouched.
        val courses = data.toMutableList()
        downloadInfoSelect = courses
        checkCountCallback?.onCount(courses.size)
        notifyDataSetChanged()
    }

    fun unselectAllCourse() {
        downloadInfoSelect?.clear()
        checkCountCallback?.onCount(downloadInfoSelect?.size ?: 0)
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: DownloadListItem) {
        // An item with a null or empty videoId never counts as playing, so a null current id
        // cannot match it.
        val isCurrentPlayingVideo = !item.videoId.isNullOrEmpty() &&
                item.videoId == SuperPlayerActivity.getCurrentPlayingVideoId()
        val textColor = if (isCurrentPlayingVideo) "#1872ED" else "#FF202020"
        val colorInt = Color.parseColor(textColor)

        val titleView = holder.getView<TextView>(R.id.tv_title)
        titleView.text = item.videoName
        titleView.setTextColor(colorInt)
        val indexView = holder.getView<TextView>(R.id.tv_index)
        // The shown number is one-based, so the first item reads 1; it is looked up from the
        // item's current position in data.
        indexView.text = (getItemPosition(item) + 1).toString()
        indexView.setTextColor(colorInt)
        holder.getView<TextView>(R.id.tv_duration).text = item.formatDuration()
        holder.getView<TextView>(R.id.tv_file_size).text = "${item.fileSize}M"

        val checkBox: CheckBox = holder.getView(R.id.cb_select)
        checkBox.visibility = (if (downloadInfoSelect != null) View.VISIBLE else View.GONE)

        // Detaching first keeps the recycled view's old listener from firing when isChecked is set
        // for the new item.
        checkBox.setOnCheckedChangeListener(null)
        if (checkBox.visibility == View.VISIBLE) {
            // The == true turns a null selection into false.
            checkBox.isChecked = downloadInfoSelect?.contains(item) == true
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    downloadInfoSelect?.add(item)
                } else {
                    downloadInfoSelect?.remove(item)
                }
                checkCountCallback?.onCount(downloadInfoSelect?.size ?: 0)
            }
        }

        // Browse mode plays the video and selection mode makes the row toggle its checkbox through
        // performClick, which runs the listener set above.
        if (downloadInfoSelect == null) {
            holder.itemView.setOnClickListener {
                val bean = InterVideoPlayBean().apply {
                    orgId = UserBean.getInstance().org_id
                    token = UserBean.getInstance().token
                    fans_id = UserBean.getInstance().fansId
                    nick_name = UserBean.getInstance().nick_name
                    stu_note = UserBean.getInstance().stu_note
                    class_id = item.classId
                    video_Id = item.videoId
                    course_id = item.courseId
                    chapterId = item.chapterId
                    fileId = item.fileId
                    // Marks the playback as coming from a downloaded copy for the player.
                    isDownload = true
                }
                SuperPlayerActivity.start(context, bean)
            }
        } else {
            holder.itemView.setOnClickListener {
                holder.getView<CheckBox>(R.id.cb_select).performClick()
            }
        }
    }
}
