/*
 * Shows finished downloads grouped by course, with an edit mode for selecting and deleting whole
 * courses. The host calls notifyData to regroup flat download items by courseId into courseList,
 * which the adapter shares, and the empty view is updated both when the view is created and after
 * each refresh. setEditModel switches the adapter's selection between a fresh list and null and
 * installs a count callback that drives the delete and select-all labels. Deleting splits the
 * selected courses' downloads by source, passes each group to its own deletion call, asks the host
 * activity to refresh, then clears the selection.
 */
package com.selrivia.coral.profile.download

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selrivia.coral.R
import com.selrivia.phone.tuicore.util.ToastUtil
import com.tencent.liteav.demo.superplayer.download.DownloadHelp
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class DownloadedFragment: Fragment(), CoroutineScope {

    /**
     * The same list instance is handed to the adapter and is cleared and refilled in place by
     * notifyData.
     */
    private val courseList by lazy { mutableListOf<CourseDownloadInfo>() }
    private var downloadAdapter : CourseDownloadedAdapter ?= null
    /**
     * Parent job of this scope, cancelled in onDestroy.
     */
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.activity_edit_downloaded, container, false)


        // 隐藏标题栏
        val titleBar = view.findViewById<View>(R.id.activity_title_bar)
        titleBar.visibility = View.GONE


        // 全选/取消全选
        view.findViewById<TextView>(R.id.tv_all_select).setOnClickListener {
            // When every course is selected, e.g. 3 of 3, the tap clears the selection; otherwise
            // it selects all.
            if (downloadAdapter?.data?.size == downloadAdapter?.courseSelect?.size ){
                downloadAdapter?.unselectAllCourse()
            } else{
                downloadAdapter?.selectAllCourse()
            }
        }

        // 删除
        view.findViewById<TextView>(R.id.tv_delete).setOnClickListener {
            // Copied into a local so the null check smart-casts for the rest of the lambda.
            val downloadAdapter = downloadAdapter
            if (downloadAdapter == null) return@setOnClickListener
            // Outside edit mode the selection is null, so the tap does nothing.
            val selectList = downloadAdapter.courseSelect ?: return@setOnClickListener
            if (selectList.isEmpty()) {
                ToastUtil.toastShortMessage("请选择需要删除的课程")
                return@setOnClickListener
            }

            DeleteDownloadDialog(requireActivity(), "您确定要删除这些视频缓存吗？") {
                // Flattens downloads of all selected courses, e.g. courses with 2 and 3 items give
                // 5 entries.
                val allDownloads = selectList.map { it.downloads }.flatten()
                // Items of a matching source whose info object is null are dropped by mapNotNull
                // and not deleted.
                val hxcList = allDownloads
                    .filter { it.source == DownloadSource.HXC }
                    .mapNotNull { it.hxcInfo }
                val txList = allDownloads
                    .filter { it.source == DownloadSource.TENCENT }
                    .mapNotNull { it.txInfo }

                if (hxcList.isNotEmpty()) {
                    HxcDownloadGateway.deleteDownloads(hxcList)
                }
                if (txList.isNotEmpty()) {
                    DownloadHelp.deleteDownloadFileList(txList)
                }

                // 通知外层刷新下载列表
                (activity as? VideoCacheActivity)?.forceRefreshDownloadListUi(
                    if (hxcList.isNotEmpty()) 200L else 0L
                )
                // Stays in edit mode but starts a new empty selection and resets the counters to
                // 0.
                setEditModel(true)
            }.show()
        }

        // 创建Adapter
        val downloadRcv = view.findViewById<RecyclerView>(R.id.rcy_list)
        downloadRcv.layoutManager = LinearLayoutManager(downloadRcv.context)
        downloadAdapter = CourseDownloadedAdapter(courseList)
        downloadRcv.adapter = downloadAdapter

        view.findViewById<View>(R.id.empty_view)?.visibility =
            if (downloadAdapter?.data.isNullOrEmpty()) View.VISIBLE else View.GONE
        return view
    }

    /**
     * Groups items by courseId in first-seen order, e.g. ids A, B, A give two courses with A
     * holding two items; each lookup scans courseList linearly.
     */
    fun notifyData(downloadInfos : List<DownloadListItem>) {
        courseList.clear()
        downloadInfos.forEach {
            val courseDownloadInfo = courseList.firstOrNull { course -> course.courseId == it.courseId }
            if (courseDownloadInfo == null) {
                courseList.add(CourseDownloadInfo(it.courseId, mutableListOf(it)))
            } else {
                courseDownloadInfo.downloads.add(it)
            }
        }

        downloadAdapter?.setList(courseList)
        // 更新空视图状态
        view?.findViewById<View>(R.id.empty_view)?.visibility =
            if (downloadAdapter?.data.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    fun setEditModel(isEdit: Boolean) {
        if (isEdit) {    // 设置编辑状态
            // A non-null list marks edit mode; the adapter reports selection size through
            // checkCountCallback.
            downloadAdapter?.courseSelect = ArrayList()
            view?.findViewById<LinearLayout>(R.id.ll_edit_bottom_bar)?.visibility = View.VISIBLE
            downloadAdapter?.checkCountCallback = object : DownloadingAdapter.CountCallback{
                override fun onCount(count: Int) {
                    // 选中计数更新
                    val deleteBtn = view?.findViewById<TextView>(R.id.tv_delete)
                    deleteBtn?.isEnabled = count > 0
                    deleteBtn?.text = if (count > 0) "删除($count)" else "删除"

                    // 更新全选按钮状态
                    val selectAllBtn = view?.findViewById<TextView>(R.id.tv_all_select)
                    val totalCount = downloadAdapter?.data?.size ?: 0
                    // Uses >=, so with no courses and a count of 0 the label already reads
                    // deselect-all.
                    selectAllBtn?.text = if (count >= totalCount) "取消全选" else "全选"

                }
            }
            // Initial call with 0 disables the delete button and resets both labels.
            downloadAdapter?.checkCountCallback?.onCount(0)
        } else {            // 退出编辑状态
            // Null selection marks view mode, which the delete handler checks before acting.
            downloadAdapter?.courseSelect = null
            view?.findViewById<LinearLayout>(R.id.ll_edit_bottom_bar)?.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels coroutines in this scope once the fragment is destroyed.
        job.cancel()
    }
}
