/*
 * Shows unfinished downloads in a list with an edit mode for selecting and deleting items, a
 * clear-all action and a start-all/pause-all toggle. Data arrives through notifyData, which
 * refills the backing list in place and then updates the action bar, the toggle button and the
 * empty view. Deletions split items by source, sending HXC items to HxcDownloadGateway and Tencent
 * items to DownloadHelp, then ask a hosting VideoCacheActivity to refresh. All coroutines share
 * one Job, which runs a polling loop that redraws rows while downloads are active and is cancelled
 * in onDetach and onDestroy.
 */
package com.tencent.liteav.demo.player.download

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.tencent.liteav.demo.player.R
import com.tencent.liteav.demo.superplayer.download.DownloadHelp
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadingFragment : Fragment(), CoroutineScope {
    internal var downloadingAdapter: DownloadingAdapter? = null
    /**
     * The same list instance is handed to the adapter in onCreateView, and notifyData clears and
     * refills it rather than replacing it.
     */
    private val downloadList by lazy { mutableListOf<DownloadListItem>() }
    private val job = Job()
    private var pollJob: Job? = null
    /**
     * True when at least one item is running, so the toggle offers pause-all; otherwise it offers
     * start-all.
     */
    private var isDownOrPauseAll = false
    /**
     * Plain launch calls run on the IO dispatcher under job, so UI work must switch to Main
     * explicitly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.superplayer_activity_edit_downloaded, container, false)
        val activityTitleBar = view.findViewById<View>(R.id.activity_title_bar)
        activityTitleBar.visibility = View.GONE
        val downloadActionBar = view.findViewById<View>(R.id.ll_download_action_bar)
        // notifyData may already have filled the list before the view existed, so the bar's
        // initial visibility is taken from the list.
        downloadActionBar.visibility = if (downloadList.isEmpty()) View.GONE else View.VISIBLE
        view.findViewById<FrameLayout>(R.id.fl_all_delete).setOnClickListener {
            val data = downloadingAdapter?.data ?: return@setOnClickListener
            if (data.isEmpty()) {
                ToastUtils.showShort("下载列表为空，无法清除视频缓存")
                return@setOnClickListener
            }
            DeleteDownloadDialog(requireActivity(), "您确定要清空全部视频缓存吗？") {
                // An item tagged HXC or TENCENT whose matching info is null is dropped by
                // mapNotNull and not deleted.
                val hxcInfos = data.filter { it.source == DownloadSource.HXC }.mapNotNull { it.hxcInfo }
                val txInfos = data.filter { it.source == DownloadSource.TENCENT }.mapNotNull { it.txInfo }
                DownloadLog.i("清空下载列表: total=${data.size}, hxc=${hxcInfos.size}, tx=${txInfos.size}")
                if (hxcInfos.isNotEmpty()) HxcDownloadGateway.deleteDownloads(hxcInfos)
                if (txInfos.isNotEmpty()) DownloadHelp.deleteDownloadFileList(txInfos)
                (activity as? VideoCacheActivity)?.forceRefreshDownloadListUi(200)
                // Re-applies the current edit state, which also resets the selection and the
                // delete counter when the edit bar is showing.
                setEditModel(view.findViewById<View>(R.id.ll_edit_bottom_bar).visibility == View.VISIBLE)
            }.show()
        }
        view.findViewById<TextView>(R.id.tv_all_select).setOnClickListener {
            val allCount = downloadingAdapter?.data?.size
            val selectCount = downloadingAdapter?.downloadSelect?.size
            // Both counts are nullable, so with no adapter they are both null, compare equal, and
            // the unselect call does nothing.
            if (allCount == selectCount) {
                downloadingAdapter?.unselectAllCourse()
            } else {
                downloadingAdapter?.selectAllCourse()
            }
        }
        view.findViewById<TextView>(R.id.tv_delete).setOnClickListener {
            val selectList = downloadingAdapter?.downloadSelect ?: return@setOnClickListener
            if (selectList.isEmpty()) {
                ToastUtils.showShort("请选择需要删除的视频")
                return@setOnClickListener
            }
            DeleteDownloadDialog(requireActivity(), "您确定要删除未完成下载的视频吗") {
                // Reads the selection again at confirm time because it may have changed while the
                // dialog was open.
                val latestSelect = downloadingAdapter?.downloadSelect ?: mutableListOf()
                val hxcInfos = latestSelect.filter { it.source == DownloadSource.HXC }.mapNotNull { it.hxcInfo }
                val txInfos = latestSelect.filter { it.source == DownloadSource.TENCENT }.mapNotNull { it.txInfo }
                DownloadLog.i("删除未完成下载: selected=${latestSelect.size}, hxc=${hxcInfos.size}, tx=${txInfos.size}")
                if (hxcInfos.isNotEmpty()) HxcDownloadGateway.deleteDownloads(hxcInfos)
                // The refresh below is given 200 only when HXC items were deleted and 0 otherwise.
                if (txInfos.isNotEmpty()) DownloadHelp.deleteDownloadFileList(txInfos)
                (activity as? VideoCacheActivity)?.forceRefreshDownloadListUi(
                    if (hxcInfos.isNotEmpty()) 200 else 0
                )
                // Stays in edit mode but starts a fresh empty selection, since the deleted items
                // are gone.
                setEditModel(true)
            }.show()
        }
        val rcyList = view.findViewById<RecyclerView>(R.id.rcy_list)
        rcyList.layoutManager = LinearLayoutManager(rcyList.context)
        downloadingAdapter = DownloadingAdapter(downloadList)
        rcyList.adapter = downloadingAdapter
        // With no item animator, the poll loop's repeated full redraws are not animated.
        rcyList.itemAnimator = null
        refreshAllDownloadBar(view)
        view.findViewById<View>(R.id.empty_view)?.visibility =
            if (downloadingAdapter?.data.isNullOrEmpty()) View.VISIBLE else View.GONE
        // Periodically refresh the list, more often while any item is running or waiting
        pollJob?.cancel()
        // The loop re-checks job.isActive, and cancelling job also cancels this child at its next
        // delay.
        pollJob = launch(job) {
            while (job.isActive) {
                // For example, the wait is 3200 while nothing is active or the fragment is hidden,
                // and 1800 after a redraw with active items.
                var refreshDelay = 3200L
                withContext(Dispatchers.Main) {
                    val activeCount = downloadingAdapter?.data
                        ?.count { it.isRunning || it.isWaiting } ?: 0
                    // Redraws only while resumed and visible with at least one running or waiting
                    // item, so a hidden fragment does no UI work.
                    if (isResumed && isVisible && activeCount > 0) {
                        downloadingAdapter?.notifyDataSetChanged()
                        refreshDelay = 1800L
                    }
                }
                delay(refreshDelay)
            }
        }
        return view
    }

    private fun refreshAllDownloadBar(view: View) {
        // Counts items that are not running against the total. With 3 items and 1 running, 2 != 3
        // gives true, so the toggle offers pause-all.
        isDownOrPauseAll = downloadList.filter { !it.isRunning }.size != downloadList.size
        val flAllDownload = view.findViewById<FrameLayout>(R.id.fl_all_download)
        flAllDownload ?: return
        // The view update runs on Main and is skipped once the activity is gone or destroyed.
        launch(Dispatchers.Main) {
            if (activity == null || requireActivity().isDestroyed) return@launch
            if (isDownOrPauseAll && downloadList.isNotEmpty()) {
                Glide.with(flAllDownload).load(R.drawable.superplayer_all_stop)
                    .into(flAllDownload.findViewById<ImageView>(R.id.fl_all_download_icon))
                flAllDownload.findViewById<TextView>(R.id.fl_all_download_text).text = "全部暂停"
            } else {
                Glide.with(flAllDownload).load(R.drawable.superplayer_all_start)
                    .into(flAllDownload.findViewById<ImageView>(R.id.fl_all_download_icon))
                flAllDownload.findViewById<TextView>(R.id.fl_all_download_text).text = "全部开始"
            }

            // An empty list gets a null listener, so the button does nothing.
            flAllDownload.setOnClickListener(
                if (downloadList.isEmpty()) null
                else View.OnClickListener {
                    // Iterates over a snapshot so that a notifyData call during the loop cannot
                    // change the items being walked.
                    val items = downloadList.toList()
                    if (!isDownOrPauseAll) {
                        DownloadLog.i("点击全部开始: count=${items.size}")
                        for (item in items) {
                            // Finished and already running items are skipped, so only idle
                            // unfinished ones are resumed.
                            if (!item.isFinished && !item.isRunning) item.resume()
                        }
                    } else {
                        DownloadLog.i("点击全部暂停: count=${items.size}")
                        for (item in items) {
                            if (item.isRunning) item.pause()
                        }
                    }
                }
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cancelling job also cancels pollJob and any pending UI launches.
        job.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    /**
     * Safe to call before the view exists: the list is stored and every view step is skipped
     * through view being null.
     */
    fun notifyData(downloadInfos: List<DownloadListItem>) {
        downloadList.clear()
        downloadList.addAll(downloadInfos)
        downloadingAdapter?.setList(downloadList)
        view?.findViewById<LinearLayout>(R.id.ll_download_action_bar)?.visibility =
            if (downloadInfos.isNotEmpty()) View.VISIBLE else View.GONE
        view?.let { refreshAllDownloadBar(it) }
        view?.findViewById<View>(R.id.empty_view)?.visibility =
            if (downloadingAdapter?.data.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Entering edit mode shows the bottom bar and wires a counter callback, and leaving it clears
     * both.
     */
    fun setEditModel(isEdit: Boolean) {
        if (isEdit) {
            // Each entry into edit mode starts with a new empty selection.
            downloadingAdapter?.downloadSelect = mutableListOf()
            view?.findViewById<LinearLayout>(R.id.ll_edit_bottom_bar)?.visibility = View.VISIBLE
            downloadingAdapter?.checkCountCallback = object : DownloadingAdapter.CountCallback {
                override fun onCount(count: Int) {
                    val deleteView = view?.findViewById<TextView>(R.id.tv_delete)
                    deleteView?.isEnabled = count > 0
                    deleteView?.text = if (count > 0) "删除(${count})" else "删除"
                    view?.findViewById<TextView>(R.id.tv_all_select)?.text =
                        if (count >= (downloadingAdapter?.data?.size ?: 0)) "取消全选" else "全选"
                }
            }
            // Sets the delete button and labels to the zero-selection state right away.
            downloadingAdapter?.checkCountCallback?.onCount(0)
        } else {
            downloadingAdapter?.checkCountCallback = null
            // With a null selection, the delete button's handler returns early without showing a
            // dialog.
            downloadingAdapter?.downloadSelect = null
            view?.findViewById<LinearLayout>(R.id.ll_edit_bottom_bar)?.visibility = View.GONE
        }
    }
}
