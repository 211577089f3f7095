/*
 * Shows the unfinished downloads in a RecyclerView, with bulk start or pause, select-all,
 * delete-selected and clear-all actions. Each deletion is sent to HxcDownloadGateway or
 * DownloadHelp according to the item's source. The host pushes items through notifyData, which
 * refills the shared downloadList behind the adapter and redraws the action bar and the empty
 * view. The fragment is its own CoroutineScope on Dispatchers.IO plus one Job. A polling loop
 * started in onCreateView repaints on Main while any item is running or waiting. setEditModel
 * switches the adapter's selection list and count callback on or off.
 */
package com.selrivia.coral.profile.download

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selrivia.coral.R
import com.selrivia.phone.tuicore.component.imageEngine.impl.GlideEngine
import com.selrivia.phone.tuicore.util.ToastUtil
import com.tencent.liteav.demo.superplayer.download.DownloadHelp
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

class DownloadingFragment : Fragment(), CoroutineScope {
    /**
     * Parent of every coroutine launched here. Cancelling it in onDetach or onDestroy also ends
     * the poll loop, whose while condition reads job.isActive.
     */
    private val job = Job()
    /**
     * The same list instance is handed to DownloadingAdapter and to setList, and notifyData
     * refills it in place.
     */
    private val downloadList: MutableList<DownloadListItem> by lazy {
        mutableListOf()
    }
    var downloadingAdapter: DownloadingAdapter? = null
    /**
     * True when at least one item is running, so the bulk button acts as pause-all. Example: with
     * 3 items and 1 running, 2 are not running, 3 != 2 gives true, and the button shows pause-all.
     */
    private var isDownOrPauseAll = false
    /**
     * Kept so a second onCreateView can cancel the earlier loop before starting a new one.
     */
    private var pollJob: Job? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val downloadingView = inflater.inflate(
            R.layout.activity_edit_downloaded, container,
            false
        )
        downloadingView.findViewById<View>(R.id.activity_title_bar).visibility = View.GONE
        val downloadActionBar = downloadingView.findViewById<View>(R.id.ll_download_action_bar)
        // The list is empty here unless notifyData has already run, so the action bar stays hidden
        // until items arrive.
        downloadActionBar.visibility = if (downloadList.isEmpty()) View.GONE else View.VISIBLE
        downloadingView.findViewById<FrameLayout>(R.id.fl_all_delete).setOnClickListener {
            val list = downloadingAdapter?.data
            if (list != null) {
                if (list.isEmpty()) {
                    ToastUtil.toastShortMessage("下载列表为空，无法清除视频缓存")
                    return@setOnClickListener
                }
                DeleteDownloadDialog(requireActivity(), "您确定要清空全部视频缓存吗？") {
                    // 统一清空：按 source 分组，各自走对应的删除通道
                    val hxcItems = list.filter { it.source == DownloadSource.HXC }
                    val hxcInfos = hxcItems.mapNotNull { it.hxcInfo }
                    val txItems = list.filter { it.source == DownloadSource.TENCENT }
                    val txInfos = txItems.mapNotNull { it.txInfo }
                    DownloadLog.i("清空下载列表: total=${list.size}, hxc=${hxcInfos.size}, tx=${txInfos.size}")
                    if (hxcInfos.isNotEmpty()) HxcDownloadGateway.deleteDownloads(hxcInfos)
                    if (txInfos.isNotEmpty()) DownloadHelp.deleteDownloadFileList(txInfos)
                    // 清空后触发强制刷新
                    (activity as? VideoCacheActivity)?.forceRefreshDownloadListUi(200L)
                    // Keeps the current edit state. If the bottom bar is visible, edit mode is
                    // entered again, which resets the selection to empty. Otherwise the selection
                    // state is cleared.
                    val ll = downloadingView.findViewById<View>(R.id.ll_edit_bottom_bar)
                    setEditModel(ll.isVisible)
                }.show()
            }

        }
        downloadingView.findViewById<TextView>(R.id.tv_all_select).setOnClickListener {
            // If both sizes are null because there is no adapter, they count as equal and the
            // unselect branch runs. With data present but downloadSelect null, the sizes differ
            // and select-all runs.
            if (downloadingAdapter?.data?.size == downloadingAdapter?.downloadSelect?.size) {
                downloadingAdapter?.unselectAllCourse()
            } else {
                downloadingAdapter?.selectAllCourse()
            }
        }
        downloadingView.findViewById<TextView>(R.id.tv_delete).setOnClickListener {
            val selectItems = downloadingAdapter?.downloadSelect
            if (selectItems != null) {
                if (selectItems.isEmpty()) {
                    ToastUtil.toastShortMessage("请选择需要删除的视频")
                    return@setOnClickListener
                }
                DeleteDownloadDialog(requireActivity(), "您确定要删除未完成下载的视频吗") {
                    // The selection is read again when the user confirms, so any change made while
                    // the dialog was open is what gets deleted.
                    val list = downloadingAdapter?.downloadSelect ?: mutableListOf()
                    // 按 source 分组，删除走对应通道
                    val hxcItems = list.filter { it.source == DownloadSource.HXC }
                    val hxcInfos = hxcItems.mapNotNull { it.hxcInfo }
                    val txItems = list.filter { it.source == DownloadSource.TENCENT }
                    val txInfos = txItems.mapNotNull { it.txInfo }
                    DownloadLog.i("删除未完成下载: selected=${list.size}, hxc=${hxcInfos.size}, tx=${txInfos.size}")
                    if (hxcInfos.isNotEmpty()) HxcDownloadGateway.deleteDownloads(hxcInfos)
                    if (txInfos.isNotEmpty()) DownloadHelp.deleteDownloadFileList(txInfos)
                    // 删除后强制刷新列表，含 HXC 任务时延迟 200ms
                    (activity as? VideoCacheActivity)?.forceRefreshDownloadListUi(if (hxcInfos.isNotEmpty()) 200L else 0L)
                    // Clears the selection and resets the delete and select-all labels, while
                    // staying in edit mode.
                    setEditModel(true)

                }.show()
            }
        }
        val mRcyView = downloadingView.findViewById<RecyclerView>(R.id.rcy_list)
        val mLayoutManager = LinearLayoutManager(mRcyView.context)
        mRcyView.layoutManager = mLayoutManager
        downloadingAdapter = DownloadingAdapter(downloadList)
        mRcyView.adapter = downloadingAdapter
        // With no item animator, the frequent notifyDataSetChanged calls from the poll loop do not
        // run change animations on every row.
        mRcyView.itemAnimator = null
        refreshAllDownloadBar(downloadingView)

        val emptyView = downloadingView.findViewById<View>(R.id.empty_view)
        if (emptyView != null) {
            // The check != false treats a null adapter or null data as empty, so the empty view is
            // shown.
            emptyView.visibility = if (downloadingAdapter?.data?.isEmpty() != false) View.VISIBLE else View.GONE
        }
        pollJob?.cancel()
        // Runs on IO, and each check hops to Main to touch the adapter. The loop waits 1800 ms
        // after a repaint and 3200 ms when nothing is running or waiting. Cancelling pollJob
        // interrupts the delay.
        pollJob = launch {
            while (job.isActive) {
                var nextDelayMs = 3200L
                withContext(Dispatchers.Main) {
                    // 运行态轮询：只在可见且存在运行/等待任务时刷新
                    if (isResumed && isVisible && downloadingView != null &&
                        downloadingAdapter?.data?.any { it.isRunning() || it.isWaiting() } == true
                    ) {
                        downloadingAdapter?.notifyDataSetChanged()
                        nextDelayMs = 1800L
                    }
                }
                delay(nextDelayMs)
            }
        }
        return downloadingView
    }

    private fun refreshAllDownloadBar(view: View) {
        // Counts the items that are not running. Any difference from the full size means some item
        // is running.
        val item = downloadList.filter { !it.isRunning() }
        isDownOrPauseAll = downloadList.size != (item.size)
        val allDownload = view.findViewById<FrameLayout>(R.id.fl_all_download)
        if (allDownload != null) {
            // Posted to Main because the scope defaults to IO. The UI is left alone if the
            // activity is missing or destroyed.
            launch(Dispatchers.Main) {
                val current = activity
                if (current == null || current.isDestroyed) return@launch
                if (isDownOrPauseAll && downloadList.isNotEmpty()) {
                    GlideEngine.loadImage(allDownload.findViewById<ImageView>(R.id.fl_all_download_icon), R.drawable.all_stop)
                    allDownload.findViewById<TextView>(R.id.fl_all_download_text).text =
                        "全部暂停"
                } else {
                    GlideEngine.loadImage(allDownload.findViewById<ImageView>(R.id.fl_all_download_icon), R.drawable.all_start)
                    allDownload.findViewById<TextView>(R.id.fl_all_download_text).text =
                        "全部开始"
                }
                // With an empty list the listener is removed. Otherwise a click acts on a snapshot
                // of the list, using the flag as it was set on the last refresh. The label only
                // changes when refreshAllDownloadBar runs again.
                allDownload.setOnClickListener(
                    if (downloadList.isEmpty()) null else View.OnClickListener {
                        val list = downloadList.toList()
                        if (!isDownOrPauseAll) {
                            DownloadLog.i("点击全部开始: count=${list.size}")
                            for (m in list) {
                                // Resumes every item that is neither finished nor running.
                                if (!m.isFinished() && !m.isRunning()) {
                                    m.resume()
                                }
                            }
                        } else {
                            DownloadLog.i("点击全部暂停: count=${list.size}")
                            for (m in list) {
                                if (m.isRunning()) {
                                    m.pause()
                                }
                            }
                        }
                    }
                )
            }
        }

    }

    /**
     * Before the view exists, view and the adapter are null, so only downloadList is filled.
     * onCreateView later builds the adapter and the bar from it.
     */
    fun notifyData(downloadInfos: List<DownloadListItem>) {
        downloadList.clear()
        downloadList.addAll(downloadInfos)
        downloadingAdapter?.setList(downloadList)
        view?.findViewById<LinearLayout>(R.id.ll_download_action_bar)?.visibility =
            if (downloadInfos.isEmpty()) View.GONE else View.VISIBLE
        view?.let { refreshAllDownloadBar(it) }

        // show/hide empty view
        val emptyView = view?.findViewById<View>(R.id.empty_view)
        if (emptyView != null) {
            emptyView.visibility = if (downloadingAdapter?.data?.isEmpty() != false) View.VISIBLE else View.GONE
        }
    }

     /**
      * Edit mode on installs a fresh empty selection, shows the bottom bar and a count callback,
      * then calls onCount(0) to set the starting labels. Edit mode off nulls the selection and the
      * callback.
      */
     fun setEditModel(isEdit: Boolean) {
        if (isEdit) {
            downloadingAdapter?.downloadSelect = mutableListOf()
            view?.findViewById<LinearLayout>(R.id.ll_edit_bottom_bar)?.visibility = View.VISIBLE
            downloadingAdapter?.checkCountCallback =
                object : DownloadingAdapter.CountCallback {
                    override fun onCount(size: Int) {
                        view?.findViewById<TextView>(R.id.tv_delete)?.let {
                            it.isEnabled = size > 0
                            it.text = if (size > 0) "删除($size)" else "删除"
                        }
                        view?.findViewById<TextView>(R.id.tv_all_select)?.let {
                            // Example: with 5 items, selecting 5 shows the cancel-all label. With
                            // 0 items, 0 >= 0 also shows it.
                            it.text =
                                if (size >= (downloadingAdapter?.data?.size ?: 0)) "取消全选" else "全选"
                        }
                    }
                }
            downloadingAdapter?.checkCountCallback?.onCount(0)
        } else {
            downloadingAdapter?.checkCountCallback = null
            downloadingAdapter?.downloadSelect = null
            view?.findViewById<LinearLayout>(R.id.ll_edit_bottom_bar)?.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        // Only the poll loop is stopped here, since it refers to this view. job stays alive for a
        // later view.
        pollJob?.cancel()
        pollJob = null
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        job.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // job is also cancelled in onDetach. Cancelling an already cancelled Job has no further
        // effect.
        job.cancel()
    }

    /**
     * Coroutines run on IO by default. Each launch or withContext that touches views switches to
     * Main explicitly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

}
