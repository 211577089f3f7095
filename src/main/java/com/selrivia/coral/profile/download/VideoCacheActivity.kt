/*
 * Shows cached and in-progress downloads in two tabs, merging items from the HXC gateway and from
 * DownloadHelp, and refreshes them off the main thread. Change callbacks from both sources call
 * scheduleRefresh, which posts refreshListRunnable on mainHandler. That runnable calls
 * refreshDownloadListUi, which builds the list on refreshExecutor and hands the two filtered
 * halves back to the fragments on the UI thread. The volatile flags refreshing, refreshScheduled
 * and destroyed are shared between the main thread and the executor thread, and keep refreshes
 * from piling up. Listeners are attached in an idle handler after onResume and removed in onPause
 * and onDestroy.
 */
package com.selrivia.coral.profile.download

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.selrivia.coral.R
import com.selrivia.coral.main.FragmentAdapter
import com.selrivia.phone.tuicore.component.TitleBarLayout
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout
import com.tencent.liteav.demo.superplayer.download.DownloadHelp
import com.tencent.liteav.demo.superplayer.download.DownloadInfo
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadGateway
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadInfo
import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadListener
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.math.abs
import kotlin.math.max

/**
 * 下载管理页：顶部为标题栏，中间 Tab 页展示已缓存与下载中的内容。
 */
class VideoCacheActivity : BaseLightActivity() {

    /**
     * REFRESH_NORMAL_MS is the wait used to merge bursts of callbacks; REFRESH_BUSY_MS is the
     * retry wait used when a refresh is still running.
     */
    private companion object {
        const val REFRESH_NORMAL_MS = 700L
        const val REFRESH_BUSY_MS = 1100L
    }

    private var mTitleBar: TitleBarLayout? = null
    private val downloadedFragment by lazy { DownloadedFragment() }
    private val downloadingFragment by lazy { DownloadingFragment() }
    private var isEditModel = false
    /**
     * The dialog is built on first use, shown in onCreate and dismissed only after the first
     * refresh that reaches the UI.
     */
    private val process: ProgressDialog by lazy {
        ProgressDialog(this).apply {
            setMessage("正在加载...")
            setCanceledOnTouchOutside(false)
        }
    }
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * A single worker thread runs the refresh and snapshot tasks one at a time, in the order they
     * were submitted.
     */
    private val refreshExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    @Volatile
    private var destroyed = false

    @Volatile
    private var refreshing = false

    @Volatile
    private var refreshScheduled = false

    /**
     * Each onResume increments this counter, so snapshot tasks posted by an earlier resume can see
     * they are stale and stop.
     */
    @Volatile
    private var bootSnapshotSession = 0L

    /**
     * The flag is cleared before the refresh runs, so callbacks that arrive during the refresh can
     * queue the next one.
     */
    private val refreshListRunnable = Runnable {
        refreshScheduled = false
        refreshDownloadListUi()
    }

    private val hxcProgressFloor: MutableMap<String, Float> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_cache)
        initTabLayout()
        process.show()
    }

    /**
     * Runs on the main thread. If a refresh is still running, it retries after REFRESH_BUSY_MS
     * instead of starting a second worker task.
     */
    private fun refreshDownloadListUi() {
        if (destroyed) return
        if (refreshing) {
            scheduleRefresh(REFRESH_BUSY_MS)
            return
        }
        refreshing = true
        submitRefreshTask("refresh_download_list") {
            try {
                val allValues = DownloadListItem.all()
                // The fragments receive the adjusted values, so HXC progress bars do not move
                // backwards between refreshes.
                val stableValues = stabilizeHxcProgress(allValues)
                val finishedValues = stableValues.filter { it.isFinished() }
                val downloadingValues = stableValues.filter { !it.isFinished() }
                DownloadLog.d(
                    "刷新下载页: total=${stableValues.size}, finished=${finishedValues.size}, downloading=${downloadingValues.size}"
                )
                // Fragment updates are posted back to the UI thread and skipped once the activity
                // is finishing, so a late worker result cannot touch torn-down views.
                runOnUiThread {
                    if (isFinishing || isDestroyed) {
                        return@runOnUiThread
                    }
                    downloadedFragment.notifyData(finishedValues)
                    downloadingFragment.notifyData(downloadingValues)
                    process.dismiss()
                }
            } finally {
                // The flag is cleared when the worker part ends, even if it throws, so a failed
                // refresh does not block every later one.
                refreshing = false
            }
        }
    }

    /**
     * Does nothing after destroy or shutdown, and logs a rejection instead of throwing, so a late
     * callback or timer cannot crash the activity.
     */
    private fun submitRefreshTask(tag: String, task: () -> Unit) {
        if (destroyed || refreshExecutor.isShutdown || refreshExecutor.isTerminated) {
            DownloadLog.d("跳过后台刷新任务[$tag]，activity已销毁或线程池已关闭")
            return
        }
        try {
            refreshExecutor.execute(task)
        } catch (e: RejectedExecutionException) {
            DownloadLog.d("后台刷新任务[$tag]被拒绝: ${e.message}")
        }
    }

    /**
     * Cancels any pending refresh first. A delay of 0 or less refreshes right away; a positive
     * delay replaces the pending refresh with one at the new time.
     */
    fun forceRefreshDownloadListUi(delayMs: Long = 0L) {
        mainHandler.removeCallbacks(refreshListRunnable)
        refreshScheduled = false
        if (delayMs <= 0L) {
            refreshDownloadListUi()
            return
        }
        refreshScheduled = true
        mainHandler.postDelayed(refreshListRunnable, delayMs)
    }

    /**
     * Merges bursts: while one refresh is pending, later calls are ignored. For example, many
     * progress callbacks within 700 ms produce only one refresh.
     */
    private fun scheduleRefresh(delayMs: Long = REFRESH_NORMAL_MS) {
        if (refreshScheduled) return
        refreshScheduled = true
        mainHandler.removeCallbacks(refreshListRunnable)
        mainHandler.postDelayed(refreshListRunnable, delayMs)
    }

    /**
     * Writes the adjusted progress back into each HXC item's info and returns the same list.
     * Floors are kept per download key across refreshes.
     */
    private fun stabilizeHxcProgress(items: List<DownloadListItem>): List<DownloadListItem> {
        val keys = HashSet<String>()
        items.forEach { item ->
            if (item.source != DownloadSource.HXC) return@forEach
            val info = item.hxcInfo ?: return@forEach
            // Items without a key are passed through unchanged and get no floor entry.
            val key = info.downloadKey.orEmpty()
            if (key.isEmpty()) return@forEach
            keys.add(key)

            // Out-of-range progress is clamped first. For example, 1.3 becomes 1.0 and -0.1
            // becomes 0.
            val raw = info.progress.coerceIn(0f, 1f)
            val floor = hxcProgressFloor[key] ?: 0f
            // A running item whose stored floor is at least 0.995 but whose raw progress is below
            // 0.99 restarts its floor from raw. For example, floor 0.998 and raw 0.30 give 0.30,
            // not 0.998.
            val resetByBaselineHxc =
                info.status == 2 &&
                    floor >= 0.995f &&
                    raw < 0.99f
            val adjustedFloor = if (resetByBaselineHxc) {
                DownloadLog.d(
                    "down_ui_progress_floor_reset key=$key, raw=${"%.4f".format(raw)}, oldFloor=${"%.4f".format(floor)}, status=${info.status}, bytes=${info.downloadedBytes}/${info.totalBytes}"
                )
                raw
            } else {
                floor
            }
            // 状态 1/2/3 取原始进度与历史最低值中的较大者，状态 4 视为完成
            val stable = when (info.status) {
                1,
                2,
                3 -> max(raw, adjustedFloor)

                4 -> 1f

                else -> raw
            }
            // Only logs. For example, floor 0.60 and raw 0.55 while running gives 0.57 < 0.60, so
            // a backward jump is recorded, and the item still shows 0.60.
            if (raw + 0.02f < adjustedFloor && info.status == 2) {
                DownloadLog.d(
                    "HXC进度回跳检测: key=$key, raw=${"%.4f".format(raw)}, floor=${"%.4f".format(adjustedFloor)}, status=${info.status}, bytes=${info.downloadedBytes}, size=${info.fileSize}"
                )
            }

            // The value is written back only when it differs, so the fragments show the stabilized
            // number.
            if (stable != raw) {
                info.progress = stable
            }
            // The floor stores the merged value, so it never drops for status 1 to 4 unless the
            // reset case applies. Status 5 or any other status stores raw.
            hxcProgressFloor[key] = stable
            // This log is throttled per key to once per 1000 ms, because the method runs on every
            // refresh.
            DownloadLog.dThrottle("down_ui_stabilize_$key", 1000L) {
                val childRaw = info.child?.progress ?: 0f
                "down_ui_progress_stabilize key=$key, status=${info.status}, hasChild=${info.child != null}, raw=${"%.4f".format(
                    raw
                )}, floor=${"%.4f".format(adjustedFloor)}, merged=${"%.4f".format(stable)}, main=${"%.4f".format(
                    info.mainProgress
                )}, child=${"%.4f".format(childRaw)}, bytes=${info.downloadedBytes}/${info.totalBytes}"
            }
            // Logs when stabilizing moved the value by 0.05 or more. For example, raw 0.40 shown
            // as 0.50 is logged.
            if (abs(stable - raw) >= 0.05f) {
                DownloadLog.d(
                    "down_ui_progress_diff_large key=$key, raw=${"%.4f".format(raw)}, merged=${"%.4f".format(
                        stable
                    )}, status=${info.status}"
                )
            }
        }
        // Removes floors for keys that no longer appear in the list, so the map does not grow with
        // deleted downloads.
        hxcProgressFloor.keys.retainAll(keys)
        return items
    }

    /**
     * 初始化标题栏
     */
    private fun initTabLayout() {
        mTitleBar = findViewById(R.id.group_apply_title_bar)
        mTitleBar?.setOnLeftClickListener { finish() }
        mTitleBar?.setTitle("视频缓存", ITitleBarLayout.Position.MIDDLE)
        mTitleBar?.rightTitle?.visibility = View.VISIBLE
        mTitleBar?.rightIcon?.visibility = View.GONE
        mTitleBar?.rightTitle?.text = "编辑"
        // Flips edit mode on both fragments together and swaps the right-hand label between its
        // two texts.
        mTitleBar?.setOnRightClickListener {
            isEditModel = !isEditModel
            downloadedFragment.setEditModel(isEditModel)
            downloadingFragment.setEditModel(isEditModel)
            mTitleBar?.rightTitle?.text = if (isEditModel) "取消" else "编辑"
        }
    }

    override fun onResume() {
        super.onResume()
        // Started on every resume; the session counter cancels snapshots still pending from an
        // earlier resume.
        scheduleBootConsistencySnapshots()
        // The setup waits until the main queue is idle. Returning false at the end removes the
        // handler, so it runs once per resume.
        Looper.myQueue().addIdleHandler {
            // Skips the setup if the activity already left the resumed state before the queue went
            // idle.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@addIdleHandler false
            val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
            val viewPager = findViewById<ViewPager2>(R.id.viewPager)
            // 首次进入页面时初始化 ViewPager 与 Tab
            if (viewPager.adapter == null) {
                viewPager.offscreenPageLimit = 1
                viewPager.adapter = FragmentAdapter(this).apply {
                    setFragmentList(
                        listOf(
                            downloadedFragment,
                            downloadingFragment
                        )
                    )
                }
                TabLayoutMediator(tabLayout, viewPager) { tab, position ->
                    tab.text = if (position == 0) "已缓存" else "正在下载"
                }.attach()
                // 仅在有“正在下载”任务时，才切换到下载中页
                if (DownloadListItem.all().any { !it.isFinished() }) {
                    viewPager.setCurrentItem(1, true)
                }

            }
            // 采用监听，下载进度和状态变化，实时更新UI。
            HxcDownloadGateway.setListener(object : HxcDownloadListener {
                override fun onDownloadListChanged(allInfos: List<HxcDownloadInfo>) {
                    // These counts are used only for the log line. Waiting items are counted with
                    // status 1, and one item can be counted in more than one group.
                    val runningCount = allInfos.count { it.status == 2 }
                    val pausedCount = allInfos.count { it.status == 1 || it.isWaiting }
                    val finishedCount = allInfos.count { it.status == 4 }
                    val failedCount = allInfos.count { it.status == 5 }
                    val sampleKeys = allInfos.take(3).joinToString(",") { it.downloadKey.orEmpty() }
                    DownloadLog.d(
                        "收到HXC下载列表回调: size=${allInfos.size}, run=$runningCount, wait=$pausedCount, finish=$finishedCount, error=$failedCount, sampleKeys=[$sampleKeys]"
                    )
                    scheduleRefresh()
                }

                override fun onProgressUpdate(info: HxcDownloadInfo) = scheduleRefresh()
                override fun onStatusChanged(info: HxcDownloadInfo) = scheduleRefresh()
            })
            DownloadHelp.registerChangeCallback(object :
                DownloadHelp.DownloadChangeCallback {
                override fun onDownloadListCallback(infos: MutableList<DownloadInfo>?) {
                    DownloadLog.d("收到腾讯下载列表回调: size=${infos?.size ?: 0}")
                    scheduleRefresh()
                }
            })
            // After both listeners are registered, the first refresh is posted with no delay; its
            // result dismisses the loading dialog.
            scheduleRefresh(0L)
            false
        }
    }

    /**
     * Posts four diagnostic snapshots at 0, 2, 5 and 10 seconds. Each one logs source and state
     * counts plus both sources' consistency dumps.
     */
    private fun scheduleBootConsistencySnapshots() {
        val session = ++bootSnapshotSession
        val delays = longArrayOf(0L, 2_000L, 5_000L, 10_000L)
        delays.forEach { delay ->
            mainHandler.postDelayed({
                // The session is checked on the main thread before submitting and again on the
                // worker, because another resume can happen in between.
                if (session != bootSnapshotSession) return@postDelayed
                if (isFinishing || isDestroyed) return@postDelayed
                submitRefreshTask("boot_consistency_snapshot") {
                    if (session != bootSnapshotSession) return@submitRefreshTask

                    val all = DownloadListItem.all()
                    val hxcCount = all.count { it.source == DownloadSource.HXC }
                    val txCount = all.count { it.source == DownloadSource.TENCENT }
                    val finished = all.count { it.isFinished() }
                    val running = all.count { it.isRunning() }
                    val waiting = all.count { it.isWaiting() }
                    DownloadLog.boot(
                        "session=$session, t=${delay}ms, total=${all.size}, hxc=$hxcCount, tx=$txCount, finished=$finished, running=$running, waiting=$waiting"
                    )

                    val hxcSnapshot = HxcDownloadGateway.dumpConsistencySnapshot()
                    val txSnapshot = DownloadHelp.dumpUpgradeCompatibilitySnapshot()
                    DownloadLog.upgrade(
                        "session=$session, t=${delay}ms, hxc={$hxcSnapshot}, tx={$txSnapshot}"
                    )
                }
            }, delay)
        }
    }

    /**
     * Listeners are removed while the page is not visible, and onResume registers them again.
     */
    override fun onPause() {
        super.onPause()
        HxcDownloadGateway.setListener(null)
        DownloadHelp.registerChangeCallback(null)
        mainHandler.removeCallbacks(refreshListRunnable)
        // Clears every pending post on mainHandler, including the boot snapshots, not only the
        // refresh runnable.
        mainHandler.removeCallbacksAndMessages(null)
        refreshScheduled = false
    }

    /**
     * destroyed is set first so that worker tasks and pending posts that check it stop.
     */
    override fun onDestroy() {
        destroyed = true
        mainHandler.removeCallbacks(refreshListRunnable)
        mainHandler.removeCallbacksAndMessages(null)
        HxcDownloadGateway.setListener(null)
        DownloadHelp.registerChangeCallback(null)
        refreshScheduled = false
        refreshing = false
        super.onDestroy()
        // Interrupts the worker thread, and submitRefreshTask then skips any later submissions.
        refreshExecutor.shutdownNow()
    }
}
