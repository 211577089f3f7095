/*
 * Measures and empties the app's download and cache folders. getAppCache resolves six directories
 * (four from TUIConfig paths, plus the external Downloads files folder and the external cache
 * folder), stores them in fields, sums their recursive sizes and formats the total; setAppCache is
 * the public entry to it. clearAppCache later deletes the contents of those same fields on a
 * background thread and reports through the optional FileClearCallback. setAppCache must therefore
 * run first; otherwise every field is still null and nothing is removed.
 */
package com.selrivia.coral.utils;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.selrivia.phone.tuicore.TUIConfig;

import java.io.File;
import java.text.DecimalFormat;

public class FileCacheClear {

    private String TAG = "FileCacheClear";
    private Activity activity;

    /**
     * Only getAppCache fills these. clearAppCache reads them, and clearCacheFolder skips a null
     * entry.
     */
    File videoDir, radioDir, filesDir, cacheDir, imageDir, mFilesDir;


    public FileCacheClear(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each size is computed again for the total, so videoDir, filesDir and cacheDir are walked
     * twice per call.
     */
    private String getAppCache() {
        String imageDownloadDir = TUIConfig.getImageDownloadDir();
        String videoDownloadDir = TUIConfig.getVideoDownloadDir();
        String recordDownloadDir = TUIConfig.getRecordDownloadDir();
        String fileDownloadDir = TUIConfig.getFileDownloadDir();
        videoDir = new File(videoDownloadDir);
        Log.d(TAG, "getAppCache: videoDir大小: " + getDirSize(videoDir));
        radioDir = new File(recordDownloadDir);
        Log.d(TAG, recordDownloadDir);
        imageDir = new File(imageDownloadDir);
        Log.d(TAG, imageDownloadDir);
        mFilesDir = new File(fileDownloadDir);
        Log.d(TAG, fileDownloadDir);
        // getExternalFilesDir and getExternalCacheDir can return null when external storage is
        // unavailable; getDirSize and clearCacheFolder both treat null as an empty folder.
        filesDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        Log.d(TAG, "getAppCache: filesDir大小: " + getDirSize(filesDir));
        cacheDir = activity.getExternalCacheDir();
        Log.d(TAG, "getAppCache: cacheDir大小: " + getDirSize(cacheDir));

        long total = 0;
        total += getDirSize(videoDir);
        total += getDirSize(radioDir);
        total += getDirSize(filesDir);
        total += getDirSize(cacheDir);
        total += getDirSize(imageDir);
        total += getDirSize(mFilesDir);

        String s = formatFileSize(total);
        Log.d(TAG, "getAppCache: 总缓存大小: " + s);

        return s;
    }

    /**
     * Counts bytes recursively. A null or non-directory path gives 0. For a subfolder it adds the
     * folder entry's own length() and then the size of its contents.
     */
    private long getDirSize(File dir) {
        if (dir == null) {
            return 0;
        }
        if (!dir.isDirectory()) {
            return 0;
        }
        long dirSize = 0;
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                dirSize += file.length();
            } else if (file.isDirectory()) {
                dirSize += file.length();
                dirSize += getDirSize(file); // 递归调用继续统计
            }
        }
        return dirSize;
    }

    /**
     * Uses the largest unit the size reaches, dividing by 1024 per step and always printing two
     * decimals: 500 gives "500.00B", 1536 gives 1536/1024 = "1.50KB", and 3145728 gives "3.00MB".
     */
    private String formatFileSize(long fileSize) {
        DecimalFormat df = new DecimalFormat("#0.00");
        String fileSizeString = "";
        if (fileSize < 1024) {
            fileSizeString = df.format((double) fileSize) + "B";
        } else if (fileSize < 1048576L) {
            fileSizeString = df.format((double) fileSize / 1024) + "KB";
        } else if (fileSize < 1073741824L) {
            fileSizeString = df.format((double) fileSize / 1048576L) + "MB";
        } else {
            fileSizeString = df.format((double) fileSize / 1073741824L) + "G";
        }
        return fileSizeString;
    }

    public String setAppCache() {
        String appCache = getAppCache();
        Log.d(TAG, "setAppCache: 重新显示缓存大小");
        Log.d(TAG, "setAppCache: 当前缓存"+appCache);
        return appCache;
    }

    /**
     * The work runs on a new thread, so the callback methods are invoked off the main thread, and
     * a caller that touches views must switch threads itself. onSuccess fires after all six
     * folders are processed, because clearCacheFolder catches its own exceptions.
     */
    public void clearAppCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: ");
                try {
                    // Passing the current time as the cutoff means every entry last modified
                    // before this moment qualifies for deletion.
                    clearCacheFolder(videoDir, System.currentTimeMillis());
                    clearCacheFolder(radioDir, System.currentTimeMillis());
                    clearCacheFolder(filesDir, System.currentTimeMillis());
                    clearCacheFolder(cacheDir, System.currentTimeMillis());
                    clearCacheFolder(imageDir, System.currentTimeMillis());
                    clearCacheFolder(mFilesDir, System.currentTimeMillis());
                    if (fileClearCallback != null) {
                        fileClearCallback.onSuccess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (fileClearCallback != null) {
                        fileClearCallback.onError(e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Works depth-first: a child folder is emptied before its own delete() is tried, because
     * File.delete fails on non-empty directories. Returns the count of entries actually deleted;
     * the top folder itself is kept, since only its children are deleted.
     */
    private int clearCacheFolder(File dir, long expireTime) {
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                for (File child : dir.listFiles()) {
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, expireTime);
                    }
                    if (child.lastModified() < expireTime) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "clearCacheFolder: 清除目录: " + (dir != null ? dir.getAbsolutePath() : null));
        return deletedFiles;
    }

    /**
     * Optional; when it is null, clear results are only logged.
     */
    private FileClearCallback fileClearCallback;

    public void setFileClearCallback(FileClearCallback fileClearCallback) {
        this.fileClearCallback = fileClearCallback;
    }

    public interface FileClearCallback {
        void onSuccess();

        void onError(String msg);
    }
}
