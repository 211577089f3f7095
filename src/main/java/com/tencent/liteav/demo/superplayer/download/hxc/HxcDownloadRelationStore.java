/*
 * Stores links from parent to child download keys for each user in a properties file. Each link is
 * saved as "parent:<parentKey>" mapped to childKey, and, when a course and a chapter are both
 * given, also as "group:<course>|<chapter>" mapped to "parentKey|childKey". Every public method is
 * synchronized on the instance, and each change is written to disk at once by store. init must run
 * first: before that, reads find nothing and put changes memory only.
 */
package com.tencent.liteav.demo.superplayer.download.hxc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * hxc 下载关系挂载存储.
 */
public final class HxcDownloadRelationStore {

    private static final String TAG = "HxcDownloadRelationStore";

    /**
     * An empty or null uid becomes "default", which gives
     * "hxcdownload_relation_default.properties".
     */
    private static final String FILE_NAME_FORMAT = "hxcdownload_relation_%s.properties";
    private static final String PREFIX_GROUP = "group:";
    private static final String PREFIX_PARENT = "parent:";
    private static volatile boolean sVerboseLog;

    private final Properties properties = new Properties();
    private volatile Context appContext;
    private volatile String fileName = "";

    /**
     * init 执行init逻辑。
     *
     * @param context 上下文
     * @param uid uid
     */
    public synchronized void init(Context context, String uid) {
        if (context == null) {
            return;
        }
        this.appContext = context.getApplicationContext();
        sVerboseLog = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        this.fileName = String.format(FILE_NAME_FORMAT, TextUtils.isEmpty(uid) ? "default" : uid);
        // load clears the table first, so calling init again with another uid replaces the links
        // in memory instead of merging them.
        ensureFileReady();
        load();
    }

    /**
     * put 更新本地状态。
     *
     * @param courseId courseId
     * @param chapterId chapterId
     * @param parentDownloadKey parentDownloadKey
     * @param childDownloadKey childDownloadKey
     */
    public synchronized void put(String courseId,
                                 String chapterId,
                                 String parentDownloadKey,
                                 String childDownloadKey) {
        // Both download keys are required. The course and chapter are optional and control only
        // the group entry.
        if (TextUtils.isEmpty(parentDownloadKey) || TextUtils.isEmpty(childDownloadKey)) {
            return;
        }
        // Each parent holds one child, so putting the same parent again overwrites the earlier
        // child. Each course and chapter pair likewise holds one parent-child pair.
        properties.setProperty(PREFIX_PARENT + parentDownloadKey, childDownloadKey);
        if (!TextUtils.isEmpty(courseId) && !TextUtils.isEmpty(chapterId)) {
            // For example, course "c1", chapter "ch2", parent "p" and child "k" give the key
            // "group:c1|ch2" with the value "p|k".
            properties.setProperty(PREFIX_GROUP + buildGroupKey(courseId, chapterId),
                    parentDownloadKey + "|" + childDownloadKey);
        }
        // The whole file is rewritten on every put.
        store();
    }

    /**
     * getChildByParent 获取相关数据。
     *
     * @param parentDownloadKey parentDownloadKey
     * @return String 返回结果
     */
    public synchronized String getChildByParent(String parentDownloadKey) {
        if (TextUtils.isEmpty(parentDownloadKey)) {
            return "";
        }
        // A missing parent returns "" rather than null.
        return properties.getProperty(PREFIX_PARENT + parentDownloadKey, "");
    }

    /**
     * getByGroup 获取相关数据。
     *
     * @param courseId courseId
     * @param chapterId chapterId
     * @return ParentChildKeys 返回结果列表
     */
    public synchronized ParentChildKeys getByGroup(String courseId, String chapterId) {
        if (TextUtils.isEmpty(courseId) || TextUtils.isEmpty(chapterId)) {
            return null;
        }
        String groupValue = properties.getProperty(PREFIX_GROUP + buildGroupKey(courseId, chapterId), "");
        if (TextUtils.isEmpty(groupValue)) {
            return null;
        }
        // The -1 limit keeps trailing empty parts, so "p|" splits into ["p", ""] and is rejected.
        // With more than two parts, only the first two are used.
        String[] parts = groupValue.split("\\|", -1);
        if (parts.length < 2 || TextUtils.isEmpty(parts[0]) || TextUtils.isEmpty(parts[1])) {
            return null;
        }
        return new ParentChildKeys(parts[0], parts[1]);
    }

    /**
     * removeByAnyKey 删除相关数据。
     *
     * @param downloadKey downloadKey
     */
    public synchronized void removeByAnyKey(String downloadKey) {
        // Deletes every parent and group entry in which the key appears as either the parent or
        // the child. For example, with parent:A→B and group:c|ch→A|B stored, removing "B" deletes
        // both entries.
        if (TextUtils.isEmpty(downloadKey)) {
            return;
        }
        boolean changed = false;
        // The names are copied first, so entries can be removed inside the loop.
        String[] keys = properties.stringPropertyNames().toArray(new String[0]);
        for (String key : keys) {
            String value = properties.getProperty(key, "");
            if (key.startsWith(PREFIX_PARENT)) {
                String parentKey = key.substring(PREFIX_PARENT.length());
                if (TextUtils.equals(parentKey, downloadKey) || TextUtils.equals(value, downloadKey)) {
                    properties.remove(key);
                    changed = true;
                }
                continue;
            }
            if (key.startsWith(PREFIX_GROUP)) {
                String[] parts = value.split("\\|", -1);
                String parent = parts.length > 0 ? parts[0] : "";
                String child = parts.length > 1 ? parts[1] : "";
                if (TextUtils.equals(parent, downloadKey) || TextUtils.equals(child, downloadKey)) {
                    properties.remove(key);
                    changed = true;
                }
            }
        }
        // The file is written only when something was removed.
        if (changed) {
            store();
        }
    }

    private String buildGroupKey(String courseId, String chapterId) {
        return courseId + "|" + chapterId;
    }

    private void ensureFileReady() {
        if (appContext == null || TextUtils.isEmpty(fileName)) {
            return;
        }
        File file = new File(appContext.getFilesDir(), fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "create file failed: " + fileName, e);
            }
        }
    }

    private void load() {
        if (appContext == null || TextUtils.isEmpty(fileName)) {
            return;
        }
        properties.clear();
        File file = new File(appContext.getFilesDir(), fileName);
        if (!file.exists()) {
            return;
        }
        // Properties.load and store on byte streams use ISO 8859-1 with Unicode escapes, so load
        // and store match each other.
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
            properties.load(input);
            Log.d(TAG, "load success file=" + fileName + ", size=" + properties.size());
        } catch (Throwable throwable) {
            // A failure is only logged, and the table that was cleared above can be left empty.
            Log.e(TAG, "load failed file=" + fileName, throwable);
        }
    }

    private void store() {
        if (appContext == null || TextUtils.isEmpty(fileName)) {
            return;
        }

        File file = new File(appContext.getFilesDir(), fileName);
        // FileOutputStream truncates the file, so the whole table replaces what was on disk.
        try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
            properties.store(output, "");
        } catch (Throwable throwable) {
            Log.e(TAG, "store failed file=" + fileName, throwable);
        }
    }

    /**
     * d logs only in a debuggable app. e always logs.
     */
    private static final class Log {
        private static int d(String tag, String msg) {
            if (!sVerboseLog) {
                return 0;
            }
            return android.util.Log.d(tag, msg);
        }

        private static int e(String tag, String msg, Throwable tr) {
            return android.util.Log.e(tag, msg, tr);
        }
    }

    /**
     * Pair returned by getByGroup, which builds it only when both keys are non-empty.
     */
    public static final class ParentChildKeys {

        public final String parentKey;
        public final String childKey;

        public ParentChildKeys(String parentKey, String childKey) {
            this.parentKey = parentKey;
            this.childKey = childKey;
        }
    }
}
