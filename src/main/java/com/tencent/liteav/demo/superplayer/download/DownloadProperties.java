/*
 * Keeps the saved download list twice: in a ConcurrentHashMap of DownloadInfo objects keyed by
 * their toString value, and in a Properties table mapping the same key to Gson JSON, persisted to
 * an app-private file named from the tag passed to init. init must run first with a non-null
 * context, since it sets the application and file name used for writing, loads the file and fills
 * the map. putDownloadInfo, replace and deleteDownload change memory only; the file changes when
 * store or storeAsync writes a snapshot.
 */
package com.tencent.liteav.demo.superplayer.download;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadProperties {
    private static final String TAG = DownloadProperties.class.getSimpleName();

    private static DownloadProperties downloadProperties = new DownloadProperties();
    /**
     * One worker thread, so asynchronous writes run one at a time in submission order and a later
     * snapshot overwrites an earlier one.
     */
    private static final ExecutorService STORE_EXECUTOR = Executors.newSingleThreadExecutor(r ->
            new Thread(r, "download-properties-store"));
    /**
     * Formatted in init; tag "A" gives "downloadA.properties".
     */
    private final String PROPERTIES_NAME = "download%s.properties";
    private String fileName;
    private Application application = null;
    private final Properties properties = new Properties();
    private final Object propertiesLock = new Object();
    /**
     * While it holds entries, getDownloadList serves from it instead of parsing the properties.
     */
    private final ConcurrentHashMap<String, DownloadInfo> cacheList = new ConcurrentHashMap<>();

    public DownloadProperties() {
    }

    /**
     * true replaces the shared instance with a new, empty one; false returns the current one.
     */
    static DownloadProperties getInstance(Boolean tag) {
        if (tag)
            downloadProperties = new DownloadProperties();
        return downloadProperties;
    }

    void init(Context ctx, String tag) {
        InputStream inputStream = null;
        try {
            if (ctx != null) {
                application = (Application) ctx.getApplicationContext();
                fileName = String.format(PROPERTIES_NAME, tag);
                // Creating the file first lets openFileInput succeed on the first run, before
                // anything has been saved.
                checkAndCreateFile(ctx, fileName);
                inputStream = ctx.openFileInput(fileName);
                synchronized (propertiesLock) {
                    properties.load(new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)));
                }
                // On a fresh instance the map is still empty here, so getDownloadList parses the
                // just-loaded properties; any failure in init is only printed.
                for (DownloadInfo item : getDownloadList()) {
                    cacheList.put(item.toString(), item);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * True when the file in the app's files directory already exists or was created, false when
     * creation fails.
     */
    public boolean checkAndCreateFile(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);

        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    Log.d(TAG, "文件已成功创建: " + fileName);
                    return true;
                } else {
                    Log.e(TAG, "文件创建失败: " + fileName);
                    return false;
                }
            } catch (IOException e) {
                Log.e(TAG, "创建文件时发生错误: " + fileName, e);
                return false;
            }
        } else {
            Log.d(TAG, "文件已存在: " + fileName);
            return true;
        }
    }

    public void store() {
        writeProperties(snapshotProperties());
    }

    public void storeAsync() {
        // The copy is taken on the calling thread, so changes made after this call are not in this
        // write.
        Properties snapshot = snapshotProperties();
        STORE_EXECUTOR.execute(() -> writeProperties(snapshot));
    }

    /**
     * Copying under the lock lets the file write run without holding it while other threads keep
     * editing properties.
     */
    private Properties snapshotProperties() {
        Properties snapshot = new Properties();
        synchronized (propertiesLock) {
            snapshot.putAll(properties);
        }
        return snapshot;
    }

    private void writeProperties(Properties snapshot) {
        OutputStream outputStream = null;
        try {
            // MODE_PRIVATE replaces the file's contents, so each write stores the whole snapshot.
            outputStream = application.openFileOutput(fileName, Context.MODE_PRIVATE);
            snapshot.store(new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)), "");
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a copy of the map's values in no defined order; only when the map is empty are
     * properties parsed, skipping entries that fail with a toast, and those parsed objects are not
     * added to the map.
     */
    public List<DownloadInfo> getDownloadList() {
        if (!cacheList.isEmpty()) {
            return new ArrayList<>(cacheList.values());
        }
        List<DownloadInfo> downloadInfoList = new ArrayList<>();
        synchronized (propertiesLock) {
            for (String key : properties.stringPropertyNames()) {
                try {
                    downloadInfoList.add(GsonUtils.fromJson(properties.getProperty(key, "{}"), DownloadInfo.class));
                } catch (Exception exception) {
                    ToastUtils.showShort("解析下载信息失败 : " + exception.getMessage());
                    exception.printStackTrace();
                }
            }
            return downloadInfoList;
        }
    }


    public void putDownloadInfo(DownloadInfo info) {
        cacheList.put(info.toString(), info);
        // Clears the SDK record on this same object, both before it is turned into JSON and for
        // later getTxMediaInfo calls, which then query the SDK again.
        info.resetInfo();
        synchronized (propertiesLock) {
            properties.setProperty(info.toString(), GsonUtils.toJson(info));
        }
    }

    public void replace(DownloadInfo info) {
        cacheList.put(info.toString(), info);
        info.resetInfo();
        synchronized (propertiesLock) {
            properties.setProperty(info.toString(), GsonUtils.toJson(info));
        }
    }

    /**
     * id must be in toString key form, not getDownloadId form.
     */
    public boolean hasDownloadKey(String id) {
        if (cacheList.containsKey(id)) {
            return true;
        }
        synchronized (propertiesLock) {
            return properties.containsKey(id);
        }
    }

    /**
     * Removed from memory only; the file keeps the entry until the next store.
     */
    public void deleteDownload(DownloadInfo info) {
        cacheList.remove(info.toString());
        synchronized (propertiesLock) {
            properties.remove(info.toString());
        }
    }
}
