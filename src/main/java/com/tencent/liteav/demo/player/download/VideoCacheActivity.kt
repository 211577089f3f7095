/*
 * Shows the local video cache as two pager tabs: finished download items and unfinished ones.
 * Callbacks from two download sources, HxcDownloadGateway and DownloadHelp, only request a
 * refresh. Those requests are debounced on a main-thread Handler. Each refresh runs on one
 * background thread, which reads DownloadListItem.all(), smooths HXC progress, splits items by
 * isFinished, and posts both lists to the fragments on the UI thread. The flags destroyed,
 * refreshScheduled and refreshing are shared between the main thread and that worker. Listeners
 * are registered in onResume and removed in onPause, and onDestroy stops the executor.
 */
package com.tencent.liteav.demo.player.download

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.MessageQueue
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.tencent.liteav.demo.player.R
import com.tencent.liteav.demo.superplayer.download.DownloadHelp
import com.tencent.liteav.demo.superplayer.download.DownloadInfo
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadInfo
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadListener
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

// VideoCacheActivity 视频缓存页面
// 这是整个视频缓存功能的入口，负责展示和管理所有已下载和正在下载的视频
// 它有两个标签页：一个显示已下载完成的视频，另一个显示正在下载的视频
class VideoCacheActivity : AppCompatActivity() {

    // isEditModel 是否处于编辑模式
    // 就像一个开关，当用户点击"编辑"按钮时，这个值会切换
    private var isEditModel: Boolean = false

    // downloadedFragment 已下载的视频页面碎片
    // 使用by lazy，首次使用时才创建它
    private val downloadedFragment: DownloadedFragment by lazy { DownloadedFragment() }

    // downloadingFragment 正在下载的视频页面碎片
    // 同样是懒加载
    private val downloadingFragment: DownloadingFragment by lazy { DownloadingFragment() }

    // rightTitle 右上角的"编辑/取消"按钮
    // 当用户点击它时，可以进入或退出编辑模式
    private var rightTitle: TextView? = null

    // process 进度对话框
    // 在加载数据时显示，告诉用户"正在加载，请稍候"
    private val process: ProgressDialog by lazy {
        // The dialog is created lazily when onCreate calls show().
        ProgressDialog(this).apply {
            setMessage("正在加载...")
            // Touching outside the dialog does not close it. It stays up until the first refresh
            // result, success or failure, dismisses it.
            setCanceledOnTouchOutside(false)
        }
    }
    // mainHandler 仅用于主线程 UI 补充刷新
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    // refreshExecutor 后台刷新执行器
    // 下载列表刷新在后台串行执行
    private val refreshExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    // destroyed 页面销毁标记
    // 用于避免页面销毁后继续提交后台任务
    @Volatile
    private var destroyed = false
    // refreshScheduled 刷新防抖标记
    // 入口收到大量回调时只保留一次刷新请求
    @Volatile
    private var refreshScheduled = false
    // refreshing 刷新执行标记
    // 后台任务执行中收到的刷新请求会延后重新调度
    @Volatile
    private var refreshing = false

    /**
     * refreshScheduled is cleared before the refresh runs, so callbacks that arrive during this
     * refresh can queue the next one.
     */
    private val refreshListRunnable = Runnable {
        refreshScheduled = false
        refreshDownloadListUi()
    }

    /**
     * Runs on the main thread. If the previous background task is still running, it retries after
     * REFRESH_BUSY_MS (1100 ms) through scheduleRefresh instead of queuing a second task on the
     * executor.
     */
    private fun refreshDownloadListUi() {
        if (destroyed) return
        if (refreshing) {
            scheduleRefresh(REFRESH_BUSY_MS)
            return
        }
        // Set on the main thread before the task is submitted, and cleared only by the task's
        // finally block on the worker thread.
        refreshing = true
        submitRefreshTask("refresh_download_list") {
            try {
                // The list is read and stabilized on the executor thread. stabilizeHxcProgress may
                // rewrite info.progress in place before the list is split.
                val items = stabilizeHxcProgress(DownloadListItem.all())
                val finishList = items.filter { it.isFinished }
                val progressList = items.filter { !it.isFinished }
                DownloadLog.d("刷新下载页: total=${items.size}, finished=${finishList.size}, downloading=${progressList.size}")
                // Fragments are touched only on the UI thread and only while the activity is
                // alive. The first successful refresh also closes the loading dialog shown in
                // onCreate.
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        downloadedFragment.notifyData(finishList)
                        downloadingFragment.notifyData(progressList)
                        if (process.isShowing) {
                            process.dismiss()
                        }
                    }
                }
            } catch (throwable: Throwable) {
                // If reading or stabilizing fails, the fragments keep their previous data, but the
                // dialog is still dismissed so the page is not left blocked.
                DownloadLog.d("刷新下载页失败: ${throwable.message}")
                runOnUiThread {
                    if (!isFinishing && !isDestroyed && process.isShowing) {
                        process.dismiss()
                    }
                }
            } finally {
                // Clearing the flag in finally means a failed refresh cannot leave later refreshes
                // retrying as busy forever.
                refreshing = false
            }
        }
    }

    /**
     * Returns quietly after onDestroy. Catching RejectedExecutionException covers a shutdown that
     * happens between the check and execute().
     */
    private fun submitRefreshTask(tag: String, task: () -> Unit) {
        if (destroyed || refreshExecutor.isShutdown || refreshExecutor.isTerminated) {
            DownloadLog.d("跳过后台刷新任务[$tag]，activity已销毁或线程池已关闭")
            return
        }
        try {
            refreshExecutor.execute { task() }
        } catch (rejected: RejectedExecutionException) {
            DownloadLog.d("后台刷新任务[$tag]被拒绝: ${rejected.message}")
        }
    }

    /**
     * Unlike scheduleRefresh, this replaces any pending request. With a delay of 0 it refreshes at
     * once. With a delay of 500 it drops the pending post and reposts for 500 ms.
     */
    fun forceRefreshDownloadListUi(delayMs: Long = 0L) {
        mainHandler.removeCallbacks(refreshListRunnable)
        refreshScheduled = false
        if (delayMs <= 0L) {
            refreshDownloadListUi()
        } else {
            refreshScheduled = true
            mainHandler.postDelayed(refreshListRunnable, delayMs)
        }
    }

    /**
     * While a request is pending, later calls return, so the first caller's delay wins. For
     * example, calls at t=0 and t=300 ms produce one refresh at t=700 ms.
     */
    private fun scheduleRefresh(delayMs: Long = VideoCacheActivity.REFRESH_NORMAL_MS) {
        if (refreshScheduled) return
        refreshScheduled = true
        mainHandler.removeCallbacks(refreshListRunnable)
        mainHandler.postDelayed(refreshListRunnable, delayMs)
    }

    /**
     * Holds the last shown progress for each HXC downloadKey. It is only used inside
     * stabilizeHxcProgress, which runs on the single executor thread.
     */
    private val hxcProgressFloor = mutableMapOf<String, Float>()

    // 对 HXC 下载进度做平滑处理，避免界面上进度回跳
    private fun stabilizeHxcProgress(items: List<DownloadListItem>): List<DownloadListItem> {
        // Collects the keys seen in this pass, used below to prune floors for downloads no longer
        // listed.
        val activeKeys = HashSet<String>()
        items.forEach { item ->
            val info = item.hxcInfo
            // Items that are not HXC, have no info, or have an empty key pass through unchanged
            // and are not tracked.
            if (item.source != DownloadSource.HXC || info == null || info.downloadKey.isNullOrEmpty()) {
                return@forEach
            }
            val downloadKey = info.downloadKey
            activeKeys.add(downloadKey)
            // Clamping keeps an out-of-range value from ever becoming a floor.
            val raw = info.progress.coerceIn(0f, 1f)
            var floor = hxcProgressFloor[downloadKey] ?: 0f
            // With status 2, a floor of at least 0.995 and a raw value below 0.99, the floor drops
            // to raw. For example, floor 0.998 and raw 0.10 give floor 0.10 and merged 0.10.
            // Without this, a download that restarts near the end would stay pinned near full.
            if (info.status == 2 && floor >= 0.995f && raw < 0.99f) {
                DownloadLog.d("down_ui_progress_floor_reset key=$downloadKey, raw=${"%.4f".format(raw)}, oldFloor=${"%.4f".format(floor)}, status=${info.status}, bytes=${info.downloadedBytes}/${info.totalBytes}")
                floor = raw
            }
            // For status 1 or 2, the shown value never drops below the floor, so a lower raw
            // does not move the bar back. Status 4 always shows full, and other
            // statuses pass raw through.
            val merged = when (info.status) {
                1,
                2 -> maxOf(raw, floor)
                4 -> 1f
                else -> raw
            }
            // This only logs. With floor 0.40 and raw 0.35, 0.35 + 0.02 < 0.40, so a jump back is
            // logged while the floor is still shown.
            if (raw + 0.02f < floor && info.status == 2) {
                DownloadLog.d("HXC进度回跳检测: key=$downloadKey, raw=${"%.4f".format(raw)}, floor=${"%.4f".format(floor)}, status=${info.status}, bytes=${info.downloadedBytes}, size=${info.fileSize}")
            }
            // Writing back into info is how the fragments see the smoothed value, since they
            // receive these same objects.
            if (merged != raw) {
                info.progress = merged
            }
            // The merged value is stored as the next floor, so for status 4 the floor becomes 1,
            // and for other non-clamped statuses it is raw.
            hxcProgressFloor[downloadKey] = merged
            // Logs at most once per second for each key.
            DownloadLog.dThrottle("down_ui_stabilize_$downloadKey", 1_000L) {
                val child = info.child
                val childProgress = child?.progress ?: 0f
                "down_ui_progress_stabilize key=$downloadKey, status=${info.status}, hasChild=${child != null}, raw=${"%.4f".format(raw)}, floor=${"%.4f".format(floor)}, merged=${"%.4f".format(merged)}, main=${"%.4f".format(info.mainProgress)}, child=${"%.4f".format(childProgress)}, bytes=${info.downloadedBytes}/${info.totalBytes}"
            }
            // For example, raw 0.30 with floor 0.40 gives merged 0.40, a gap of 0.10, which is
            // logged.
            if (kotlin.math.abs(merged - raw) >= 0.05f) {
                DownloadLog.d("down_ui_progress_diff_large key=$downloadKey, raw=${"%.4f".format(raw)}, merged=${"%.4f".format(merged)}, status=${info.status}")
            }
        }
        // Removes floors for keys missing from this list, so a download that is removed and added
        // again starts from 0.
        hxcProgressFloor.keys.retainAll(activeKeys)
        // Returns the same list whose items were changed in place.
        return items
    }

    private companion object {

        /**
         * Debounce delay for refreshes triggered by callbacks.
         */
        const val REFRESH_NORMAL_MS = 700L

        /**
         * Retry delay used while a refresh is still running.
         */
        const val REFRESH_BUSY_MS = 1_100L
    }

    // onCreate 当页面被创建时，系统会调用这个方法
    // 这是页面的"诞生仪式"，所有初始化工作都在这里进行
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 加载页面的布局文件，就像给页面穿上衣服一样
        setContentView(R.layout.superplayer_activity_video_cache)

        // 初始化标题栏
        initTabLayout()

        // 显示进度对话框，告诉用户"正在加载"
        process.show()
    }

    // onResume 当页面重新获得焦点时调用
    // 比如用户从其他页面返回来，或者按了Home键又重新打开应用
    override fun onResume() {
        super.onResume()
        // 使用消息队列的空闲处理器，延迟执行这些操作
        // 这样可以确保页面已经完全显示出来后，再初始化数据部分
        // 就像先穿好衣服，再戴首饰，顺序不能错
        Looper.myQueue().addIdleHandler(
            MessageQueue.IdleHandler {
                // If the page is no longer resumed when the queue goes idle, nothing is
                // registered. Both paths return false, which removes this idle handler.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@IdleHandler false
                // 找到标签布局和视图页面
                val tab = findViewById<TabLayout>(R.id.tabLayout)
                // The null-adapter check limits pager setup to the first resume. Later resumes
                // only re-register listeners and refresh.
                val pager = findViewById<ViewPager2>(R.id.viewPager)
                // 如果这是第一次设置适配器（数据容器）
                if (pager.adapter == null) {
                    // offscreenPageLimit = 1 意思是预加载左右各1页
                    // 这样当用户滑动到相邻页面时，不会看到空白
                    pager.offscreenPageLimit = 1
                    // 创建分页适配器，管理两个碎片
                    val adapter = FragmentAdapter(this)
                    // 把两个碎片放进列表：已下载、正在下载
                    adapter.setFragmentList(listOf<Fragment>(downloadedFragment, downloadingFragment))
                    // 把适配器放进视图页面
                    pager.adapter = adapter

                    // TabLayoutMediator 把标签和页面连接起来
                    // 点击标签可以切换页面，滑动页面也可以切换标签
                    TabLayoutMediator(tab, pager) { tab, position ->
                        tab.text = if (position == 0) "已缓存" else "正在下载"
                    }.attach()

                    // 如果有正在下载的视频，自动跳到"正在下载"标签页
                    val downloadList = DownloadListItem.all()
                    // This read runs on the main thread, separate from the background refresh, and
                    // only decides the starting tab.
                    val hasDownloading = downloadList.any { !it.isFinished }

                    if (hasDownloading) {
                        // Index 1 is the "正在下载" tab named in the mediator above.
                        pager.setCurrentItem(1, true)
                    }
                }

                // Every callback only asks for a debounced refresh and never touches the fragments
                // directly.
                HxcDownloadGateway.setListener(object : HxcDownloadListener {
                    override fun onDownloadListChanged(allInfos: List<HxcDownloadInfo>) {
                        // A null key shows as an empty string in the log.
                        val sampleKeys = allInfos.take(3).joinToString(",") { it.downloadKey ?: "" }
                        DownloadLog.d("收到HXC下载列表回调: size=${allInfos.size}, run=${allInfos.count { it.status == 2 }}, wait=${allInfos.count { it.status == 1 || it.isWaiting }}, finish=${allInfos.count { it.status == 4 }}, error=${allInfos.count { it.status == 5 }}, sampleKeys=[$sampleKeys]")
                        scheduleRefresh()
                    }

                    override fun onProgressUpdate(info: HxcDownloadInfo) {
                        // Passes the info and whether its status is 2 to HxcLiveProgressOverlay
                        // before requesting a refresh.
                        HxcLiveProgressOverlay.rememberCallback(info, info.status == 2)
                        DownloadLog.dThrottle("down_ui_progress_cb_${info.downloadKey}", 1_000L) {
                            "down_ui_progress_callback key=${info.downloadKey}, status=${info.status}, p=${"%.4f".format(info.progress)}, bytes=${info.downloadedBytes}/${info.totalBytes}"
                        }
                        scheduleRefresh()
                    }

                    override fun onStatusChanged(info: HxcDownloadInfo) {
                        HxcLiveProgressOverlay.rememberCallback(info)
                        scheduleRefresh()
                    }
                })

                // Registered again on each resume and cleared with null in onPause and onDestroy.
                DownloadHelp.registerChangeCallback(object : DownloadHelp.DownloadChangeCallback {
                    override fun onDownloadListCallback(infos: MutableList<DownloadInfo>?) {
                        DownloadLog.d("收到腾讯下载列表回调: size=${infos?.size ?: 0}")
                        scheduleRefresh()
                    }
                })

                // 加载下载列表数据，告诉Fragment可以显示数据了
                scheduleRefresh(0L)

                // 返回false表示只执行一次
                false
            },
        )
    }

    override fun onPause() {
        super.onPause()
        // Both sources are unregistered, so no refresh requests arrive while the page is not
        // visible. onResume registers them again and requests a refresh.
        HxcDownloadGateway.setListener(null)
        DownloadHelp.registerChangeCallback(null)
        mainHandler.removeCallbacks(refreshListRunnable)
        // Passing null removes every pending callback and message on this handler.
        mainHandler.removeCallbacksAndMessages(null)
        // Resetting the flag keeps scheduleRefresh in the next onResume from being blocked by a
        // request that was just removed.
        refreshScheduled = false
    }

    // initTabLayout 初始化标题栏
    // 设置返回按钮、标题和右上角的编辑按钮
    private fun initTabLayout() {
        // 返回按钮，点击后关闭当前页面，返回上一层
        findViewById<View>(R.id.superplayer_download_title_back).setOnClickListener {
            finish()
        }

        // 设置标题
        findViewById<TextView>(R.id.superplayer_download_title_text).text = "视频缓存"

        // 右上角的编辑按钮
        rightTitle = findViewById(R.id.superplayer_download_title_right)
        rightTitle?.let {
            it.text = "编辑"  // 初始文字："编辑"
        }

        // 当点击"编辑"按钮时
        rightTitle?.setOnClickListener { v ->
            // 切换编辑模式：true变false，false变true
            // 就像开关灯一样，按一下打开，再按一下关掉
            isEditModel = !isEditModel
            // 通知两个Fragment也切换编辑模式
            downloadedFragment.setEditModel(isEditModel)
            // Both fragments always receive the same mode, and the button text follows it.
            downloadingFragment.setEditModel(isEditModel)
            // 根据编辑模式改变按钮文字
            rightTitle?.text = if (isEditModel) "取消" else "编辑"
        }
    }

    // onDestroy 当页面被销毁时调用
    // 这是页面的"告别仪式"，需要清理一些资源
    override fun onDestroy() {
        // destroyed is set first, so any refresh attempt during teardown is skipped in
        // refreshDownloadListUi and submitRefreshTask.
        destroyed = true
        mainHandler.removeCallbacks(refreshListRunnable)
        mainHandler.removeCallbacksAndMessages(null)
        HxcDownloadGateway.setListener(null)
        // 注销下载监听
        DownloadHelp.registerChangeCallback(null)
        refreshScheduled = false
        // The in-flight flag is reset here directly, alongside the other flags.
        refreshing = false
        super.onDestroy()
        // shutdownNow runs last. A refresh that is still running only posts UI work guarded by the
        // isDestroyed check.
        refreshExecutor.shutdownNow()
    }
}
