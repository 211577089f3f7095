/*
 * Keeps each user's download records in two maps that mirror each other: a ConcurrentHashMap of
 * HxcDownloadInfo objects that serves every read, and a Properties table holding each record as
 * JSON, which is what goes to disk. init must run first: it chooses the file from the uid, creates
 * the file if needed, fills both maps from it, then counts child records that have no parent and
 * only logs the result. put and delete change memory alone, and nothing reaches disk until store
 * rewrites the whole file. Debug, info and warning logs appear only in a debuggable app.
 */
package com.tencent.liteav.demo.superplayer.download.hxc;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.blankj.utilcode.util.GsonUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于properties文件的下载元数据存储实现。
 */
public class HxcDownloadProperties {

    private static final String TAG = "HxcDownloadProperties";

    /**
     * The uid is inserted as is, so uid "42" gives "hxcdownload42.properties" and a null uid gives
     * "hxcdownloadnull.properties".
     */
    private static final String FILE_NAME_FORMAT = "hxcdownload%s.properties";

    /**
     * properties keeps the JSON taken at the time of put, while cache keeps the live objects
     * handed to callers. Changing a returned object therefore changes what reads see, but the
     * stored JSON stays the same until put is called again.
     */
    private final Properties properties = new Properties();
    private final ConcurrentHashMap<String, HxcDownloadInfo> cache = new ConcurrentHashMap<>();

    private Context appContext;
    private String fileName;
    /**
     * This is static so the nested Log helper can read it. It is shared by every instance, and the
     * most recent init sets it.
     */
    private static volatile boolean sVerboseLog;

    /**
     * init 执行初始化。
     *
     * @param context 上下文
     * @param uid uid
     */
    public void init(Context context, String uid) {
        this.appContext = context.getApplicationContext();
        // Debug, info and warning output is switched on only when the app manifest marks the app
        // debuggable.
        sVerboseLog = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        this.fileName = String.format(FILE_NAME_FORMAT, uid);
        // The file is created before it is loaded so that openFileInput finds it on a first run.
        // Neither map is cleared here, so a second init adds the new file's records to the ones
        // already held.
        checkAndCreateFile();
        loadFromFile();
        Log.d(TAG, "init done, uid=" + uid + ", file=" + fileName + ", cacheSize=" + cache.size());
    }

    /**
     * put 写入数据。
     *
     * @param task 任务
     */
    public void put(HxcDownloadInfo task) {
        // Both maps use task.downloadKey as the key, so a second put with the same key replaces
        // the earlier record. A null key makes ConcurrentHashMap throw NullPointerException.
        cache.put(task.downloadKey, task);
        properties.setProperty(task.downloadKey, GsonUtils.toJson(task));
    }

    /**
     * delete 删除相关数据。
     *
     * @param key key键值
     */
    public void delete(String key) {
        // A null key throws NullPointerException, as it does in put. The removal reaches disk only
        // when store runs.
        cache.remove(key);
        properties.remove(key);
    }

    /**
     * get 获取最新数据。
     *
     * @param key key键值
     * @return 任务
     */
    public HxcDownloadInfo get(String key) {
        return cache.get(key);
    }

    /**
     * getAll 获取全部数据。
     *
     * @return List<HxcDownloadInfo> 返回结果
     */
    public List<HxcDownloadInfo> getAll() {
        // Returns a copy, so callers can change the list freely. Its order follows hash-map
        // iteration, not insertion order.
        return new ArrayList<>(cache.values());
    }

    /**
     * queryByChapterAndVideo 执行queryByChapterAndVideo逻辑。
     *
     * @param chapterId 章节ID
     * @param videoId 视频ID
     * @return 任务
     */
    public HxcDownloadInfo queryByChapterAndVideo(String chapterId, String videoId) {
        if (chapterId == null || videoId == null) {
            return null;
        }
        // This is a linear scan that returns the first match. If several records share the same
        // chapter and video, which one is returned is not defined.
        for (HxcDownloadInfo task : cache.values()) {
            if (chapterId.equals(task.chapterId) && videoId.equals(task.videoId)) {
                return task;
            }
        }
        return null;
    }

    /**
     * store 执行store逻辑。
     */
    public void store() {
        // Called before init, this does nothing.
        if (appContext == null) {
            return;
        }
        FileOutputStream stream = null;
        try {
            // The file is replaced with every property entry, including loaded entries that could
            // not be parsed. Errors are only logged, so the caller cannot tell that a write
            // failed.
            stream = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            properties.store(new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8)), "");
        } catch (Exception e) {
            Log.e(TAG, "store error", e);
        } finally {
            closeQuietly(stream);
        }
    }

    private void loadFromFile() {
        FileInputStream stream = null;
        try {
            stream = appContext.openFileInput(fileName);
            // The file is read as UTF-8, the same encoding store writes.
            properties.load(new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)));
            for (String key : properties.stringPropertyNames()) {
                try {
                    HxcDownloadInfo download = GsonUtils.fromJson(properties.getProperty(key, "{}"),
                            HxcDownloadInfo.class);
                    // A record without downloadKey is left out of cache but stays in properties,
                    // so the next store writes it back. cache uses the downloadKey from the JSON,
                    // not the property name.
                    if (download == null || download.downloadKey == null) {
                        continue;
                    }
                    cache.put(download.downloadKey, download);
                } catch (Exception ignore) {
                    // One bad entry is skipped and the rest still load.
                    Log.w(TAG, "parse error key=" + key, ignore);
                }
            }
            // This runs after cache is filled because the scan looks up parents in cache.
            logLegacyChildTopologyHint();
            Log.d(TAG, "loadFromFile success, file=" + fileName
                    + ", properties=" + properties.size()
                    + ", cache=" + cache.size());
        } catch (Exception e) {
            Log.e(TAG, "loadFromFile error", e);
        } finally {
            closeQuietly(stream);
        }
    }

    private void checkAndCreateFile() {
        File file = new File(appContext.getFilesDir(), fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "createNewFile error: " + fileName, e);
            }
        }
    }

    /**
     * Only reports and never changes records. For each child record, it looks for a parent with
     * the same chapterId and the videoId minus "_child".
     */
    private void logLegacyChildTopologyHint() {
        if (cache.isEmpty()) {
            Log.i(TAG, "down_route_hxc_migrate_child_skip reason=cache_empty, mode=no_auto_fix");
            return;
        }
        int candidates = 0;
        int orphan = 0;
        String firstOrphan = "";
        for (HxcDownloadInfo task : cache.values()) {
            if (!isChildRecord(task)) {
                continue;
            }
            candidates++;
            String parentVideoId = resolveParentVideoId(task.videoId);
            HxcDownloadInfo parent = queryByChapterAndVideo(task.chapterId, parentVideoId);
            // Finding the record itself counts as an orphan. For example, a record with
            // isChildTask set, videoId "v1" and chapter "c1" resolves to the same pair ("c1",
            // "v1") and may match itself.
            if (parent == null || parent == task) {
                orphan++;
                // Keeps only the first orphan found, as "chapter|video", as a sample for the log.
                if (isEmpty(firstOrphan)) {
                    firstOrphan = first(task.chapterId) + "|" + first(task.videoId);
                }
            }
        }
        Log.i(TAG, "down_route_hxc_migrate_child_scan"
                + " total=" + cache.size()
                + ", childCandidates=" + candidates
                + ", orphan=" + orphan
                + ", sampleOrphan=" + firstOrphan
                + ", mode=no_auto_fix");
        if (orphan > 0) {
            Log.d(TAG, "down_route_hxc_migrate_child_manual_action"
                    + " required=delete_and_redownload, orphan=" + orphan);
        }
    }

    private static boolean isChildRecord(HxcDownloadInfo download) {
        if (download == null) {
            return false;
        }
        if (download.isChildTask) {
            return true;
        }
        // The "_child" suffix marks a record as a child even when isChildTask is false.
        return !isEmpty(download.videoId) && download.videoId.endsWith("_child");
    }

    private static String resolveParentVideoId(String videoId) {
        if (isEmpty(videoId)) {
            return "";
        }
        if (videoId.endsWith("_child")) {
            // Removes 6 characters, the length of "_child": "v9_child" becomes "v9".
            return videoId.substring(0, videoId.length() - 6);
        }
        return videoId;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }

    private static String first(String text) {
        return text == null ? "" : text;
    }

    /**
     * d, i and w return 0 without logging unless sVerboseLog is set. e always logs.
     */
    private static final class Log {
        private static int d(String tag, String msg) {
            if (!sVerboseLog) {
                return 0;
            }
            return android.util.Log.d(tag, msg);
        }

        private static int i(String tag, String msg) {
            if (!sVerboseLog) {
                return 0;
            }
            return android.util.Log.i(tag, msg);
        }

        private static int w(String tag, String msg, Throwable tr) {
            if (!sVerboseLog) {
                return 0;
            }
            return android.util.Log.w(tag, msg, tr);
        }

        private static int e(String tag, String msg, Throwable tr) {
            return android.util.Log.e(tag, msg, tr);
        }
    }
}
