/*
 * Downloads one MP4 over HTTP with OkHttp on its own thread, streaming it into "video.mp4.tmp"
 * inside saveDir and renaming that to "video.mp4" once the stream ends. A later run resumes from
 * the temporary file's length with a Range header and appends, unless the server answers with
 * something other than 206, in which case the file is rewritten from the start. start clears the
 * inherited paused and cancelled flags and spawns the thread that executes run; either flag, once
 * set, ends the loop at its next read and keeps the tmp file. Progress, completion, pause and
 * errors all go through the inherited callback, each guarded against null.
 */
package com.tencent.liteav.demo.superplayer.download.hxc.task;

import android.util.Log;

import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * MP4 下载任务（流式下载，支持暂停/续传）
 *
 * <p>流式读取 InputStream，分批写入文件，每 1 秒汇报一次进度</p>
 */
public class Mp4DownloadTask extends HxcDownloadTask implements Runnable {

    private static final String TAG = "Mp4DownloadTask";

    /** 读写缓冲区大小：8 KB */
    private static final int BUFFER_SIZE = 8 * 1024;
    /** 进度回调间隔（毫秒） */
    private static final long PROGRESS_INTERVAL_MS = 1000;

    private final OkHttpClient client;
    private final String saveDir;

    /**
     * saveDir need not exist yet, since run creates it.
     */
    public Mp4DownloadTask(HxcDownloadInfo info, OkHttpClient client, String saveDir) {
        super(info);
        this.client = client;
        this.saveDir = saveDir;
    }

    @Override
    public void start() {
        paused = false;
        cancelled = false;
        new Thread(this, "hxc-mp4-" + info.videoId).start();
    }

    @Override
    public void run() {
        File saveDirFile = new File(saveDir);
        if (!saveDirFile.exists()) {
            // The mkdirs result is not checked; if the folder still cannot be made, opening the
            // tmp file throws an IOException that reaches notifyError.
            saveDirFile.mkdirs();
        }

        // 目标文件与临时文件
        File targetFile = new File(saveDirFile, "video.mp4");
        // The names are fixed, so each save directory holds one video.
        File tmpFile = new File(saveDirFile, "video.mp4.tmp");

        // 断点续传：查询临时文件已存在的长度
        long existingLength = tmpFile.exists() ? tmpFile.length() : 0;

        Request.Builder builder = new Request.Builder().url(info.url);
        // For example, 1048576 bytes on disk sends "bytes=1048576-", asking for everything from
        // that offset on.
        if (existingLength > 0) {
            // 已有部分数据时，申请断点续传
            builder.header("Range", "bytes=" + existingLength + "-");
        }

        try (Response response = client.newCall(builder.build()).execute()) {
            // Any other failing code ends the task as "HTTP <code>" and leaves the tmp file
            // untouched.
            if (!response.isSuccessful() && response.code() != 206) {
                notifyError("HTTP " + response.code());
                return;
            }
            // 服务器未返回 206 时返回的是完整文件，从头写入
            if (response.code() != 206) {
                // A 200 reply carries the whole file, so the stream below truncates instead of
                // appending, and the count restarts at zero.
                existingLength = 0;
            }

            ResponseBody body = response.body();
            if (body == null) {
                notifyError("Empty response body");
                return;
            }

            long contentLength = body.contentLength();
            // 总大小 = 已下载部分 + 本次请求的字节数（未知时按 0 计）
            long totalBytes = (contentLength > 0 ? contentLength : 0) + existingLength;
            long downloadedBytes = existingLength;

            try (InputStream inputStream = body.byteStream();
                 FileOutputStream fos = new FileOutputStream(tmpFile, existingLength > 0)) {

                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                long lastProgressTime = System.currentTimeMillis();

                // The flags are checked after a read but before its write, so that buffer is
                // dropped; the file ends at the last write, which is where the next Range starts.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // 检查是否被取消（同样以暂停回调通知）
                    if (cancelled) {
                        // A cancel also reports onPaused, and the tmp file is not deleted.
                        notifyPaused();
                        return;
                    }
                    // 检查是否被暂停（保留临时文件，供下次续传）
                    if (paused) {
                        notifyPaused();
                        return;
                    }

                    fos.write(buffer, 0, bytesRead);
                    downloadedBytes += bytesRead;

                    // 每秒汇报一次进度
                    long now = System.currentTimeMillis();
                    // Progress fires at most once per second and only after a read; completion is
                    // signalled by onFinished, not by a final progress call.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        if (callback != null) {
                            callback.onProgress(info, downloadedBytes, totalBytes);
                        }
                        lastProgressTime = now;
                    }
                }

                fos.flush();
            }

            // 下载完成：将临时文件重命名为正式文件
            if (tmpFile.renameTo(targetFile)) {
                if (callback != null) {
                    callback.onFinished(info, targetFile.getAbsolutePath());
                }
            } else {
                notifyError("Rename tmp file failed");
            }

        } catch (IOException e) {
            // Network drops during the read and file-open failures land here, reported with the
            // exception's class name; the tmp file is kept for a resume.
            Log.e(TAG, "MP4 download error: " + e.getMessage(), e);
            notifyError(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private void notifyError(String msg) {
        if (callback != null) {
            callback.onError(info, msg);
        }
    }

    private void notifyPaused() {
        if (callback != null) {
            callback.onPaused(info);
        }
    }
}
