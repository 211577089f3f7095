/*
 * Shows the finished downloads of one course, whose id comes from the "courseId" intent extra,
 * merged from two download back ends (HXC and Tencent) through DownloadListItem. Each refresh
 * filters and sorts all items, then refills the single list the adapter was built with. While the
 * activity is resumed, change callbacks from both back ends trigger that refresh; onPause removes
 * them. The title button toggles edit mode, which gives the adapter a selection list and a count
 * callback that drives the select-all and delete buttons. Delete splits the selection by source
 * and hands each part to its own back end.
 */
package com.tencent.liteav.demo.player.download

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.tencent.liteav.demo.player.R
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
 * Coroutine scope runs on the IO dispatcher and is tied to job, which onDestroy cancels.
 */
class EditDownloadedActivity : AppCompatActivity(), CoroutineScope {

    private var downloadAdapter: DownloadedAdapter? = null

    private val job = Job()

    /**
     * The adapter holds this same instance, so refreshes must mutate it in place rather than
     * reassign it.
     */
    private val downloadList: MutableList<DownloadListItem> by lazy { mutableListOf() }

    /**
     * Flipped only by the title button; the delete handler re-enters edit mode without touching
     * it.
     */
    private var isEditModel = false

    /**
     * 刷新指定课程下的已缓存视频列表
     * @param courseId 课程ID
     */
    fun refreshCourseFinishedList(courseId: String?) {
        // 获取本课程已完成的下载项，按章节ID、视频ID、视频名称排序
        val list = DownloadListItem.all()
            .asSequence()
            .filter { it.courseId == courseId && it.isFinished }
            .sortedWith(compareBy<DownloadListItem>({ parseChapterIdForSort(it.chapterId) }, { it.videoId }, { it.videoName }))
            .toList()
        // Sort example: chapter ids "10", "2" and "x" come out as 2, 10, x, because numeric
        // parsing avoids string order and unparsable ids go last.
        DownloadLog.d("刷新课程已缓存列表: courseId=$courseId, size=${list.size}")
        //清空重新赋值，不能重新new 一个list，不然adapter绑定的数据不变
        this.downloadList.clear()
        this.downloadList.addAll(list)
        // Refresh can be called from back-end callbacks, so the adapter and empty-view updates are
        // posted to the UI thread.
        runOnUiThread {
            downloadAdapter?.setList(this.downloadList)
            findViewById<View>(R.id.empty_view)?.let {
                // The `!= false` check also treats a null adapter or null data as empty, which
                // shows the empty view.
                it.visibility = if (downloadAdapter?.getData()?.isEmpty() != false) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * 解析章节ID用于排序
     */
    private fun parseChapterIdForSort(chapterId: String?): Long {
        // Blank or non-numeric ids map to Long.MAX_VALUE and sort after all numeric chapters. Ties
        // are then broken by videoId and videoName.
        if (chapterId.isNullOrBlank()) return Long.MAX_VALUE
        return chapterId.trim().toLongOrNull() ?: Long.MAX_VALUE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.superplayer_activity_edit_downloaded)
        initTitleBar()
        findViewById<RecyclerView>(R.id.rcy_list).also {
            it.layoutManager = LinearLayoutManager(it.context)
            downloadAdapter = DownloadedAdapter(downloadList)

            it.adapter = downloadAdapter
        }
        //全选按钮
        findViewById<TextView>(R.id.tv_all_select).setOnClickListener {
            val downloadSize = downloadAdapter?.getData()?.size
            val selectSize = downloadAdapter?.getDownloadInfoSelect()?.size
            // This compares counts only. With 5 items and 5 selected it clears the selection; any
            // smaller count selects everything.
            if (downloadSize == selectSize) {
                downloadAdapter?.unselectAllCourse()
            } else {
                downloadAdapter?.selectAllCourse()
            }
        }

        findViewById<TextView>(R.id.tv_delete).setOnClickListener {
            val selectList = downloadAdapter?.getDownloadInfoSelect()
            // Nothing happens when the adapter returns no selection list.
            if (selectList != null) {
                if (selectList.isEmpty()) {
                    ToastUtils.showShort("请选择需要删除的视频")
                } else {
                    DeleteDownloadDialog(this, "您确定要删除这些视频缓存吗？") {
                        // This takes a snapshot of the selection before the refresh and
                        // setEditModel below replace the adapter's selection.
                        val selected = selectList.toList()
                        // Items whose source-specific info is null are dropped from deletion.
                        val hxcInfos = selected.filter { it.source == DownloadSource.HXC }.mapNotNull { it.getHxcInfo() }
                        val txInfos = selected.filter { it.source == DownloadSource.TENCENT }.mapNotNull { it.getTxInfo() }
                        DownloadLog.i("课程页删除缓存: selected=${selected.size}, hxc=${hxcInfos.size}, tx=${txInfos.size}")
                        if (hxcInfos.isNotEmpty()) HxcDownloadGateway.deleteDownloads(hxcInfos)
                        if (txInfos.isNotEmpty()) DownloadHelp.deleteDownloadFileList(txInfos)
                        // 删除完成后，刷新当前课程数据，保持编辑模式
                        val albumId = intent.getStringExtra("courseId")
                        refreshCourseFinishedList(albumId)
                        // This resets the selection to an empty list and calls onCount(0), so the
                        // delete button is disabled again.
                        setEditModel(true)
                    }.show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val albumId = intent.getStringExtra("courseId")
        // 注册两侧回调
        HxcDownloadGateway.setListener(object : HxcDownloadListener {
            override fun onProgressUpdate(info: HxcDownloadInfo) {}
            override fun onStatusChanged(info: HxcDownloadInfo) {}
            override fun onDownloadListChanged(allInfos: List<HxcDownloadInfo>) {
                DownloadLog.d("课程页收到HXC回调: size=${allInfos.size}, courseId=$albumId")
                refreshCourseFinishedList(albumId)
            }
        })
        DownloadHelp.registerChangeCallback(object : DownloadHelp.DownloadChangeCallback {
            override fun onDownloadListCallback(infos: MutableList<DownloadInfo>?) {
                DownloadLog.d("课程页收到腾讯回调: size=${infos?.size ?: 0}, courseId=$albumId")
                refreshCourseFinishedList(albumId)
            }
        })
        // 首次进入页面，立即刷新一次
        refreshCourseFinishedList(albumId)
        downloadAdapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        // Both callbacks are removed so a paused page does not refresh in the background.
        HxcDownloadGateway.setListener(null)
        DownloadHelp.registerChangeCallback(null)
    }

    private fun setEditModel(isEdit: Boolean) {
        if (isEdit) {
            //开启选择
            downloadAdapter?.setDownloadInfoSelect(mutableListOf())
            findViewById<LinearLayout>(R.id.ll_edit_bottom_bar)?.visibility = View.VISIBLE
            downloadAdapter?.setCheckCountCallback(object : DownloadingAdapter.CountCallback {
                override fun onCount(count: Int) {
                    findViewById<TextView>(R.id.tv_delete)?.run {
                        isEnabled = count > 0
                        text = if (count > 0) "删除($count)" else "删除"
                    }
                    findViewById<TextView>(R.id.tv_all_select)?.run {
                        // When there is no data, a count of 0 is still at least the size of 0, so
                        // the label reads "取消全选".
                        text = if (count >= (downloadAdapter?.getData()?.size ?: 0)) "取消全选" else "全选"
                    }

                }
            })

            // Calls the callback once with zero so the button labels and enabled state match the
            // empty selection.
            downloadAdapter?.getCheckCountCallback()?.onCount(0)
        } else {
            downloadAdapter?.setDownloadInfoSelect(null)
            findViewById<LinearLayout>(R.id.ll_edit_bottom_bar)?.visibility = View.GONE
        }
    }

    private fun initTitleBar() {
        findViewById<View>(R.id.superplayer_download_title_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.superplayer_download_title_text).text = "视频缓存"
        findViewById<TextView>(R.id.superplayer_download_title_right).run {
            text = "编辑"
            setOnClickListener {
                isEditModel = !isEditModel
                setEditModel(isEditModel)
                // The label shows the action the next tap will perform.
                text = if (isEditModel) "取消" else "编辑"
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any coroutines launched in this scope once the activity is gone.
        job.cancel()
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job
}
