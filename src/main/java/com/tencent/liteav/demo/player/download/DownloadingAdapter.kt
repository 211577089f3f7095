/*
 * Binds each download item into a row of the downloading list, showing a checkbox, a 1-based
 * index, the title, the state text, a per-mille progress bar, a pause or resume icon, the
 * downloaded size, and a rate-keyed debug log. Edit mode is on whenever downloadSelect is
 * non-null. That list is shared by the checkbox listeners and by selectAllCourse and
 * unselectAllCourse, and checkCountCallback receives its size after every change. Assigning
 * downloadSelect redraws every row so the checkboxes appear or disappear. A row click is routed to
 * the icon outside edit mode and to the checkbox inside it.
 */
package com.tencent.liteav.demo.player.download

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.tencent.liteav.demo.player.R
import java.text.DecimalFormat

/**
 * 正在下载列表，展示正在下载的视频信息。支持编辑模式多选（全选/取消全选）。
 */
class DownloadingAdapter(list: MutableList<DownloadListItem>) :
    BaseQuickAdapter<DownloadListItem, BaseViewHolder>(R.layout.superplayer_item_downloading, list) {
    /**
     * Always prints two decimals, rounding the rest, so a computed size of 34.5612 is shown as
     * 34.56.
     */
    private val df = DecimalFormat("#.00")
    fun interface CountCallback { fun onCount(count: Int) }
    var checkCountCallback: CountCallback? = null
    /**
     * Null means edit mode is off. A non-null list holds the selected items and is matched with
     * contains and remove, so it relies on the items' equality.
     */
    var downloadSelect: MutableList<DownloadListItem>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun selectAllCourse() {
        // Copies data into a new list, so later checkbox toggles change the selection but never
        // the adapter's own data.
        downloadSelect = data.toMutableList()
        checkCountCallback?.onCount(downloadSelect?.size ?: 0)
        notifyDataSetChanged()
    }

    fun unselectAllCourse() {
        // Edit mode stays on because the list only empties and stays non-null. If edit mode is
        // off, this only reports 0 and redraws.
        downloadSelect?.clear()
        checkCountCallback?.onCount(downloadSelect?.size ?: 0)
        notifyDataSetChanged()
    }
    override fun convert(holder: BaseViewHolder, item: DownloadListItem) {
        val cbSelect = holder.getView<CheckBox>(R.id.cb_select)
        cbSelect.visibility = if (downloadSelect != null) View.VISIBLE else View.GONE
        // A recycled holder still carries the previous item's listener. Detaching it first stops
        // the isChecked assignment below from firing that listener and adding or removing the
        // wrong item.
        cbSelect.setOnCheckedChangeListener(null)
        if (cbSelect.visibility == View.VISIBLE) {
            cbSelect.isChecked = downloadSelect?.contains(item) == true
            cbSelect.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    downloadSelect?.add(item)
                } else {
                    downloadSelect?.remove(item)
                }
                checkCountCallback?.onCount(downloadSelect?.size ?: 0)
            }
        }
        // The index comes from looking up the item's position, not the holder's, so position 0
        // shows as 1.
        holder.getView<TextView>(R.id.tv_index).text = (getItemPosition(item) + 1).toString()
        holder.getView<TextView>(R.id.tv_title).text = item.videoName

        // In edit mode, clicking the checkbox toggles it and fires its listener, which updates the
        // selection and the count.
        if (downloadSelect == null) {
            holder.itemView.setOnClickListener {
                holder.getView<ImageView>(R.id.iv_download_icon).performClick()
            }
        } else {
            holder.itemView.setOnClickListener {
                holder.getView<CheckBox>(R.id.cb_select).performClick()
            }
        }

        val iconPlay = holder.getView<ImageView>(R.id.iv_download_icon)
        val progressBar = holder.getView<ProgressBar>(R.id.progress_bar)
        val tvStatus = holder.getView<TextView>(R.id.tv_status)
        val tvFileSize = holder.getView<TextView>(R.id.tv_file_size)

        val progress = item.progress()
        val isRunning = item.isRunning
        val isWaiting = item.isWaiting
        val isError = item.isError
        // 进度条按千分比展示
        val progress1000 = (1000 * progress).toInt().coerceIn(0, 1000)

        // Running takes precedence over waiting, and waiting over error. An item with none of
        // these flags is treated as paused.
        if (isRunning) {
            tvStatus.text = "正在下载"
            progressBar.visibility = View.VISIBLE
            progressBar.max = 1000
            progressBar.progress = progress1000
            Glide.with(context).load(R.drawable.superplayer_download_pause).into(iconPlay)
            iconPlay.setOnClickListener {
                DownloadLog.i(
                    "点击暂停: source=${item.source}, videoId=${item.videoId}, title=${item.videoName}"
                )
                item.pause()
            }
        } else if (isWaiting) {
            tvStatus.text = "等待中"
            // When nothing has downloaded yet, waiting and paused rows hide the bar rather than
            // show an empty one.
            progressBar.visibility = if (progress > 0f) View.VISIBLE else View.GONE
            progressBar.max = 1000
            progressBar.progress = progress1000
            Glide.with(context).load(R.drawable.superplayer_download_start).into(iconPlay)
            iconPlay.setOnClickListener {
                DownloadLog.i(
                    "点击恢复(等待): source=${item.source}, videoId=${item.videoId}, title=${item.videoName}"
                )
                item.resume()
            }
        } else if (isError) {
            tvStatus.text = "下载失败-请重试"
            // Only the bar's visibility changes here, and its max and progress keep whatever the
            // recycled view last had.
            progressBar.visibility = View.GONE
            Glide.with(context).load(R.drawable.superplayer_download_start).into(iconPlay)
            iconPlay.setOnClickListener {
                DownloadLog.i(
                    "点击恢复(失败): source=${item.source}, videoId=${item.videoId}, title=${item.videoName}"
                )
                item.resume()
            }
        } else {
            // 暂停
            tvStatus.text = "暂停下载"
            progressBar.visibility = if (progress > 0f) View.VISIBLE else View.GONE
            progressBar.max = 1000
            progressBar.progress = progress1000
            Glide.with(context).load(R.drawable.superplayer_download_start).into(iconPlay)
            iconPlay.setOnClickListener {
                DownloadLog.i(
                    "点击恢复(暂停): source=${item.source}, videoId=${item.videoId}, title=${item.videoName}"
                )
                item.resume()
            }
        }

        // With a fileSize of 200 and a progress of 0.25, the text reads 50.00M/200M. Zero or
        // negative progress shows 0M instead of a formatted product.
        if (progress <= 0.0f) {
            tvFileSize.text = "0M/${item.fileSize}M"
        } else {
            val downloadSize = item.fileSize * progress
            val downloadSizeDisplay = df.format(downloadSize)
            tvFileSize.text = "${downloadSizeDisplay}M/${item.fileSize}M"
        }

        val progressDebugKey = "down_ui_bind_${item.uniqueKey}"
        // The key includes the item's uniqueKey, so each item has its own key and a one-second
        // interval.
        DownloadLog.dThrottle(progressDebugKey, 1000L) {
            val hxc = item.hxcInfo
            val child = hxc?.child
            val tx = item.txInfo
            // Each read from txInfo is wrapped in runCatching, so an exception while building this
            // message becomes null or 0 and does not escape the bind.
            val txStatus = runCatching { tx?.downloadStatus }.getOrNull()
            val txProgress = runCatching { tx?.progress ?: 0f }.getOrDefault(0f)
            "down_ui_progress_bind key=${item.uniqueKey}, source=${item.source}, " +
                "state=run:${isRunning} wait:${isWaiting} err:${isError}, " +
                "p=${"%.4f".format(progress)}, p1000=$progress1000, fileSize=${item.fileSize}, " +
                "hxcStatus=${hxc?.status}, hasChild=${child != null}, " +
                "main=${"%.4f".format(hxc?.mainProgress ?: 0f)}, " +
                "child=${"%.4f".format(child?.progress ?: 0f)}, " +
                "agg=${"%.4f".format(hxc?.progress ?: 0f)}, " +
                "txStatus=${txStatus}, txP=${"%.4f".format(txProgress)}"
        }
    }
}
