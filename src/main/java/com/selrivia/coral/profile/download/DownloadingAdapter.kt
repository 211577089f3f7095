/*
 * Binds each download entry to a list row showing its position, title, status text, progress bar,
 * size and a start or pause icon, and the icon's click calls pause or resume on the item.
 * Selection mode is on whenever downloadSelect is non-null. In that mode checkboxes appear, a row
 * tap toggles the checkbox, and every change to the set reports its size through
 * checkCountCallback. With downloadSelect null, a row tap clicks the status icon instead. Rows
 * read their checked state only from that shared list, so each notifyDataSetChanged rebinds every
 * checkbox from it.
 */
package com.selrivia.coral.profile.download

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selrivia.coral.R
import com.selrivia.phone.tuicore.component.imageEngine.impl.GlideEngine

import java.text.DecimalFormat

class DownloadingAdapter(list: MutableList<DownloadListItem>) :
    BaseQuickAdapter<DownloadListItem, BaseViewHolder>(
        R.layout.item_downloading, list
    ) {
    /**
     * The pattern keeps two decimals, so 12.5 becomes "12.50", and it drops the leading zero below
     * one, so 0.5 becomes ".50".
     */
    private val df = DecimalFormat("#.00")

    /**
     * Receives the selection size after select all, unselect all and each checkbox toggle.
     */
    var checkCountCallback: CountCallback? = null
    /**
     * Assigning this toggles selection mode for all rows through the rebind, but it does not
     * report a count.
     */
    var downloadSelect: MutableList<DownloadListItem>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Stores a copy of data, so removing items from the selection never touches the adapter's own
     * list; this also turns selection mode on if it was off.
     */
    fun selectAllCourse() {
        downloadSelect = data.toMutableList()
        checkCountCallback?.onCount(downloadSelect?.size ?: 0)
        notifyDataSetChanged()
    }

    /**
     * Clears the list in place and stays in selection mode; if downloadSelect is null, nothing
     * changes and a count of 0 is still reported.
     */
    fun unselectAllCourse() {
        downloadSelect?.clear()
        checkCountCallback?.onCount(downloadSelect?.size ?: 0)
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: DownloadListItem) {
        val cb = holder.getView<CheckBox>(R.id.cb_select)
        cb.visibility = if (downloadSelect != null) View.VISIBLE else View.GONE
        // The listener is detached before isChecked is restored, so a recycled row's old listener
        // cannot add or remove this item.
        cb.setOnCheckedChangeListener(null)
        if (cb.visibility == View.VISIBLE) {
            cb.isChecked = downloadSelect?.contains(item) == true
            cb.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    downloadSelect?.add(item)
                } else {
                    downloadSelect?.remove(item)
                }
                checkCountCallback?.onCount(downloadSelect?.size ?: 0)
            }
        }

        // The shown index is 1-based, taken from the item's place in data.
        holder.getView<TextView>(R.id.tv_index).text = (getItemPosition(item) + 1).toString()
        holder.getView<TextView>(R.id.tv_title).text = item.videoName
        // Routing the row tap to the icon or the checkbox makes the whole row act as that control.
        if (downloadSelect == null) holder.itemView.setOnClickListener {
            holder.getView<ImageView>(R.id.iv_download_icon).performClick()
        } else {
            holder.itemView.setOnClickListener { holder.getView<CheckBox>(R.id.cb_select).performClick() }
        }

        val ivStatus = holder.getView<ImageView>(R.id.iv_download_icon)
        val bar = holder.getView<ProgressBar>(R.id.progress_bar)
        val tvStatus = holder.getView<TextView>(R.id.tv_status)
        val tvSize = holder.getView<TextView>(R.id.tv_file_size)

        // 读取 item 的进度与状态标志位
        val p = item.progress() // 0f..1f
        val isRun = item.isRunning()
        val isWaiting = item.isWaiting()
        val isError = item.isError()
        // Scales the 0..1 fraction to 1000 steps for the bar; 0.4567 gives 456, and anything out
        // of range is clamped.
        val p1000 = (p * 1000).toInt().coerceIn(0, 1000)
        // The branch order sets priority: running beats waiting, waiting beats error, and any
        // other state is shown as paused.
        when {
            isRun -> {
                tvStatus.text = "正在下载"
                bar.visibility = View.VISIBLE
                bar.max = 1000
                bar.progress = p1000
                // Only the running state shows pause; every other branch shows start and resumes
                // on click.
                GlideEngine.loadImage(ivStatus, R.drawable.download_pause)
                ivStatus.setOnClickListener {
                    DownloadLog.i("点击暂停: source=${item.source}, videoId=${item.videoId}, title=${item.videoName}")
                    item.pause()
                }
            }

            isWaiting -> {
                tvStatus.text = "等待中"
                bar.visibility = View.GONE
                GlideEngine.loadImage(ivStatus, R.drawable.download_start)
                ivStatus.setOnClickListener {
                    DownloadLog.i("点击恢复(等待): source=${item.source}, videoId=${item.videoId}, title=${item.videoName}")
                    item.resume()
                }
            }

            isError -> {
                tvStatus.text = "下载失败-请重试"
                bar.visibility = View.GONE
                GlideEngine.loadImage(ivStatus, R.drawable.download_start)
                ivStatus.setOnClickListener {
                    DownloadLog.i("点击恢复(失败): source=${item.source}, videoId=${item.videoId}, title=${item.videoName}")
                    item.resume()
                }
            }

            else -> { // 已暂停
                tvStatus.text = "暂停下载"
                bar.visibility = View.GONE
                GlideEngine.loadImage(ivStatus, R.drawable.download_start)
                ivStatus.setOnClickListener {
                    DownloadLog.i("点击恢复(暂停): source=${item.source}, videoId=${item.videoId}, title=${item.videoName}")
                    item.resume()
                }
            }
        }
        // With fileSize 200 and p 0.25 the text is "50.00M/200M".
        if (p <= 0f) {
            tvSize.text = "0M/${item.fileSize}M"
        } else {
            val done = df.format(item.fileSize * p)
            tvSize.text = "${done}M/${item.fileSize}M"
        }

        // 调试日志：每个 item 进度绑定快照（节流）
        DownloadLog.dThrottle("down_ui_bind_${item.uniqueKey}", 1000) {
            // The throttle key includes uniqueKey, so each row's snapshot is limited on its own.
            val h = item.hxcInfo
            val child = h?.child
            val tx = item.txInfo
            buildString {
                append("down_ui_progress_bind key=").append(item.uniqueKey)
                append(", source=").append(item.source)
                append(", state=run:").append(isRun)
                    .append(" wait:").append(isWaiting)
                    .append(" err:").append(isError)
                append(", p=").append("%.4f".format(p))
                append(", p1000=").append(p1000)
                append(", fileSize=").append(item.fileSize)
                append(", hxcStatus=").append(h?.status)
                append(", hasChild=").append(child != null)
                append(", main=").append("%.4f".format(h?.mainProgress ?: 0f))
                append(", child=").append("%.4f".format(child?.progress ?: 0f))
                append(", agg=").append("%.4f".format(h?.progress ?: 0f))
                // runCatching stops a failing read of txInfo from breaking binding; a failure logs
                // null status or 0 progress.
                append(", txStatus=").append(runCatching { tx?.downloadStatus }.getOrNull())
                append(", txP=").append("%.4f".format(runCatching { tx?.progress ?: 0f }.getOrDefault(0f)))
            }
        }
    }

    /**
     * Its single method receives the current selection size.
     */
    interface CountCallback {
        fun onCount(count: Int)
    }
}
