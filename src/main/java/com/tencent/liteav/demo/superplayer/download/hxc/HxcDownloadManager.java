/*
 * Manages per-user video downloads: each request becomes a record in a persistent store with a
 * main node and, optionally, a child node, and the child is downloaded after the main node. At
 * most three nodes run at once; the others wait with status 1 until a slot frees up. The decisions
 * to start, queue, finish, fail and delete are made on one single-thread executor. Each task
 * callback moves its work back onto that executor, and listener callbacks are posted to the main
 * looper. Transient network errors get delayed automatic retries, and each node has its own retry
 * gate. init must run first, because it creates the store and the HTTP client and turns leftover
 * running or waiting records into paused ones.
 */
package com.tencent.liteav.demo.superplayer.download.hxc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.liteav.demo.superplayer.download.hxc.task.HxcDownloadTask;
import com.tencent.liteav.demo.superplayer.download.hxc.task.M3u8DownloadTask;
import com.tencent.liteav.demo.superplayer.download.hxc.task.Mp4DownloadTask;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 下载任务统一管理器（单例，线程安全）
 *
 * 提供：
 * - 单个/批量添加下载
 * - 暂停/继续/删除
 * - 最大 3 个同时下载，超出进入等待队列
 * - 下载完成后自动启动等待任务
 * - 进度回调汇总，单任务变更回调
 * - 子任务支持：主任务完成后自动触发子任务下载
 * - 持久化存储
 * - m3u8 类型检测
 *
 * 状态码：0 未开始，1 等待中，2 下载中，3 暂停，4 已完成，5 失败
 */
public class HxcDownloadManager {

    private static final String TAG = "HxcDownloadManager";
    private static final String DOWN_TAG = "down_hxc";
    /**
     * Set in init from the app's debuggable flag; only the d, i and w methods of the inner Log
     * wrapper check it, and e always logs.
     */
    private static volatile boolean sVerboseLog = false;

    // 最大同时下载数
    private static final int MAX_CONCURRENT = 3;
    /**
     * A node gets at most three automatic retries; the fourth error in a row makes it fail for
     * good.
     */
    private static final int MAX_AUTO_RETRY_PER_NODE = 3;
    /**
     * The retry delay starts at one second and doubles with each attempt until it reaches this cap
     * (see calcAutoRetryDelayMs).
     */
    private static final long AUTO_RETRY_BASE_DELAY_MS = 1000L;
    private static final long AUTO_RETRY_MAX_DELAY_MS = 8000L;

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * manager.
     */
    private static volatile HxcDownloadManager instance;

    /**
     * These four fields and the store stay null until init runs; methods that use the store before
     * init either return empty results or fail.
     */
    private Context appContext;
    private OkHttpClient httpClient;
    private String userId;
    private String baseDownloadDir;

    // 持久化存储
    private HxcDownloadProperties store;

    // 正在运行的任务映射
    private final Map<String, HxcDownloadTask> activeTasks = new ConcurrentHashMap<>();
    /**
     * Counts consecutive auto-retries for each node, keyed as "<downloadKey>#main" or
     * "<downloadKey>#child".
     */
    private final Map<String, Integer> nodeRetryCounts = new ConcurrentHashMap<>();
    /**
     * Earliest wall-clock time, in milliseconds, at which a retrying node may start again;
     * startNextWaiting and the delayed retry job both check it through isRetryGateOpen.
     */
    private final Map<String, Long> nodeRetryNotBeforeMs = new ConcurrentHashMap<>();

    // 回调监听器
    private HxcDownloadListener listener;

    // 单线程工作线程
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Every listener callback is posted here, so the UI always receives it on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HxcDownloadManager() {}

    /**
     * The first check skips the lock once the instance exists; the second check, inside the lock,
     * stops two threads from each creating one.
     */
    public static HxcDownloadManager getInstance() {
        if (instance == null) {
            synchronized (HxcDownloadManager.class) {
                if (instance == null) {
                    instance = new HxcDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     *
     * @param context  应用 Context
     * @param userId   当前登录用户 ID（用于隔离不同用户的下载）
     */
    public void init(Context context, String userId) {
        this.appContext = context.getApplicationContext();
        // Verbose logging is turned on only for debuggable builds.
        sVerboseLog = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        this.userId = userId;

        // 初始化 OkHttp 客户端
        this.httpClient = OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // 设置下载根目录
        File extDir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is not available, so files then
        // go to internal storage.
        String baseDir = extDir != null
                ? extDir.getAbsolutePath()
                : context.getFilesDir().getAbsolutePath();
        // Each user gets a separate folder; for example, user "u1" downloads to
        // <base>/hxcdownload/u1.
        this.baseDownloadDir = baseDir + "/hxcdownload/" + userId;

        // 初始化持久化存储
        store = new HxcDownloadProperties();
        // The store is opened per user, so records of different users stay apart.
        store.init(appContext, userId);

        // ===================== 重启恢复逻辑 =====================
        // 应用重启后，所有 [下载中(2)] / [等待中(1)] 状态必须自动改为 [暂停下载(3)]
        // 防止启动时自动下载任务、防止队列被占满、防止状态错乱
        RecoverStat recoverStat = recoverStatusesAfterProcessRestart();
        // ========================================================
        int storeSize = store.getAll().size();
        Log.d(TAG, "down_hxc_init_loaded userId=" + userId + ", baseDir=" + baseDownloadDir
                + ", storeSize=" + storeSize + ", recoveredRun=" + recoverStat.recoveredRunning
                + ", recoveredWait=" + recoverStat.recoveredWaiting + ", listenerSet=" + (listener != null));

        // 通知初始数据
        if (listener != null) {
            // If no listener is set yet, setListener sends the first list instead.
            dispatchListChanged("init_loaded");
        }
    }

    /**
     * 设置下载监听器
     */
    public void setListener(HxcDownloadListener listener) {
        this.listener = listener;
        Log.d(TAG, "down_hxc_set_listener listenerSet=" + (listener != null)
                + ", storeReady=" + (store != null) + ", activeTasks=" + activeTasks.size());
        if (listener != null) {
            // Pushes the current list at once, so a listener registered after init still gets the
            // existing records.
            dispatchListChanged("set_listener");
        }
    }

    /**
     * 开始/添加单个下载
     * 若请求带子任务，自动处理双阶段
     */
    public void startDownload(HxcDownloadRequest request) {
        if (request == null) return;
        // A request needs either its own url or a child; a child-only request downloads just the
        // child node.
        if (TextUtils.isEmpty(request.url) && !request.hasChild()) return;

        // The key is computed on the caller thread; everything after this runs on the executor.
        String key = request.buildDownloadKey();
        ioExecutor.submit(() -> {
            // A start requested by the user resets both nodes' retry counters, so the download
            // gets all three automatic retries again.
            clearRootRetryState(key);
            HxcDownloadInfo existing = store.get(key);

            // 已完成则跳过
            if (existing != null && (existing.status == 4) && !hasPendingNode(existing)
                    && (existing.child != null || !request.hasChild())) {
                // Reached only when the record is finished, nothing is pending, and either the
                // record already has a child or the request brings none. A finished single-node
                // record that is requested again with a child falls through and gets its child
                // phase.
                Log.d(TAG, "Already downloaded: " + key);
                Log.d(TAG, "down_hxc_skip_finish key=" + key + ", videoId=" + request.videoId);
                return;
            }

            // 已在下载中则跳过
            if (activeTasks.containsKey(key)) {
                Log.d(TAG, "Task already running: " + key);
                Log.d(TAG, "down_hxc_skip_running key=" + key + ", videoId=" + request.videoId);
                return;
            }

            // An existing record is reused and refreshed from the request, so new metadata or a
            // new url applies to this start.
            HxcDownloadInfo info = existing != null ? existing : buildInfo(key, request);
            reconcileInfoWithRequest(info, request);

            // 检查并发数
            if (activeTasks.size() >= MAX_CONCURRENT) {
                // With three tasks active the record is parked as waiting; startNextWaiting picks
                // it up when a task finishes, pauses or fails.
                info.status = 1;
                info.waiting = true;
                info.updateTime = System.currentTimeMillis();
                store.put(info);
                store.store();
                Log.d(TAG, "down_hxc_enqueue_waiting key=" + key + ", videoId=" + info.videoId
                        + ", hasChild=" + (info.child != null) + ", active=" + activeTasks.size());
                dispatchListChanged();
                return;
            }

            // Here fewer than three tasks are active, so the task starts immediately.
            doStartTask(info);
        });
    }

    /**
     * 批量添加下载
     */
    public void startDownload(List<HxcDownloadRequest> requests) {
        if (requests == null) return;
        for (HxcDownloadRequest req : requests) {
            // Each request submits its own executor job, so records are queued in the order of the
            // list.
            startDownload(req);
        }
    }

    /**
     * 暂停下载
     */
    public void pauseDownload(String key) {
        // An active task is paused on the caller thread, and its onPaused callback then writes
        // status 3 on the executor.
        HxcDownloadTask task = activeTasks.get(key);
        if (task != null) {
            task.pause();
        } else {
            // 可能在等待队列中
            ioExecutor.submit(() -> {
                // With no active task, the stored record (waiting, failed or idle) is set to
                // paused directly. Clearing its retry state and leaving status 1 also makes any
                // scheduled auto-retry give up.
                HxcDownloadInfo info = store.get(key);
                if (info != null) {
                    clearRootRetryState(key);
                    info.status = 3;
                    info.waiting = false;
                    // Only an unfinished child is changed, so a child that already finished keeps
                    // status 4 and its file.
                    if (info.child != null && !isNodeFinished(info.child)) {
                        info.child.status = 3;
                        info.child.waiting = false;
                        info.child.updateTime = System.currentTimeMillis();
                    }
                    info.updateTime = System.currentTimeMillis();
                    store.put(info);
                    store.store();
                    dispatchStatusChanged(info);
                    dispatchListChanged();
                }
            });
        }
    }

    /**
     * 暂停所有下载
     */
    public void pauseAll() {
        // The keys are copied first because the pause callbacks remove entries from activeTasks
        // while this loop runs.
        List<String> keys = new ArrayList<>(activeTasks.keySet());
        for (String key : keys) {
            pauseDownload(key);
        }
        // 同时暂停等待队列
        ioExecutor.submit(() -> {
            // This job catches waiting records, and running records whose task is no longer in
            // activeTasks. Active tasks are moved to paused by their own onPaused callbacks.
            List<HxcDownloadInfo> allInfos = store.getAll();
            for (HxcDownloadInfo info : allInfos) {
                if (info.status == 1
                        || info.status == 2) {
                    info.status = 3;
                    info.waiting = false;
                    if (info.child != null && !isNodeFinished(info.child)) {
                        info.child.status = 3;
                        info.child.waiting = false;
                        info.child.updateTime = System.currentTimeMillis();
                    }
                    store.put(info);
                }
            }
            store.store();
            dispatchListChanged();
        });
    }

    /**
     * 继续下载
     */
    public void resumeDownload(String key) {
        ioExecutor.submit(() -> {
            HxcDownloadInfo info = store.get(key);
            if (info == null) return;
            // A finished record with nothing pending is ignored, but a finished root whose child
            // is still unfinished resumes into the child phase.
            if (info.status == 4 && !hasPendingNode(info)) return;

            // 若已在下载中，忽略
            if (activeTasks.containsKey(key)) return;

            // A manual resume resets the retry counters, as startDownload does.
            clearRootRetryState(key);

            if (activeTasks.size() >= MAX_CONCURRENT) {
                // 并发满，加入等待队列
                info.status = 1;
                info.waiting = true;
                info.updateTime = System.currentTimeMillis();
                store.put(info);
                store.store();
                dispatchListChanged();
                return;
            }

            doStartTask(info);
        });
    }

    /**
     * 继续所有暂停或失败的下载
     */
    public void resumeAll() {
        ioExecutor.submit(() -> {
            List<HxcDownloadInfo> allInfos = store.getAll();
            for (HxcDownloadInfo info : allInfos) {
                // Paused and failed records are resumed in store order; once three tasks are
                // active, the remaining ones are set to waiting.
                if ((info.status == 3 || info.status == 5)
                        && !activeTasks.containsKey(info.downloadKey)) {
                    clearRootRetryState(info.downloadKey);
                    if (activeTasks.size() < MAX_CONCURRENT) {
                        // doStartTask puts the new task into activeTasks, so the next iteration
                        // sees the larger count.
                        doStartTask(info);
                    } else {
                        info.status = 1;
                        info.waiting = true;
                        store.put(info);
                    }
                }
            }
            store.store();
            dispatchListChanged();
        });
    }

    /**
     * 删除下载任务（可选同时删除本地文件）
     *
     * @param key         下载任务 key
     * @param deleteFiles 是否同时删除本地文件
     */
    public void deleteDownload(String key, boolean deleteFiles) {
        // 取消任务
        HxcDownloadTask task = activeTasks.remove(key);
        // The task is removed and cancelled on the caller thread before the record is deleted on
        // the executor. When its callbacks later run, they find no record and stop.
        if (task != null) {
            task.cancel();
        }
        clearRootRetryState(key);

        ioExecutor.submit(() -> {
            HxcDownloadInfo info = store.get(key);
            if (info != null && deleteFiles) {
                // 删除本地文件目录
                File saveDir = new File(buildSaveDir(info.videoId));
                deleteDirectory(saveDir);
            }
            store.delete(key);
            store.store();
            dispatchListChanged();
            // Hands the slot freed by the cancelled task to the next waiting record.
            startNextWaiting();
        });
    }

    /**
     * 批量删除已选中记录（同时删除本地文件）
     */
    public void deleteDownloads(List<HxcDownloadInfo> selectedInfos) {
        if (selectedInfos == null || selectedInfos.isEmpty()) {
            return;
        }
        ioExecutor.submit(() -> {
            for (HxcDownloadInfo item : selectedInfos) {
                // Items without a key cannot be matched to a record and are skipped.
                if (item == null || TextUtils.isEmpty(item.downloadKey)) {
                    continue;
                }
                String key = item.downloadKey;
                HxcDownloadTask task = activeTasks.remove(key);
                if (task != null) {
                    task.cancel();
                }
                clearRootRetryState(key);
                // Unlike deleteDownload, this always removes each selected record's local folder
                // along with the record.
                HxcDownloadInfo info = store == null ? null : store.get(key);
                if (info != null) {
                    deleteDirectory(new File(buildSaveDir(info.videoId)));
                }
                if (store != null) {
                    store.delete(key);
                }
            }
            if (store != null) {
                store.store();
            }
            dispatchListChanged("batch_delete");
        });
    }

    /**
     * 按 chapterId + videoId 精确查询。
     */
    public HxcDownloadInfo queryByChapterAndVideo(String chapterId, String videoId) {
        // Returns null before init, because the store does not exist yet.
        if (store == null) return null;
        return store.queryByChapterAndVideo(chapterId, videoId);
    }

    /**
     * 获取所有下载信息（同步，需在 ioExecutor 或外部保证线程安全）
     */
    public List<HxcDownloadInfo> getAllDownloads() {
        // Returns an empty list before init.
        if (store == null) return new ArrayList<>();
        List<HxcDownloadInfo> list = store.getAll();
        // 同步活跃任务的最新进度到 HxcDownloadInfo
        for (HxcDownloadInfo info : list) {
            // Records with a running task get that task's live numbers copied in, because the
            // task's own info object is what onProgress updates first.
            HxcDownloadTask task = activeTasks.get(info.downloadKey);
            if (task != null) {
                // 同步阶段信息
                HxcDownloadInfo taskInfo = task.getInfo();
                if (taskInfo != null) {
                    // A running child task updates the child node. For a two-node root, the main
                    // task copies only bytes, because root.progress holds the combined value and
                    // is recomputed below.
                    if (taskInfo.isChildTask && info.child != null) {
                        info.child.progress = taskInfo.progress;
                        info.child.downloadedBytes = taskInfo.downloadedBytes;
                    } else {
                        if (info.child != null) {
                            // 主任务，仅同步已下载字节
                            info.downloadedBytes = taskInfo.downloadedBytes;
                        } else {
                            // A single-node record takes the task's progress as its own.
                            info.progress = taskInfo.progress;
                            info.downloadedBytes = taskInfo.downloadedBytes;
                        }
                    }
                }
            }
            // Recomputed for every record, active or not, so progress stays consistent with
            // finished flags and byte counts.
            refreshAggregateProgress(info);
        }
        return list;
    }

    /**
     * 获取指定状态的下载列表
     */
    public List<HxcDownloadInfo> getDownloadsByStatus(int status) {
        List<HxcDownloadInfo> result = new ArrayList<>();
        if (store == null) return result;
        for (HxcDownloadInfo info : store.getAll()) {
            if (info.status == status) {
                result.add(info);
            }
        }
        return result;
    }

    // ===================== 内部方法 =====================

    /**
     * 实际启动一个下载任务
     */
    private void doStartTask(HxcDownloadInfo info) {
        // Returns the main node if it is unfinished and has a url, otherwise an unfinished child;
        // null means every node is done.
        HxcDownloadInfo node = selectNextNode(info);
        if (node == null) {
            clearRootRetryState(info.downloadKey);
            // Nothing is left to download, so the whole group is marked finished, and the slot is
            // passed on because no task was started.
            info.status = 4;
            info.waiting = false;
            info.progress = 1f;
            info.updateTime = System.currentTimeMillis();
            store.put(info);
            store.store();
            Log.d(TAG, "down_hxc_all_finished key=" + info.downloadKey
                    + ", videoId=" + info.videoId + ", hasChild=" + (info.child != null));
            dispatchStatusChanged(info);
            dispatchListChanged();
            startNextWaiting();
            return;
        }
        if (TextUtils.isEmpty(node.url)) {
            // Only a child can arrive here with an empty url, since the root is chosen only when
            // its url is set. The group then fails without a task being created.
            info.status = 5;
            info.waiting = false;
            info.updateTime = System.currentTimeMillis();
            store.put(info);
            store.store();
            Log.e(TAG, "down_hxc_node_url_empty key=" + info.downloadKey
                    + ", videoId=" + info.videoId + ", nodeIsChild=" + node.isChildTask);
            dispatchStatusChanged(info);
            dispatchListChanged();
            startNextWaiting();
            return;
        }

        // The root and the chosen node are both marked running and saved before the task starts,
        // so a crash or restart leaves a state that init will turn into paused.
        info.status = 2;
        info.waiting = false;
        node.status = 2;
        node.waiting = false;
        info.updateTime = System.currentTimeMillis();
        node.updateTime = info.updateTime;
        store.put(info);
        store.store();

        // The callbacks below use these captured values and look the record up again by key,
        // because it may have been deleted or replaced while the task ran.
        String savedKey = info.downloadKey;
        boolean startChild = node.isChildTask;
        String nodeRetryKey = buildNodeRetryKey(savedKey, startChild);
        // Starting the node opens its retry gate but keeps its retry count, so consecutive errors
        // keep adding up until a finish, pause or final failure clears them.
        nodeRetryNotBeforeMs.remove(nodeRetryKey);
        // The child writes to a "child" subfolder inside the main node's folder.
        String saveDir = buildSaveDir(info, node);
        logDownloadPhase(savedKey, info.videoId, startChild ? "child_start" : "main_start");
        Log.d(TAG, "down_hxc_node_start key=" + savedKey
                + ", videoId=" + info.videoId
                + ", node=" + (startChild ? "child" : "main")
                + ", urlEmpty=" + TextUtils.isEmpty(node.url)
                + ", sourceType=" + (isM3u8(node.url) ? "m3u8" : "mp4")
                + ", sourceUrl=" + summarizeUrl(node.url)
                + ", encrypted=" + node.isEncrypted
                + ", active=" + activeTasks.size());

        HxcDownloadTask task;
        // The url is checked with a case-insensitive substring test; anything that does not
        // contain "m3u8" is downloaded as a single file.
        if (isM3u8(node.url)) {
            // m3u8 下载
            task = new M3u8DownloadTask(node, httpClient, saveDir);
        } else {
            task = new Mp4DownloadTask(node, httpClient, saveDir);
        }

        task.setCallback(new HxcDownloadTask.TaskCallback() {
            @Override
            public void onProgress(HxcDownloadInfo taskInfo, long downloaded, long total) {
                // Progress is the fraction of bytes done; for example, 300 of 1200 bytes gives
                // 0.25. An unknown total of 0 gives 0.
                float nodeProgress = total > 0 ? (float) downloaded / total : 0f;
                taskInfo.progress = nodeProgress;
                taskInfo.downloadedBytes = downloaded;
                taskInfo.totalBytes = total;

                // This callback does not switch to the executor; it updates the stored record and
                // posts the update to the listener directly.
                HxcDownloadInfo currentInfo = store.get(savedKey);
                if (currentInfo != null) {
                    HxcDownloadInfo nodeInfo = startChild ? currentInfo.child : currentInfo;
                    if (nodeInfo != null) {
                        // For a two-node root the main node's fraction goes into mainProgress,
                        // because root.progress holds the combined value of both nodes.
                        if (!startChild && currentInfo.child != null) {
                            currentInfo.mainProgress = nodeProgress;
                        } else {
                            nodeInfo.progress = nodeProgress;
                        }
                        nodeInfo.downloadedBytes = downloaded;
                        nodeInfo.totalBytes = total;
                    }
                    refreshAggregateProgress(currentInfo);
                }

                // If the record was deleted meanwhile, the listener still gets the info captured
                // at start.
                HxcDownloadInfo dispatchInfo = currentInfo != null ? currentInfo : info;
                mainHandler.post(() -> {
                    if (listener != null) listener.onProgressUpdate(dispatchInfo);
                });
            }

            @Override
            public void onFinished(HxcDownloadInfo taskInfo, String localPath) {
                // The entry is removed right away, so the concurrency count drops before the
                // executor job runs.
                activeTasks.remove(savedKey);
                ioExecutor.submit(() -> {
                    HxcDownloadInfo currentInfo = store.get(savedKey);
                    if (currentInfo == null) {
                        // Deleted while it ran: the record stays gone.
                        return;
                    }
                    // A finished node starts from zero retries the next time.
                    clearNodeRetryState(nodeRetryKey);
                    HxcDownloadInfo nodeInfo = startChild ? currentInfo.child : currentInfo;
                    // If the child has disappeared, the root record itself takes the result.
                    if (nodeInfo == null) {
                        nodeInfo = currentInfo;
                    }
                    nodeInfo.status = 4;
                    nodeInfo.localPath = localPath;
                    // A finished .mp4 file is marked as not encrypted.
                    if (!TextUtils.isEmpty(localPath) && localPath.toLowerCase().endsWith(".mp4")) {
                        nodeInfo.isEncrypted = false;
                    }
                    if (!startChild && currentInfo.child != null) {
                        currentInfo.mainProgress = 1f;
                    } else {
                        nodeInfo.progress = 1f;
                    }
                    // When the total was never reported, the downloaded byte count is taken as the
                    // total.
                    if (nodeInfo.totalBytes <= 0 && nodeInfo.downloadedBytes > 0) {
                        nodeInfo.totalBytes = nodeInfo.downloadedBytes;
                    }
                    nodeInfo.waiting = false;
                    nodeInfo.updateTime = System.currentTimeMillis();
                    Log.d(TAG, "down_hxc_node_finish key=" + savedKey
                            + ", videoId=" + currentInfo.videoId
                            + ", node=" + (startChild ? "child" : "main")
                            + ", localPath=" + localPath);
                    logDownloadPhase(savedKey, currentInfo.videoId, startChild ? "child_finish" : "main_finish");

                    // The root stays at running until the check below decides whether another node
                    // remains.
                    currentInfo.status = 2;
                    currentInfo.waiting = false;
                    currentInfo.updateTime = nodeInfo.updateTime;
                    refreshAggregateProgress(currentInfo);
                    store.put(currentInfo);
                    store.store();

                    // The main node is done and the child is pending. The child starts right away
                    // in this same job, ahead of waiting records, using the slot that was just
                    // freed.
                    if (hasPendingNode(currentInfo)) {
                        Log.d(TAG, "down_hxc_next_node key=" + savedKey
                                + ", videoId=" + currentInfo.videoId
                                + ", next=child");
                        HxcDownloadInfo dispatchInfo = currentInfo;
                        mainHandler.post(() -> {
                            if (listener != null) listener.onStatusChanged(dispatchInfo);
                        });
                        dispatchListChanged();
                        doStartTask(currentInfo);
                        return;
                    }

                    // No node remains, so the whole group is finished.
                    currentInfo.status = 4;
                    currentInfo.waiting = false;
                    currentInfo.progress = 1f;
                    clearRootRetryState(savedKey);
                    currentInfo.updateTime = System.currentTimeMillis();
                    store.put(currentInfo);
                    store.store();
                    Log.d(TAG, "down_hxc_group_finish key=" + savedKey
                            + ", videoId=" + currentInfo.videoId
                            + ", hasChild=" + (currentInfo.child != null));
                    logDownloadPhase(savedKey, currentInfo.videoId, "group_finish");

                    HxcDownloadInfo dispatchInfo = currentInfo;
                    mainHandler.post(() -> {
                        if (listener != null) listener.onStatusChanged(dispatchInfo);
                    });
                    dispatchListChanged();
                    startNextWaiting();
                });
            }

            @Override
            public void onPaused(HxcDownloadInfo taskInfo) {
                activeTasks.remove(savedKey);
                ioExecutor.submit(() -> {
                    HxcDownloadInfo currentInfo = store.get(savedKey);
                    if (currentInfo == null) {
                        // Deleted while it ran: a cancel also reports here, and the record stays gone.
                        return;
                    }
                    clearNodeRetryState(nodeRetryKey);
                    HxcDownloadInfo nodeInfo = startChild ? currentInfo.child : currentInfo;
                    if (nodeInfo == null) {
                        nodeInfo = currentInfo;
                    }
                    nodeInfo.status = 3;
                    nodeInfo.waiting = false;
                    // The byte count reached is kept, so the UI and a later resume can see how far
                    // the node got.
                    nodeInfo.downloadedBytes = taskInfo.downloadedBytes;
                    if (taskInfo.totalBytes > 0) {
                        nodeInfo.totalBytes = taskInfo.totalBytes;
                    }
                    if (!startChild && currentInfo.child != null) {
                        // Keeps the main node's fraction for the combined progress of a two-node
                        // root.
                        currentInfo.mainProgress = clampProgress(taskInfo.progress);
                    }
                    nodeInfo.updateTime = System.currentTimeMillis();
                    Log.d(TAG, "down_hxc_node_pause key=" + savedKey
                            + ", videoId=" + currentInfo.videoId
                            + ", node=" + (startChild ? "child" : "main")
                            + ", downloadedBytes=" + taskInfo.downloadedBytes);
                    // The root is shown as paused whichever node was running.
                    currentInfo.status = 3;
                    currentInfo.waiting = false;
                    currentInfo.updateTime = nodeInfo.updateTime;
                    refreshAggregateProgress(currentInfo);
                    store.put(currentInfo);
                    store.store();
                    HxcDownloadInfo dispatchInfo = currentInfo;
                    mainHandler.post(() -> {
                        if (listener != null) listener.onStatusChanged(dispatchInfo);
                    });
                    dispatchListChanged();
                    // The paused task freed a slot, so the next waiting record may start.
                    startNextWaiting();
                });
            }

            @Override
            public void onError(HxcDownloadInfo taskInfo, String error) {
                activeTasks.remove(savedKey);
                Log.e(TAG, "Download error key=" + savedKey + " msg=" + error);
                ioExecutor.submit(() -> {
                    HxcDownloadInfo currentInfo = store.get(savedKey);
                    if (currentInfo == null) {
                        // Deleted while it ran: the record stays gone.
                        return;
                    }
                    HxcDownloadInfo nodeInfo = startChild ? currentInfo.child : currentInfo;
                    if (nodeInfo == null) {
                        nodeInfo = currentInfo;
                    }

                    // Consecutive errors of this node; for example, a third error gives 3 and may
                    // still retry, while a fourth gives 4 and fails.
                    int retryCount = nodeRetryCounts.getOrDefault(nodeRetryKey, 0) + 1;
                    if (shouldAutoRetryNode(error, retryCount)) {
                        long retryDelayMs = calcAutoRetryDelayMs(retryCount);
                        long notBeforeMs = System.currentTimeMillis() + retryDelayMs;
                        nodeRetryCounts.put(nodeRetryKey, retryCount);
                        nodeRetryNotBeforeMs.put(nodeRetryKey, notBeforeMs);

                        // The node and the root go to waiting, and the gate time keeps
                        // startNextWaiting from restarting them before the delay has passed.
                        nodeInfo.status = 1;
                        nodeInfo.waiting = true;
                        if (taskInfo.totalBytes > 0) {
                            nodeInfo.totalBytes = taskInfo.totalBytes;
                        }
                        if (!startChild && currentInfo.child != null) {
                            currentInfo.mainProgress = clampProgress(taskInfo.progress);
                        }
                        nodeInfo.updateTime = System.currentTimeMillis();
                        currentInfo.status = 1;
                        currentInfo.waiting = true;
                        currentInfo.updateTime = nodeInfo.updateTime;
                        refreshAggregateProgress(currentInfo);
                        store.put(currentInfo);
                        store.store();
                        Log.w(TAG, "down_hxc_node_retry key=" + savedKey
                                + ", videoId=" + currentInfo.videoId
                                + ", node=" + (startChild ? "child" : "main")
                                + ", retry=" + retryCount + "/" + MAX_AUTO_RETRY_PER_NODE
                                + ", delayMs=" + retryDelayMs
                                + ", msg=" + error);
                        HxcDownloadInfo dispatchInfo = currentInfo;
                        mainHandler.post(() -> {
                            if (listener != null) listener.onStatusChanged(dispatchInfo);
                        });
                        dispatchListChanged();
                        // The freed slot goes to another waiting record; this one is skipped while
                        // its gate is closed.
                        startNextWaiting();

                        // After the delay the job returns to the executor and checks everything
                        // again. The record must still exist, not be active, and still be waiting,
                        // so a pause or delete in the meantime cancels the retry. The gate must be
                        // open and a slot must be free.
                        mainHandler.postDelayed(() -> ioExecutor.submit(() -> {
                            HxcDownloadInfo latest = store.get(savedKey);
                            if (latest == null) {
                                return;
                            }
                            HxcDownloadInfo latestNode = startChild ? latest.child : latest;
                            if (latestNode == null) {
                                latestNode = latest;
                            }
                            if (activeTasks.containsKey(savedKey)) {
                                return;
                            }
                            if (latest.status != 1
                                    || latestNode.status != 1) {
                                return;
                            }
                            if (!isRetryGateOpen(savedKey, startChild)) {
                                return;
                            }
                            if (activeTasks.size() >= MAX_CONCURRENT) {
                                // With no free slot the record stays waiting; startNextWaiting
                                // restarts it later, because its gate is now open.
                                startNextWaiting();
                                return;
                            }
                            doStartTask(latest);
                        }), retryDelayMs);
                        return;
                    }

                    // The error is not a known network failure, or the retries are used up, so the
                    // node and the root fail and the retry state is cleared.
                    clearNodeRetryState(nodeRetryKey);
                    nodeInfo.status = 5;
                    nodeInfo.waiting = false;
                    if (taskInfo.totalBytes > 0) {
                        nodeInfo.totalBytes = taskInfo.totalBytes;
                    }
                    if (!startChild && currentInfo.child != null) {
                        currentInfo.mainProgress = clampProgress(taskInfo.progress);
                    }
                    nodeInfo.updateTime = System.currentTimeMillis();
                    Log.e(TAG, "down_hxc_node_error key=" + savedKey
                            + ", videoId=" + currentInfo.videoId
                            + ", node=" + (startChild ? "child" : "main")
                            + ", msg=" + error);
                    currentInfo.status = 5;
                    currentInfo.waiting = false;
                    currentInfo.updateTime = nodeInfo.updateTime;
                    refreshAggregateProgress(currentInfo);
                    store.put(currentInfo);
                    store.store();
                    HxcDownloadInfo dispatchInfo = currentInfo;
                    mainHandler.post(() -> {
                        if (listener != null) listener.onStatusChanged(dispatchInfo);
                    });
                    dispatchListChanged();
                    startNextWaiting();
                });
            }
        });

        activeTasks.put(savedKey, task);
        dispatchListChanged();
        task.start();
    }

    /**
     * 从等待队列中启动下一个任务
     */
    private void startNextWaiting() {
        // Scans records in store order and starts the first waiting record whose next node's gate
        // is open, so at most one record starts per call.
        if (activeTasks.size() >= MAX_CONCURRENT) return;
        if (store == null) return;

        List<HxcDownloadInfo> allInfos = store.getAll();
        for (HxcDownloadInfo info : allInfos) {
            if (info.status == 1 && !activeTasks.containsKey(info.downloadKey)) {
                HxcDownloadInfo nextNode = selectNextNode(info);
                // When no next node is found, the main node's gate is checked.
                boolean childNode = nextNode != null && nextNode.isChildTask;
                if (!isRetryGateOpen(info.downloadKey, childNode)) {
                    continue;
                }
                Log.d(TAG, "down_hxc_dequeue_waiting key=" + info.downloadKey
                        + ", videoId=" + info.videoId
                        + ", active=" + activeTasks.size());
                doStartTask(info);
                break;
            }
        }
    }

    private void dispatchListChanged() {
        dispatchListChanged("unspecified");
    }

    private void dispatchListChanged(String reason) {
        // The list is built on the calling thread through getAllDownloads, so live task progress
        // is merged in before it is posted to the main thread.
        List<HxcDownloadInfo> copy = getAllDownloads();
        mainHandler.post(() -> {
            if (listener != null) listener.onDownloadListChanged(copy);
        });
    }

    /**
     * The listener is read when the post runs, so a listener replaced or cleared in the meantime
     * is honoured.
     */
    private void dispatchStatusChanged(HxcDownloadInfo info) {
        mainHandler.post(() -> {
            if (listener != null) listener.onStatusChanged(info);
        });
    }

    /**
     * 根据请求构建下载信息
     */
    private HxcDownloadInfo buildInfo(String key, HxcDownloadRequest req) {
        // New records start at status 0 with no progress.
        HxcDownloadInfo info = new HxcDownloadInfo(key);
        info.videoId = req.videoId;
        info.chapterId = req.chapterId;
        info.courseId = req.courseId;
        info.classId = req.classId;
        info.fileId = req.fileId;
        info.videoName = req.videoName;
        info.courseName = req.courseName;
        info.imagePath = req.imagePath;
        info.url = req.url;
        info.fileSize = req.fileSize;
        info.duration = req.duration;
        // A record counts as encrypted if the request says so or carries a secure credential.
        info.isEncrypted = req.isEncrypted || req.hasSecureCredential();
        info.status = 0;

        if (req.hasChild()) {
            // 创建子任务信息（阶段2）
            HxcDownloadInfo childInfo = new HxcDownloadInfo(key + "_child");
            childInfo.isChildTask = true;
            childInfo.videoId = req.videoId + "_child";
            childInfo.chapterId = req.chapterId;
            childInfo.courseId = req.courseId;
            childInfo.classId = req.classId;
            childInfo.fileId = req.child.fileId;
            childInfo.videoName = req.videoName;
            childInfo.courseName = req.courseName;
            childInfo.imagePath = req.imagePath;
            childInfo.url = req.child.url;
            childInfo.fileSize = req.child.fileSize;
            childInfo.duration = req.duration;
            childInfo.isEncrypted = req.child.isEncrypted;
            childInfo.status = 0;
            info.child = childInfo;
            // The root's fileSize includes the child's when the child's size is known; for
            // example, 100 + 40 = 140.
            if (childInfo.fileSize > 0) {
                info.fileSize += childInfo.fileSize;
            }
        }
        return info;
    }

    /**
     * Overwrites the stored metadata with the request's values; url and duration change only when
     * the request supplies them.
     */
    private void reconcileInfoWithRequest(HxcDownloadInfo info, HxcDownloadRequest request) {
        if (info == null || request == null) {
            return;
        }
        info.videoId = request.videoId;
        info.chapterId = request.chapterId;
        info.courseId = request.courseId;
        info.classId = request.classId;
        info.fileId = request.fileId;
        info.videoName = request.videoName;
        info.courseName = request.courseName;
        info.imagePath = request.imagePath;
        if (!TextUtils.isEmpty(request.url)) {
            info.url = request.url;
        }
        if (request.duration > 0) {
            info.duration = request.duration;
        }
        info.isEncrypted = request.isEncrypted || request.hasSecureCredential();

        if (!request.hasChild()) {
            // A request without a child removes any stored child. Progress is set to 1 for a
            // finished record and to 0 for one that never started; other states keep their value.
            info.child = null;
            info.mainProgress = 0f;
            if (info.status == 4) {
                info.progress = 1f;
            } else if (info.status == 0) {
                info.progress = 0f;
            }
            return;
        }

        if (info.child == null) {
            // A record without a child gets a new child at status 0, so a finished single record
            // gains a pending child phase.
            info.child = new HxcDownloadInfo(info.downloadKey + "_child");
            info.child.isChildTask = true;
            info.child.status = 0;
        }
        HxcDownloadInfo child = info.child;
        child.videoId = request.videoId + "_child";
        child.chapterId = request.chapterId;
        child.courseId = request.courseId;
        child.classId = request.classId;
        child.fileId = request.child.fileId;
        child.videoName = request.videoName;
        child.courseName = request.courseName;
        child.imagePath = request.imagePath;
        child.url = request.child.url;
        // The child's size is updated only when the request gives a positive value; the root's
        // fileSize is not recomputed here.
        if (request.child.fileSize > 0) {
            child.fileSize = request.child.fileSize;
        }
        child.duration = request.duration;
        child.isEncrypted = request.child.isEncrypted;
    }

    /**
     * 构建本地保存目录
     * 规则：baseDir/videoId（阶段1）或 baseDir/videoId/child（阶段2）
     */
    private String buildSaveDir(String videoId) {
        // Every node of a video lives under this folder, which is why deletion removes it as a
        // whole.
        return baseDownloadDir + "/" + videoId;
    }

    private String buildSaveDir(HxcDownloadInfo rootInfo, HxcDownloadInfo nodeInfo) {
        String rootDir = buildSaveDir(rootInfo.videoId);
        // Child nodes go into a "child" subfolder; the root and a null node use the video folder
        // itself.
        if (nodeInfo != null && nodeInfo.isChildTask) {
            return rootDir + "/" + "child";
        }
        return rootDir;
    }

    /**
     * 判断是否为 m3u8 类型
     */
    private static boolean isM3u8(String url) {
        // A null or empty url counts as not m3u8.
        if (TextUtils.isEmpty(url)) return false;
        String lower = url.toLowerCase();
        return lower.contains(".m3u8") || lower.contains("m3u8");
    }

    private static HxcDownloadInfo selectNextNode(HxcDownloadInfo rootInfo) {
        if (rootInfo == null) return null;
        // A root with an empty url, as in a child-only request, is never chosen, so such records
        // go straight to the child.
        if (!isNodeFinished(rootInfo) && !TextUtils.isEmpty(rootInfo.url)) {
            return rootInfo;
        }
        if (rootInfo.child != null && !isNodeFinished(rootInfo.child)) {
            return rootInfo.child;
        }
        return null;
    }

    private static boolean hasPendingNode(HxcDownloadInfo rootInfo) {
        return selectNextNode(rootInfo) != null;
    }

    /**
     * A node counts as finished when its status is 4 or it already has a local file path.
     */
    private static boolean isNodeFinished(HxcDownloadInfo nodeInfo) {
        if (nodeInfo == null) return false;
        return nodeInfo.status == 4
                || !TextUtils.isEmpty(nodeInfo.localPath);
    }

    /**
     * Without a child, progress is the node's own visual progress. With a child, it is the plain
     * average of both halves, or the child's alone when the root has no url. Example: main
     * finished (1.0) and child at 0.4 gives 0.7.
     */
    private static void refreshAggregateProgress(HxcDownloadInfo rootInfo) {
        if (rootInfo == null) return;
        if (rootInfo.child == null) {
            rootInfo.progress = nodeVisualProgress(rootInfo);
            return;
        }
        // The main half comes from mainProgress, because for a two-node root the progress field
        // holds the combined value.
        float mainProgress = splitMainVisualProgress(rootInfo);
        float childProgress = nodeVisualProgress(rootInfo.child);
        if (TextUtils.isEmpty(rootInfo.url)) {
            rootInfo.progress = childProgress;
            return;
        }
        rootInfo.progress = clampProgress((mainProgress + childProgress) / 2f);
    }

    private static float splitMainVisualProgress(HxcDownloadInfo rootInfo) {
        if (rootInfo == null) return 0f;
        // A finished main node counts as 1 whatever mainProgress holds.
        if (isNodeFinished(rootInfo)) {
            return 1f;
        }
        return clampProgress(rootInfo.mainProgress);
    }

    /**
     * Returns 1 for a finished node, otherwise its clamped progress if above 0, otherwise the byte
     * ratio. For example, progress 0 with 500 of 2000 bytes gives 0.25.
     */
    private static float nodeVisualProgress(HxcDownloadInfo nodeInfo) {
        if (nodeInfo == null) return 0f;
        if (isNodeFinished(nodeInfo)) {
            return 1f;
        }
        float progress = clampProgress(nodeInfo.progress);
        if (progress > 0f) {
            return progress;
        }
        if (nodeInfo.totalBytes > 0 && nodeInfo.downloadedBytes >= 0) {
            return clampProgress((float) nodeInfo.downloadedBytes / (float) nodeInfo.totalBytes);
        }
        return progress;
    }

    private static float clampProgress(float progress) {
        // NaN and infinite values become 0, and values are kept within 0 to 1; for example, 1.3
        // becomes 1 and -0.2 becomes 0.
        if (Float.isNaN(progress) || Float.isInfinite(progress)) {
            return 0f;
        }
        if (progress < 0f) {
            return 0f;
        }
        if (progress > 1f) {
            return 1f;
        }
        return progress;
    }

    private String buildNodeRetryKey(String rootKey, boolean isChild) {
        // For example, key "k1" gives "k1#main" or "k1#child".
        return rootKey + "#" + (isChild ? "child" : "main");
    }

    private void clearNodeRetryState(String nodeRetryKey) {
        if (TextUtils.isEmpty(nodeRetryKey)) {
            return;
        }
        nodeRetryCounts.remove(nodeRetryKey);
        nodeRetryNotBeforeMs.remove(nodeRetryKey);
    }

    private void clearRootRetryState(String rootKey) {
        if (TextUtils.isEmpty(rootKey)) {
            return;
        }
        // Clears both nodes at once, because a user action applies to the whole record.
        clearNodeRetryState(buildNodeRetryKey(rootKey, false));
        clearNodeRetryState(buildNodeRetryKey(rootKey, true));
    }

    private boolean isRetryGateOpen(String rootKey, boolean isChild) {
        String nodeRetryKey = buildNodeRetryKey(rootKey, isChild);
        Long notBeforeMs = nodeRetryNotBeforeMs.get(nodeRetryKey);
        // The gate is open when no retry is scheduled or its time has passed.
        return notBeforeMs == null || notBeforeMs <= System.currentTimeMillis();
    }

    private boolean shouldAutoRetryNode(String error, int retryCount) {
        // The count includes the current error, so the fourth consecutive error stops retrying.
        if (retryCount > MAX_AUTO_RETRY_PER_NODE) {
            return false;
        }
        if (TextUtils.isEmpty(error)) {
            // An error with no message is treated as transient and retried.
            return true;
        }
        String e = error.toLowerCase();
        // The lower-cased message is matched against common socket and timeout phrases; any other
        // message fails the node at once.
        return e.contains("connection reset")
                || e.contains("sockettimeout")
                || e.contains("timeout")
                || e.contains("timed out")
                || e.contains("broken pipe")
                || e.contains("unexpected end of stream")
                || e.contains("failed to connect")
                || e.contains("connection refused")
                || e.contains("network is unreachable")
                || e.contains("econnreset");
    }

    private long calcAutoRetryDelayMs(int retryCount) {
        // Attempt 1 gives a base of 1000 ms and attempt 2 gives 2000 ms. Attempt 3 gives 4000 ms,
        // and attempt 4 and later reach the 8000 ms cap. The shift is limited to 10 so the power
        // of two cannot grow without bound.
        int safeRetry = Math.max(1, retryCount);
        long exp = 1L << Math.min(10, safeRetry - 1);
        long baseDelay = Math.min(AUTO_RETRY_BASE_DELAY_MS * exp, AUTO_RETRY_MAX_DELAY_MS);
        // Jitter of plus or minus 20 percent; for example, attempt 2 picks a value from 1600 to
        // 2400 ms.
        long min = Math.max(0L, (long) (baseDelay * 0.8f));
        long max = Math.max(min, (long) (baseDelay * 1.2f));
        if (max <= min) {
            return min;
        }
        // Multiplying by (max - min + 1) and truncating gives a value from min to max inclusive.
        return min + (long) (Math.random() * (max - min + 1));
    }

    /**
     * Logs only the kind of url and its hashCode, not the url itself.
     */
    private static String summarizeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String lower = url.toLowerCase();
        String type = lower.contains(".m3u8") ? "m3u8" : (lower.contains(".mp4") ? "mp4" : "other");
        int hash = url.hashCode();
        return "suffix=" + type + ",hash=" + hash;
    }

    private void logDownloadPhase(String key, String videoId, String phase) {
    }

    /**
     * Runs synchronously during init, before the executor has any work, so it cannot clash with
     * jobs that start tasks.
     */
    private RecoverStat recoverStatusesAfterProcessRestart() {
        RecoverStat stat = new RecoverStat();
        if (store == null) {
            return stat;
        }
        List<HxcDownloadInfo> list = store.getAll();
        boolean changed = false;
        for (HxcDownloadInfo info : list) {
            if (info == null) continue;
            boolean rootChanged = normalizeNodeAfterRestart(info, stat);
            if (info.child != null) {
                boolean childChanged = normalizeNodeAfterRestart(info.child, stat);
                rootChanged = rootChanged || childChanged;
            }
            // Only records where a node changed are saved. The root's waiting flag is cleared and
            // its combined progress recomputed; a finished root with a running child stays at 4
            // while the child becomes paused.
            if (rootChanged) {
                info.waiting = false;
                info.updateTime = System.currentTimeMillis();
                refreshAggregateProgress(info);
                store.put(info);
                changed = true;
            }
        }
        // The store is written once, after all records have been normalised.
        if (changed) {
            store.store();
            Log.w(TAG, "down_hxc_recover_after_restart run=" + stat.recoveredRunning
                    + ", wait=" + stat.recoveredWaiting + ", total=" + list.size());
        }
        return stat;
    }

    private boolean normalizeNodeAfterRestart(HxcDownloadInfo nodeInfo, RecoverStat stat) {
        if (nodeInfo == null) {
            return false;
        }
        boolean changed = false;
        // Running and waiting nodes both become paused and are counted separately for the init
        // log; any other status is left as it is.
        if (nodeInfo.status == 2) {
            nodeInfo.status = 3;
            nodeInfo.waiting = false;
            nodeInfo.updateTime = System.currentTimeMillis();
            stat.recoveredRunning++;
            changed = true;
        } else if (nodeInfo.status == 1) {
            nodeInfo.status = 3;
            nodeInfo.waiting = false;
            nodeInfo.updateTime = System.currentTimeMillis();
            stat.recoveredWaiting++;
            changed = true;
        }
        return changed;
    }

    /**
     * Counts of nodes found running or waiting at restart, reported in the init log.
     */
    private static final class RecoverStat {
        int recoveredRunning;
        int recoveredWaiting;
    }

    /**
     * 递归删除目录
     */
    private static void deleteDirectory(File dir) {
        // Deletes depth-first, so each folder is empty by the time it is deleted; a missing folder
        // is ignored.
        if (dir == null || !dir.exists()) return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * 格式化时间输出（用于 UI 显示）
     *
     * @param time 单位：秒
     * @return HH:mm:ss
     */
    public static String formattedTime(long time) {
        // The input is in seconds; for example, 3725 gives "01:02:05", and 125 gives "02:05"
        // because the hour part is left out when it is zero.
        long h = time / 3600;
        long m = (time % 3600) / 60;
        long s = time % 60;
        if (h > 0) {
            return String.format("%02d:%02d:%02d", h, m, s);
        }
        return String.format("%02d:%02d", m, s);
    }

    /**
     * Wraps android.util.Log so debug, info and warning output appear only in debuggable builds,
     * while errors are always logged.
     */
    private static final class Log {
        static int d(String tag, String msg) {
            return sVerboseLog ? android.util.Log.d(tag, msg) : 0;
        }

        static int i(String tag, String msg) {
            return sVerboseLog ? android.util.Log.i(tag, msg) : 0;
        }

        static int w(String tag, String msg) {
            return sVerboseLog ? android.util.Log.w(tag, msg) : 0;
        }

        static int w(String tag, String msg, Throwable t) {
            return sVerboseLog ? android.util.Log.w(tag, msg, t) : 0;
        }

        static int e(String tag, String msg) {
            return android.util.Log.e(tag, msg);
        }

        static int e(String tag, String msg, Throwable t) {
            return android.util.Log.e(tag, msg, t);
        }
    }
}
