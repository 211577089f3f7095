/*
 * Shows the finished downloads of one course, named by the "courseId" intent extra, and lets the
 * user select and delete them. Items come from DownloadListItem.all(), are filtered to that course
 * and to finished entries, sorted, and handed to the adapter on the UI thread. The list is rebuilt
 * on resume and whenever the HXC gateway or DownloadHelp reports a change; both listeners are set
 * in onResume and handed null in onPause. Edit mode, toggled from the title bar, gives the adapter
 * a fresh selection list and a count callback that drives the bottom bar's labels.
 */
package com.selrivia.coral.profile.download

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrivia.coral.R
import com.selrivia.phone.tuicore.component.TitleBarLayout
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout
import com.selrivia.phone.tuicore.util.ToastUtil
import com.tencent.liteav.demo.superplayer.download.DownloadHelp
import com.tencent.liteav.demo.superplayer.download.DownloadInfo
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadInfo
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadListener
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * 编辑已缓存页
 */
class EditDownloadedActivity : BaseLightActivity(), CoroutineScope {

    private var mTitleBar: TitleBarLayout? = null
    /**
     * Flipped only by the title bar's right button; deletion calls setEditModel(true) without
     * touching this flag.
     */
    private var isEditModel  = false
    /**
     * The adapter is built with this same list, and each refresh clears and refills it in place
     * before passing it to setList.
     */
    private val downloadList: MutableList<DownloadListItem> by lazy { mutableListOf() }
    private var downloadAdapter: DownloadedAdapter? = null
    /**
     * Parent job of coroutineContext, cancelled in onDestroy.
     */
    private val job = Job()

    fun refreshCourseFinishedList(courseId: String?) {
        // Chapters sort numerically, so "2" comes before "10"; ties fall back to videoId, then
        // videoName.
        val list = DownloadListItem.all()
            .filter { it.courseId == courseId && it.isFinished() }
            .sortedWith(compareBy({ parseChapterIdForSort(it.chapterId) }, { it.videoId }, { it.videoName }))
        DownloadLog.d("刷新课程已缓存列表: courseId=$courseId, size=${list.size}")
        downloadList.clear()
        downloadList.addAll(list)
        // Adapter and empty view are touched only on the main thread, whichever thread called the
        // refresh.
        runOnUiThread {
            downloadAdapter?.setList(downloadList)
            findViewById<View>(R.id.empty_view)?.let {
                // The `!= false` check treats a null adapter or null data as empty, so the empty
                // view shows then too.
                it.visibility = if (downloadAdapter?.data?.isEmpty() != false) View.VISIBLE else View.GONE
            }
        }
    }

    private fun parseChapterIdForSort(chapterId: String?): Long {
        // Blank or non-numeric chapter ids get Long.MAX_VALUE and sort last; " 12 " trims to 12,
        // "a3" goes last.
        if (chapterId.isNullOrBlank()) return Long.MAX_VALUE
        return chapterId.trim().toLongOrNull() ?: Long.MAX_VALUE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_downloaded)
        initTitleBar()

        val rcyList = findViewById<RecyclerView>(R.id.rcy_list)
        rcyList.layoutManager = LinearLayoutManager(rcyList.context)
        downloadAdapter = DownloadedAdapter(downloadList)
        rcyList.adapter = downloadAdapter

        // 底部全选/删除按钮逻辑
        findViewById<TextView>(R.id.tv_all_select).setOnClickListener {
            // Sizes are compared as nullable Ints; outside edit mode the selection is null, so
            // this never matches and selectAllCourse runs.
            if (downloadAdapter?.data?.size == downloadAdapter?.downloadInfoSelect?.size) {
                downloadAdapter?.unselectAllCourse()
            } else {
                downloadAdapter?.selectAllCourse()
            }
        }

        findViewById<TextView>(R.id.tv_delete).setOnClickListener {
            // A null selection means edit mode is off, so the tap does nothing.
            val selected = downloadAdapter?.downloadInfoSelect ?: return@setOnClickListener
            if (selected.isEmpty()) {
                ToastUtil.toastShortMessage("请选择需要删除的视频")
                return@setOnClickListener
            }
            val dialog = DeleteDownloadDialog(
                this,
                "您确定要删除这些视频缓存吗？",
                View.OnClickListener {
                    // Snapshot taken because setEditModel(true) below replaces the adapter's
                    // selection list.
                    val selectedItems = selected.toList()
                    // Items are split by source; mapNotNull drops any item whose info object for
                    // that source is null.
                    val hxcItems = selectedItems.filter { it.source == DownloadSource.HXC }.mapNotNull { it.hxcInfo }
                    val txItems = selectedItems.filter { it.source == DownloadSource.TENCENT }.mapNotNull { it.txInfo }
                    DownloadLog.i("课程页删除缓存: selected=${selectedItems.size}, hxc=${hxcItems.size}, tx=${txItems.size}")
                    if (hxcItems.isNotEmpty()) HxcDownloadGateway.deleteDownloads(hxcItems)
                    if (txItems.isNotEmpty()) DownloadHelp.deleteDownloadFileList(txItems)
                    // 删除后立即刷新列表
                    refreshCourseFinishedList(intent.getStringExtra("courseId"))
                    // 清空已选项
                    setEditModel(true)
                }
            )
            dialog.show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Read once per resume and captured by both listeners below.
        val courseId = intent.getStringExtra("courseId")
        // HXC 数据变更回调
        HxcDownloadGateway.setListener(object : HxcDownloadListener {
            override fun onDownloadListChanged(allInfos: List<HxcDownloadInfo>) {
                DownloadLog.d("课程页收到HXC回调: size=${allInfos.size}, courseId=$courseId")
                refreshCourseFinishedList(courseId)
            }

            override fun onProgressUpdate(info: HxcDownloadInfo) {
                // 课程页不展示进度
            }

            override fun onStatusChanged(info: HxcDownloadInfo) {
                // 课程页不处理状态变化
            }
        })
        // 腾讯数据变更回调
        DownloadHelp.registerChangeCallback(object : DownloadHelp.DownloadChangeCallback {
            override fun onDownloadListCallback(infos: List<DownloadInfo>?) {
                DownloadLog.d("课程页收到腾讯回调: size=${infos?.size ?: 0}, courseId=$courseId")
                refreshCourseFinishedList(courseId)
            }
        })
        // 刷新列表
        refreshCourseFinishedList(courseId)
        // onResume runs on the main thread, so runOnUiThread inside the refresh has already run
        // setList by this point.
        downloadAdapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        // Both sources get null so no refresh is requested while paused; onResume installs the
        // listeners again.
        HxcDownloadGateway.setListener(null)
        DownloadHelp.registerChangeCallback(null)
    }

    private fun setEditModel(editModel: Boolean) {
        if (editModel) {
            // A new empty list on every entry, which is also how the selection is cleared after a
            // delete.
            downloadAdapter?.downloadInfoSelect = mutableListOf()
            findViewById<LinearLayout>(R.id.ll_edit_bottom_bar)?.visibility = View.VISIBLE
            downloadAdapter?.checkCountCallback = object : DownloadingAdapter.CountCallback {
                override fun onCount(count: Int) {
                    findViewById<TextView>(R.id.tv_delete)?.let { tvDelete ->
                        tvDelete.isEnabled = count > 0
                        tvDelete.text = if (count > 0) "删除($count)" else "删除"
                    }
                    findViewById<TextView>(R.id.tv_all_select)?.let { tvAllSelect ->
                        val totalCount = downloadAdapter?.data?.size ?: 0
                        // With 3 items, a count of 3 shows "取消全选"; an empty list with count 0 also
                        // shows it, since 0 >= 0.
                        tvAllSelect.text = if (count >= totalCount) "取消全选" else "全选"
                    }
                }
            }
            // Initial call sets the delete button to disabled "删除" and the select-all label for
            // zero selected.
            downloadAdapter?.checkCountCallback?.onCount(0)
        } else {
            // Null selection marks edit mode off; the select-all and delete handlers rely on it.
            downloadAdapter?.downloadInfoSelect = null
            findViewById<LinearLayout>(R.id.ll_edit_bottom_bar)?.visibility = View.GONE
        }
    }


    private fun initTitleBar() {
        mTitleBar = findViewById(R.id.activity_title_bar)
        mTitleBar?.setOnLeftClickListener { finish() }

        mTitleBar?.setTitle("视频缓存", ITitleBarLayout.Position.MIDDLE)
        mTitleBar?.rightTitle?.visibility = View.VISIBLE
        mTitleBar?.rightIcon?.visibility = View.GONE
        mTitleBar?.rightTitle?.text = "编辑"
        mTitleBar?.setOnRightClickListener {
            // The flag decides both the bottom bar's state and the button text set below.
            isEditModel = !isEditModel
            setEditModel(isEditModel)
            mTitleBar?.rightTitle?.text = if (isEditModel) "取消" else "编辑"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job
}
