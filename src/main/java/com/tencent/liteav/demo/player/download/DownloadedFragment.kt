/*
 * Shows downloaded videos grouped by course, with an edit mode for selecting and deleting them.
 * notifyData rebuilds the shared courseList from flat DownloadListItem entries and hands it to the
 * adapter. The buttons created in onCreateView read the adapter's selection to drive select-all
 * and delete. Deletion splits the selected downloads by source, sends each group to its own
 * downloader, asks the host VideoCacheActivity to refresh, and restarts edit mode with an empty
 * selection.
 */
package com.tencent.liteav.demo.player.download

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.tencent.liteav.demo.player.R
import com.tencent.liteav.demo.superplayer.download.DownloadHelp
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class DownloadedFragment() : Fragment(), CoroutineScope {

    /**
     * The same list instance is given to the adapter in onCreateView, and notifyData clears and
     * refills it in place.
     */
    private val courseList: MutableList<CourseDownloadInfo> by lazy {
        ArrayList()
    }
    private var downloadAdapter: CourseDownloadedAdapter? = null

    private val job = Job()
    /**
     * Coroutines launched from this fragment run on the IO dispatcher and are cancelled together
     * when job is cancelled in onDestroy.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.superplayer_activity_edit_downloaded, container, false)
        val titleBar = view.findViewById<View>(R.id.activity_title_bar)
        titleBar.visibility = View.GONE

        view.findViewById<TextView>(R.id.tv_all_select).setOnClickListener {
            // When every course is selected, the click clears the selection; otherwise it selects
            // all. For example, 3 of 3 selected clears, 2 of 3 selected selects all. An empty list
            // with an empty selection also counts as all selected.
            if (downloadAdapter?.data?.size == downloadAdapter?.courseSelect?.size) {
                downloadAdapter?.unselectAllCourse()
            } else {
                downloadAdapter?.selectAllCourse()
            }
        }

        view.findViewById<TextView>(R.id.tv_delete).setOnClickListener {
            // courseSelect is null outside edit mode, so the click does nothing then.
            val courseSelect = this@DownloadedFragment.downloadAdapter?.courseSelect ?: return@setOnClickListener
            if (courseSelect.isEmpty()) {
                ToastUtils.showShort("请选择需要删除的课程")
            } else {
                DeleteDownloadDialog(
                    requireActivity() as Context, "您确定要删除这些视频缓存吗？"
                ) {
                    // A course with 2 HXC downloads and 1 TENCENT download gives an hxcList of 2
                    // and a txList of 1. Items whose matching info is null are dropped by
                    // mapNotNull.
                    val all = courseSelect.flatMap { it.downloads }
                    val hxcList = all
                        .filter { it.source == DownloadSource.HXC }
                        .mapNotNull { it.hxcInfo }
                    val txList = all
                        .filter { it.source == DownloadSource.TENCENT }
                        .mapNotNull { it.txInfo }
                    // Each deleter is called only when its group has at least one item.
                    if (hxcList.isNotEmpty()) {
                        HxcDownloadGateway.deleteDownloads(hxcList)
                    }
                    if (txList.isNotEmpty()) {
                        DownloadHelp.deleteDownloadFileList(txList)
                    }
                    // 删除了 HXC 项时稍作延迟再刷新列表
                    (activity as? VideoCacheActivity)?.forceRefreshDownloadListUi(
                        if (hxcList.isNotEmpty()) 200L else 0L
                    )
                    // Replaces the selection with a fresh empty list and reports a count of 0,
                    // which disables the delete button and resets its label.
                    setEditModel(true)
                }.show()
            }
        }

        val rcyList: RecyclerView = view.findViewById(R.id.rcy_list)
        rcyList.layoutManager = LinearLayoutManager(rcyList.context)

        downloadAdapter = CourseDownloadedAdapter(courseList)
        rcyList.adapter = downloadAdapter

        // 设置空布局
        val emptyView = view.findViewById<View>(R.id.empty_view)
        if (emptyView != null) {
            // isEmpty() != false is also true when the adapter or its data is null, so the empty
            // view shows in that case too.
            emptyView.visibility = if (downloadAdapter?.data?.isEmpty() != false) View.VISIBLE else View.GONE
        }

        return view
    }

    /**
     * Groups items by courseId in order of first appearance. For example, ids A, B, A give course
     * A with two downloads and course B with one. If this runs before onCreateView, only
     * courseList is filled, and the adapter is later built from it.
     */
    fun notifyData(downloadInfos: List<DownloadListItem>) {
        courseList.clear()

        for (item in downloadInfos) {
            var course = courseList.firstOrNull {
                it.courseId == item.courseId
            }
            if (course == null) {
                course = CourseDownloadInfo(item.courseId, mutableListOf(item))
                courseList.add(course)
            } else {
                course.downloads.add(item)
            }
        }
        downloadAdapter?.setList(courseList)
        
        // 检查空布局显示状态
        val emptyView = view?.findViewById<View>(R.id.empty_view)
        if (emptyView != null) {
            emptyView.visibility = if (downloadAdapter?.data?.isEmpty() != false) View.VISIBLE else View.GONE
        }
    }

    /**
     * true starts a new empty selection, shows the bottom bar and reports a count of 0. false
     * nulls the selection and hides the bar.
     */
    fun setEditModel(isEdit: Boolean) {
        if (isEdit) {
            downloadAdapter?.courseSelect = ArrayList()
            val llEditBottomBar = view?.findViewById<LinearLayout>(R.id.ll_edit_bottom_bar)
            llEditBottomBar?.visibility = View.VISIBLE
            downloadAdapter?.setCheckCountCallback(object : DownloadingAdapter.CountCallback {
                override fun onCount(checkCount: Int) {
                    // view is null once the fragment's view is gone, and then the labels are left
                    // untouched.
                    view?.let { v ->
                        v.findViewById<TextView>(R.id.tv_delete)?.apply {
                            isEnabled = checkCount > 0
                            text = if (checkCount > 0) "删除($checkCount)" else "删除"
                        }
                        v.findViewById<TextView>(R.id.tv_all_select)?.apply {
                            val total = downloadAdapter?.data?.size ?: 0
                            // With 2 of 5 checked, the labels read "删除(2)" and "全选". With 5 of 5
                            // checked, the select-all label reads "取消全选". With no data, 0 >= 0
                            // also gives "取消全选".
                            text = if (checkCount >= total) "取消全选" else "全选"
                        }
                    }
                }
            })
            downloadAdapter?.checkCountCallback?.onCount(0)
        } else {
            downloadAdapter?.courseSelect = null
            val llEditBottomBar = view?.findViewById<LinearLayout>(R.id.ll_edit_bottom_bar)
            llEditBottomBar?.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }
}
