/*
 * Renders a grouped list of annex entries (header rows as AnnexInfo, file rows as AnnexFile,
 * course entries as AnnexCourseInfo) and manages their selection and download state. setList
 * builds a cache from each header to its flattened files, which select-all, per-header selection
 * and last-row styling all read. Multi-select mode is on whenever downloadSelect is non-null;
 * checkboxes edit that shared list and report its size through checkCountCallback. notifyProgress
 * supplies a download snapshot, and convert derives a status code per file from it that drives the
 * progress row, the action icon and the tap behaviour. Start, pause and delete requests go to
 * AnnexDownloadHelp on IO coroutines.
 */
package com.selrivia.coral.profile.annex

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.blankj.utilcode.util.GsonUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selrivia.coral.R
import com.selrivia.coral.profile.annex.util.AnnexDownloadHelp
import com.selrivia.phone.tuicore.util.FileUtil
import com.selrivia.phone.tuicore.util.ToastUtil
import com.tencent.tcic.util.DensityUtil
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Status
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 附件 适配器
 */
class AnnexAdapter(val pageType: Int) : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(
    null
) {

    // 缓存所有的附件
    private val cache by lazy { mutableMapOf<AnnexInfo, MutableList<AnnexFile>>() }

    // 多选模式 选择的下载内容
    var downloadSelect: MutableList<AnnexFile>? = null
        set(value) {
            // Assigning any value, including null to leave multi-select, redraws every row,
            // because checkbox visibility in convert depends only on whether this list is null.
            field = value
            notifyDataSetChanged()
        }

    // 选择数量回调
    var checkCountCallback: CountCallback? = null

    // 展开回调
    var expandCallback: ExpandCallback? = null

    // 下载任务更新进度
    private var downloads = mutableMapOf<Int, Download>()

    /**
     * The snapshot is replaced, not merged, so a file whose download is missing from the latest
     * list falls back to its own downloadStatus on the next bind; keys are Download.id, matched in
     * convert against item.request.id.
     */
    fun notifyProgress(list: List<Download>) {
        downloads.clear()
        list.forEach {
            downloads[it.id] = it
        }
        notifyDataSetChanged()
    }

    init {
        // Each entity's itemType must be one of these numbers for its row to get a layout.
        addItemType(0, R.layout.item_annex_title_downloading)
        addItemType(1, R.layout.item_annex_file_downloading)
        addItemType(2, R.layout.item_annex_dump)
    }

    // setList方法中带着分组信息
    override fun setList(list: Collection<MultiItemEntity>?) {
        // Cleared first so headers from an earlier list don't count toward select-all; only
        // AnnexInfo entries are cached, with their files grouped under them.
        cache.clear()
        list?.forEach {
            if (it is AnnexInfo) {
                val file = mutableListOf<AnnexFile>()
                // A header with group A holding 2 files and group B with null annexFiles caches a
                // list of 2 files.
                file.addAll(
                    it.annexGroup?.flatMap { group -> group.annexFiles ?: emptyList() } ?: emptyList()
                )
                cache[it] = file
            }
        }
        super.setList(list)
    }

    // 是否全选
    fun isSelectAll(): Boolean {
        // Only sizes are compared: with 3 cached files and 3 selected entries this returns true; a
        // null or empty selection is never "all", even when the cache is empty too.
        if (downloadSelect != null && !downloadSelect.isNullOrEmpty()) {
            val selectSize = downloadSelect?.size ?: 0
            val originSize = mutableListOf<AnnexFile>().apply {
                cache.forEach { (_, file) ->
                    addAll(file)
                }
            }.size
            if (selectSize == originSize) return true
        }
        return false
    }

    // 全选 课程
    fun selectAllCourse() {
        // A fresh list is built so later per-row edits change this copy, not the cached lists;
        // assigning it also turns multi-select on if it was off.
        downloadSelect = mutableListOf<AnnexFile>().apply {
            cache.forEach { (_, file) ->
                addAll(file)
            }
        }
        checkCountCallback?.onCount(downloadSelect?.size ?: 0)
        notifyDataSetChanged()
    }

    // 某个课程是否全部选中
    private fun isOneSelected(courseInfo: AnnexInfo): Boolean {
        // A header counts as checked only when all of its cached files are selected; a header with
        // no files is checked whenever multi-select is on, since containsAll of an empty list is
        // true.
        cache[courseInfo]?.let {
            return downloadSelect?.containsAll(it) ?: false
        }
        return false
    }

    // 选中 某个课程
    private fun selectOneCourse(courseInfo: AnnexInfo) {
        // If downloadSelect is null nothing is added, yet the callback still reports 0.
        val files = cache[courseInfo] ?: emptyList()
        // 只加入尚未选中的附件，避免重复
        downloadSelect?.let { selected -> selected.addAll(files.filterNot { it in selected }) }
        checkCountCallback?.onCount(downloadSelect?.size ?: 0)
        notifyDataSetChanged()
    }

    // 反选 某个课程
    private fun unselectOneCourse(courseInfo: AnnexInfo) {
        downloadSelect?.removeAll(cache[courseInfo] ?: emptyList())
        checkCountCallback?.onCount(downloadSelect?.size ?: 0)
        notifyDataSetChanged()
    }

    // 全不选
    fun unselectAllCourse() {
        // Clears in place, so multi-select stays on with an empty selection; to leave it, set
        // downloadSelect to null.
        downloadSelect?.clear()
        checkCountCallback?.onCount(downloadSelect?.size ?: 0)
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
        when (item) {
            is AnnexInfo -> {
                val checkBox = holder.getView<CheckBox>(R.id.cb_select)
                checkBox.visibility = if (downloadSelect == null) View.GONE else View.VISIBLE
                // The listener is detached before isChecked is restored so rebinding a recycled
                // view doesn't fire selection changes for the previous item.
                checkBox.setOnCheckedChangeListener(null)
                if (checkBox.visibility == View.VISIBLE) {
                    checkBox.isChecked = isOneSelected(item)
                    // selectOneCourse and unselectOneCourse already report the count and refresh
                    // the list; the count is reported here once more.
                    checkBox.setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked) {
                            selectOneCourse(item)
                        } else {
                            unselectOneCourse(item)
                        }
                        checkCountCallback?.onCount(downloadSelect?.size ?: 0)
                    }
                } else {
                    checkBox.setOnCheckedChangeListener(null)
                }
                // The adapter only reports the tap; isExpand is read below just to mark the row as
                // selected.
                holder.itemView.setOnClickListener {
                    expandCallback?.onExpand(item)
                }
                holder.itemView.isSelected = item.isExpand
                holder.getView<TextView>(R.id.tv_annex_title).text = item.name
                val tvAnnexCount = holder.getView<TextView>(R.id.tv_annex_count)
                tvAnnexCount.text = buildString {
                    // Counted from the item's own groups, not from the cache, so the text reflects
                    // the item as bound.
                    val annexCount =
                        item.annexGroup?.flatMap { group -> group.annexFiles ?: emptyList() }?.size ?: 0
                    append(annexCount)
                    append("个附件")
                }
            }

            is AnnexFile -> {
                val checkBox = holder.getView<CheckBox>(R.id.cb_select)
                checkBox.visibility = if (downloadSelect == null) View.GONE else View.VISIBLE
                checkBox.setOnCheckedChangeListener(null)
                if (checkBox.visibility == View.VISIBLE) {
                    checkBox.isChecked = downloadSelect?.contains(item) ?: false
                    checkBox.setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked) {
                            // The list refresh afterwards lets the header checkbox recompute
                            // whether its whole group is now selected.
                            downloadSelect?.add(item)
                        } else {
                            downloadSelect?.remove(item)
                        }
                        checkCountCallback?.onCount(downloadSelect?.size ?: 0)
                        notifyDataSetChanged()
                    }
                } else {
                    checkBox.setOnCheckedChangeListener(null)
                }
                // 设置顶部状态
                val currentDownload = downloads[item.request.id]
                // Codes used below: -2 no url, -1 locked, 0 downloadable, 1 in progress, 2 done, 3
                // paused; -1 can only come from item.downloadStatus, as no branch here yields it.
                // A QUEUED download gives 1; any other fetch2 status, such as a failed one, falls
                // through to the url check and gives -2 or 0.
                val status = when {
                    currentDownload == null -> {
                        item.downloadStatus
                    }

                    currentDownload.status == Status.DOWNLOADING
                            || currentDownload.status == Status.QUEUED
                            || currentDownload.status == Status.ADDED
                            || currentDownload.status == Status.NONE -> 1

                    currentDownload.status == Status.COMPLETED -> 2
                    currentDownload.status == Status.PAUSED -> 3

                    item.url.isNullOrEmpty() -> {
                        -2
                    }

                    else -> {
                        0
                    }
                }
                // Outside multi-select only a completed file opens on tap; in multi-select a tap
                // on the row clicks the checkbox, which runs its listener above.
                if (downloadSelect == null) {
                    if (status == 2) {
                        holder.itemView.setOnClickListener {
                            FileUtil.openFile(item.request.file, item.title)
                        }
                    } else {
                        holder.itemView.setOnClickListener(null)
                    }
                } else {
                    holder.itemView.setOnClickListener {
                        holder.getView<CheckBox>(R.id.cb_select).performClick()
                    }
                }
                holder.getView<TextView>(R.id.tv_title).text = item.title
                holder.getView<TextView>(R.id.tv_annex_file_size).text = buildString {
                    // The size value is shown as stored with "M" appended, or 0M when null.
                    append(item.size ?: 0)
                    append('M')
                }
                val llDownloading = holder.getView<View>(R.id.ll_downloading)
                // The progress row shows only on pageType 0 and only while downloading or paused.
                llDownloading.visibility =
                    if ((status == 1 || status == 3) && pageType == 0) View.VISIBLE else View.GONE
                if (llDownloading.visibility == View.VISIBLE) {
                    val process = holder.getView<ProgressBar>(R.id.progress_bar)
                    // Shows 0 when there is no download entry for this file.
                    process.progress = currentDownload?.progress ?: 0
                    // This pause listener is replaced further down by the status-dependent one on
                    // the same view.
                    holder.getView<View>(R.id.iv_annex_pause).setOnClickListener {
                        CoroutineScope(Dispatchers.IO).launch {
                            AnnexDownloadHelp.pauseDownload(item)
                        }
                    }
                    holder.getView<View>(R.id.iv_annex_cancel).setOnClickListener {
                        CoroutineScope(Dispatchers.IO).launch {
                            AnnexDownloadHelp.deleteDownloads(listOf(item))
                        }
                    }
                }
                // 设置底部状态
                val tvAnnexTime = holder.getView<View>(R.id.tv_annex_time)
                // The time text shows only for files without a url.
                tvAnnexTime.visibility = if (item.url.isNullOrEmpty()) View.VISIBLE else View.GONE
                val ivAnnexAction = holder.getView<ImageView>(R.id.iv_annex_action)
                // pageType 0 shows per-status actions; pageType 1 hides the action icon.
                when (pageType) {
                    0 -> {
                        // 列表显示
                        ivAnnexAction.visibility =
                            if ((status == 1 || status == 3)) View.GONE else View.VISIBLE
                        // For 1 and 3 the icon is already hidden above, so their branches need no
                        // image or listener.
                        when (status) {
                            -2 -> {
                                // 无附件
                                ivAnnexAction.visibility = View.GONE
                                ivAnnexAction.setOnClickListener(null)
                            }

                            -1 -> {
                                // 不可下载
                                ivAnnexAction.setImageResource(R.drawable.annex_file_lock)
                                ivAnnexAction.setOnClickListener {
                                    ToastUtil.toastShortMessage("您暂无该章节附件权限，请联系老师开通")
                                }
                            }

                            0 -> {
                                // 可下载但未下载
                                ivAnnexAction.setImageResource(R.drawable.annex_file_download)
                                ivAnnexAction.setOnClickListener {
                                    CoroutineScope(Dispatchers.IO).launch {
                                        AnnexDownloadHelp.startDownload(item)
                                    }
                                }
                            }

                            1 -> {
                                // 下载中
                            }

                            2 -> {
                                // 已下载
                                ivAnnexAction.setImageResource(R.drawable.open_annex_arrow)
                                ivAnnexAction.setOnClickListener {
                                    FileUtil.openFile(item.request.file, item.title)
                                }
                            }

                            3 -> {
                                // 已暂停
                            }
                        }
                    }

                    1 -> {
                        ivAnnexAction.visibility = View.GONE
                    }
                }

                // 设置下载状态
                val ivAnnexPause = holder.getView<ImageView>(R.id.iv_annex_pause)
                // A paused file gets a resume button; otherwise the stop button pauses and then
                // swaps itself to resume without waiting for the next progress update.
                if (status == 3) {
                    // 已暂停
                    ivAnnexPause.setImageResource(R.drawable.annex_start)
                    ivAnnexPause.setOnClickListener {
                        CoroutineScope(Dispatchers.IO).launch {
                            AnnexDownloadHelp.startDownload(item)
                        }
                    }
                } else {
                    ivAnnexPause.setImageResource(R.drawable.annex_stop)
                    ivAnnexPause.setOnClickListener {
                        CoroutineScope(Dispatchers.IO).launch {
                            AnnexDownloadHelp.pauseDownload(item)
                            // 暂停
                            ivAnnexPause.post {
                                ivAnnexPause.setImageResource(R.drawable.annex_start)
                                ivAnnexPause.setOnClickListener {
                                    CoroutineScope(Dispatchers.IO).launch {
                                        AnnexDownloadHelp.startDownload(item)
                                    }
                                }
                            }
                        }
                    }
                }

                // 设置选中状态
                holder.itemView.isSelected = false
                holder.itemView.setPadding(
                    0,
                    DensityUtil.dpToPx(context, 9.0f),
                    DensityUtil.dpToPx(context, 12.0f),
                    DensityUtil.dpToPx(context, 4.0f),
                )
                // Only the last file of a cached group gets the selected state and 9dp bottom
                // padding instead of 4dp; every group is scanned on each bind.
                cache.forEach { (_, files) ->
                    val last = files.lastOrNull()
                    if (last == item) {
                        holder.itemView.isSelected = true
                        holder.itemView.setPadding(
                            0,
                            DensityUtil.dpToPx(context, 9.0f),
                            DensityUtil.dpToPx(context, 12.0f),
                            DensityUtil.dpToPx(context, 9.0f),
                        )
                    }
                }
            }

            is AnnexCourseInfo -> {
                // The course entry is serialized to JSON and passed to AnnexActivity along with 0.
                holder.itemView.setOnClickListener {
                    val infoString = GsonUtils.toJson(item)
                    AnnexActivity.toActivity(context, 0, infoString)
                }
            }
        }
    }

    /**
     * Receives the selection size after each change, or 0 when downloadSelect is null.
     */
    interface CountCallback {
        fun onCount(count: Int)
    }

    /**
     * Receives the header row that was tapped.
     */
    interface ExpandCallback {
        fun onExpand(item: AnnexInfo)
    }
}
