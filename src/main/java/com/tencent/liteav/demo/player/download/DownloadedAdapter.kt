/*
 * Lists the downloaded videos of one course, with the same null-or-list selection mode as the
 * course adapter. In browsing mode a row click builds an InterVideoPlayBean from the signed-in
 * user plus the item's ids and starts SuperPlayerActivity. In select mode the checkbox and the row
 * click edit downloadInfoSelect and report its size.
 */
package com.tencent.liteav.demo.player.download

import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.tencent.liteav.demo.player.R
import com.tencent.liteav.demo.player.demo.SuperPlayerActivity
import com.tencent.liteav.demo.player.expand.model.InterVideoPlayBean

class DownloadedAdapter(data: List<DownloadListItem>) : BaseQuickAdapter<DownloadListItem, BaseViewHolder>(
    R.layout.superplayer_item_downloaded_edit, data
) {
    var checkCountCallback: DownloadingAdapter.CountCallback? = null

    /**
     * Null means browsing mode; setting a list shows the checkboxes and redraws all rows.
     */
    var downloadInfoSelect: MutableList<DownloadListItem>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun selectAllCourse(){
        // Selects a copy of every row, so the selection is independent of the adapter's data.
        downloadInfoSelect = data.toMutableList()
        checkCountCallback?.onCount(downloadInfoSelect?.size?:0)
        notifyDataSetChanged()
    }

    fun unselectAllCourse(){
        // Clears in place, keeping select mode on.
        downloadInfoSelect?.clear()
        checkCountCallback?.onCount(downloadInfoSelect?.size?:0)
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: DownloadListItem) {
        val videoId = item.videoId
        // Highlights the row whose videoId equals the one currently playing; an empty videoId is
        // never highlighted.
        val textColor = Color.parseColor(
            if (videoId.isNotEmpty() && videoId == SuperPlayerActivity.getCurrentPlayingVideoId()) {
                "#1872ED"
            } else {
                "#FF202020"
            }
        )
        holder.getView<TextView>(R.id.tv_title).apply {
            text = item.videoName
            setTextColor(textColor)
        }
        holder.getView<TextView>(R.id.tv_index).apply {
            // Shows a 1-based number: the third row has position 2 and displays 3.
            text = getItemPosition(item).plus(1).toString()
            setTextColor(textColor)
        }
        holder.getView<TextView>(R.id.tv_duration).text = item.formatDuration()
        holder.getView<TextView>(R.id.tv_file_size).text = "${item.fileSize}M"
        val cbSelect = holder.getView<CheckBox>(R.id.cb_select)
        cbSelect.visibility = if(downloadInfoSelect!=null) View.VISIBLE else View.GONE
        // Cleared first, so setting isChecked on a recycled row cannot run the previous item's
        // listener.
        cbSelect.setOnCheckedChangeListener(null)
        if (cbSelect.visibility == View.VISIBLE){
            cbSelect.isChecked = if(downloadInfoSelect?.contains(item) == true) true else false
            cbSelect.setOnCheckedChangeListener { v, isChecked ->
                if (isChecked){
                    downloadInfoSelect?.add(item)
                }else{
                    downloadInfoSelect?.remove(item)
                }
                checkCountCallback?.onCount(downloadInfoSelect?.size?:0)
            }
        }
        if (downloadInfoSelect==null){
            holder.itemView.setOnClickListener {
                val jumpBean = InterVideoPlayBean()
                // User fields are filled first, then the item's class, video, course, chapter and
                // file ids are copied over, and isDownload is set before launch.
                DownloadUserBridge.fillPlayBean(jumpBean)
                jumpBean.class_id = item.classId
                jumpBean.video_Id = item.videoId
                jumpBean.course_id = item.courseId
                jumpBean.chapterId = item.chapterId
                jumpBean.fileId = item.fileId
                jumpBean.isDownload = true
                SuperPlayerActivity.start(context, jumpBean)
            }
        }else{
            holder.itemView.setOnClickListener {
                // performClick toggles the checkbox, which runs its listener and updates the
                // selection and the count.
                holder.getView<CheckBox>(R.id.cb_select).performClick()
            }
        }
    }
}
