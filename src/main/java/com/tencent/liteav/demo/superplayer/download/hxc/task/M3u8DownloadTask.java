package com.tencent.liteav.demo.superplayer.download.hxc.task;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.liteav.demo.superplayer.download.hxc.HxcDownloadInfo;
import com.tencent.liteav.demo.superplayer.download.hxc.m3u8.M3u8Info;
import com.tencent.liteav.demo.superplayer.download.hxc.m3u8.M3u8Parser;
import com.tencent.liteav.demo.superplayer.download.hxc.m3u8.TsInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * M3U8下载任务,3线程并发下载TS分片
 */
public class M3u8DownloadTask extends HxcDownloadTask implements Runnable {

    private static final String TAG = "M3u8DownloadTask";

    private final OkHttpClient client;
    private final String saveDir;
    private static final int THREAD_COUNT = 3;
    private static final int BUFFER_SIZE = 8192;
    private static final long PROGRESS_INTERVAL_MS = 1000;

    private ExecutorService executor;

    public M3u8DownloadTask(HxcDownloadInfo info, OkHttpClient client, String saveDir) {
        super(info);
        this.client = client;
        this.saveDir = saveDir;
    }

    @Override
    public void start() {
        // Both flags are reset so a paused or cancelled task can be started again; each call runs
        // run() on a new thread named after the video id.
        paused = false;
        cancelled = false;
        Thread t = new Thread(this, "hxc-m3u8-" + info.videoId);
        t.start();
    }

    @Override
    public void cancel() {
        super.cancel();
        // The executor stays null until run() reaches the submit stage, so an early cancel only
        // sets the flag. Queued segment jobs still run: they see the flag and count down, so the
        // wait in run() ends.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    @Override
    public void run() {
        File mediaDir = new File(saveDir);
        File tsDir = new File(mediaDir, "ts");

        // The ts subfolder holds segment and temp files, and the media folder receives index.m3u8.
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }
        if (!tsDir.exists()) {
            tsDir.mkdirs();
        }

        // 解析M3U8
        M3u8Info m3u8;
        try {
            M3u8Parser parser = new M3u8Parser(client);
            m3u8 = parser.parse(info.url);
        } catch (IOException e) {
            Log.e(TAG, "M3U8 parse error", e);
            notifyError("M3U8解析失败: " + e.getMessage());
            return;
        }

        // 检查是否加密
        if (m3u8.hasKey) {
            // Unlike the other errors, this message is a fixed marker string with no details
            // appended.
            notifyError("ENCRYPTED_M3U8");
            return;
        }

        if (m3u8.tsList == null || m3u8.tsList.isEmpty()) {
            notifyError("M3U8 TS列表为空");
            return;
        }

        // Shared by the pool threads, hence atomic. lastProgressTime starts at now, so the first
        // progress report comes at least one second after this point.
        final int totalTs = m3u8.tsList.size();
        final AtomicInteger completedTs = new AtomicInteger(0);
        final AtomicLong downloadedBytes = new AtomicLong(0);
        final AtomicInteger failedTs = new AtomicInteger(0);
        final AtomicLong lastProgressTime = new AtomicLong(System.currentTimeMillis());

        // 预检已存在的TS文件
        for (TsInfo ts : m3u8.tsList) {
            File tsFile = new File(tsDir, ts.localName);
            if (tsFile.exists() && isTsFileComplete(ts, tsFile)) {
                ts.downloaded = true;
                downloadedBytes.addAndGet(tsFile.length());
                completedTs.incrementAndGet();
            }
        }

        // 提交TS分片下载
        executor = Executors.newFixedThreadPool(THREAD_COUNT);
        // The count equals the number of jobs submitted below, because that loop skips exactly the
        // segments marked downloaded. If all are already on disk the count is 0 and await()
        // returns at once.
        final CountDownLatch latch = new CountDownLatch(totalTs - completedTs.get());

        for (final TsInfo ts : m3u8.tsList) {
            if (ts.downloaded) {
                continue;
            }

            executor.submit(() -> {
                // A job that begins after pause or cancel still counts down, so the latch reaches
                // zero without downloading.
                if (cancelled || paused) {
                    latch.countDown();
                    return;
                }

                File tsFile = new File(tsDir, ts.localName);
                try {
                    downloadTs(ts, tsFile);
                    ts.downloaded = true;
                    downloadedBytes.addAndGet(tsFile.length());
                    completedTs.incrementAndGet();

                    // At most one report per second across all workers: only the thread whose
                    // compareAndSet on the timestamp succeeds reports, and completions inside the
                    // interval report nothing. The last segment is not guaranteed a progress call;
                    // completion arrives through onFinished.
                    long now = System.currentTimeMillis();
                    long last = lastProgressTime.get();
                    if (now - last >= PROGRESS_INTERVAL_MS) {
                        if (lastProgressTime.compareAndSet(last, now) && callback != null) {
                            // M3U8进度：以TS完成数/总数作为进度
                            callback.onProgress(info, completedTs.get(), totalTs);
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "TS download error: " + ts.url, e);
                    failedTs.incrementAndGet();
                } finally {
                    // Counting down in finally covers failed segments too, otherwise await() would
                    // never return after an error.
                    latch.countDown();
                }
            });
        }

        // 等待所有TS完成
        try {
            // No timeout: this waits until every submitted job has counted down.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Every job has counted down by now; the pool is shut down and given up to 5 seconds for
        // its threads to finish.
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // 检查结果
        if (cancelled) {
            notifyPaused();
            return;
        }
        if (paused) {
            notifyPaused();
            return;
        }
        // One failed segment fails the whole task, but finished segments stay on disk and the
        // pre-scan skips them on the next start.
        if (failedTs.get() > 0) {
            notifyError("部分TS分片下载失败，已失败 " + failedTs.get() + " 片");
            return;
        }

        // 生成本地M3U8
        File localM3u8 = new File(mediaDir, "index.m3u8");
        try {
            // The audit throws before the playlist is written, so index.m3u8 is only produced when
            // every listed segment passes the completeness check.
            auditLocalSegmentsBeforeManifest(m3u8, tsDir);
            generateLocalM3u8(m3u8, tsDir, localM3u8);
        } catch (IOException e) {
            notifyError("生成本地M3U8失败: " + e.getMessage());
            return;
        }

        if (callback != null) {
            callback.onFinished(info, localM3u8.getAbsolutePath());
        }
    }

    private void downloadTs(TsInfo ts, File dest) throws IOException {
        // Byte-range segments send a Range header; only a 206 is written, with the exact range
        // length expected. Any other status falls back to rawUrl when it is set and differs from
        // url, otherwise it throws with the status. Example: range 0-187 sends "bytes=0-187" and
        // expects 188 bytes.
        if (ts.hasByteRange()) {
            String rangeStr = "bytes=" + ts.rangeStart + "-" + ts.rangeEnd;
            Log.d(TAG, "downloadTs byterange url=" + ts.url + " Range=" + rangeStr);
            Request request = new Request.Builder()
                    .url(ts.url)
                    .header("Range", rangeStr)
                    .build();

            int code;
            try (Response resp = client.newCall(request).execute()) {
                code = resp.code();
                if (code == 206) {
                    writeResponseToFile(resp, dest, ts.rangeEnd - ts.rangeStart + 1);
                    validateTsFile(dest);
                    return;
                }
                // Range请求失败时回退到原始URL
                Log.w(TAG, "Range request failed code=" + code + ", fallback to rawUrl");
            }

            // A non-206 response writes nothing, so this only clears a file left from an earlier
            // attempt before the fallback writes.
            if (dest.exists()) {
                dest.delete();
            }

            if (TextUtils.isEmpty(ts.rawUrl)
                    || ts.rawUrl.equals(ts.url)) {
                throw new IOException("HTTP " + code + " url=" + ts.url + " Range=" + rangeStr);
            }

            Log.d(TAG, "downloadTs fallback rawUrl=" + ts.rawUrl);
            Request fallbackRequest = new Request.Builder()
                    .url(ts.rawUrl)
                    .build();
            try (Response fallbackResp = client.newCall(fallbackRequest).execute()) {
                // The fallback accepts 200 or 206 and still checks the body against the range
                // length.
                if (fallbackResp.code() != 200 && fallbackResp.code() != 206) {
                    throw new IOException("HTTP " + fallbackResp.code() + " rawUrl=" + ts.rawUrl);
                }
                writeResponseToFile(fallbackResp, dest, ts.rangeEnd - ts.rangeStart + 1);
                validateTsFile(dest);
            }
            return;
        }

        Log.d(TAG, "downloadTs url=" + ts.url);
        Request request = new Request.Builder()
                .url(ts.url)
                .build();

        try (Response resp = client.newCall(request).execute()) {
            if (resp.code() != 200 && resp.code() != 206) {
                throw new IOException("HTTP " + resp.code() + " url=" + ts.url);
            }
            // -1 makes writeResponseToFile use the server's Content-Length; when that is unknown
            // (-1) no length check is made.
            writeResponseToFile(resp, dest, -1L);
            validateTsFile(dest);
        }
    }

    /**
     * Streams the body into dest.tmp and only then replaces dest, so a partial body never sits
     * under the final name. On pause or cancel mid-stream the temp file is deleted and the method
     * returns normally without writing dest; validateTsFile then throws, which counts a failure,
     * but run() checks the flags first and reports a pause.
     */
    private void writeResponseToFile(Response resp, File dest, long expectedLength) throws IOException {
        ResponseBody body = resp.body();
        if (body == null) {
            throw new IOException("Empty body");
        }
        long responseLength = body.contentLength();
        long expectedBodyLength = expectedLength > 0 ? expectedLength : responseLength;

        File tmpFile = new File(dest.getParentFile(), dest.getName() + ".tmp");
        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        long totalWritten = 0;
        try (InputStream is = body.byteStream();
             FileOutputStream fos = new FileOutputStream(tmpFile)) {
            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            while ((len = is.read(buf)) != -1) {
                if (cancelled || paused) {
                    tmpFile.delete();
                    return;
                }
                fos.write(buf, 0, len);
                totalWritten += len;
            }
            fos.flush();
        }

        // The expected length comes from the range or Content-Length; when neither is positive the
        // check is skipped.
        if (expectedBodyLength > 0 && totalWritten != expectedBodyLength) {
            tmpFile.delete();
            throw new IOException("TS length mismatch expected=" + expectedBodyLength + ", actual=" + totalWritten);
        }

        // The old segment is removed first because renameTo may not replace an existing file.
        if (dest.exists() && !dest.delete()) {
            tmpFile.delete();
            throw new IOException("delete old TS failed: " + dest.getAbsolutePath());
        }
        // If renaming fails, the bytes are copied into dest and the temp file is removed.
        if (!tmpFile.renameTo(dest)) {
            try (InputStream is = new FileInputStream(tmpFile);
                 FileOutputStream fos = new FileOutputStream(dest)) {
                byte[] buf = new byte[BUFFER_SIZE];
                int len;
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
            }
            tmpFile.delete();
        }
    }

    /**
     * Complete means non-empty, exactly the range length for byte-range segments, and passing the
     * content sniff.
     */
    private boolean isTsFileComplete(TsInfo ts, File tsFile) {
        if (!tsFile.exists() || tsFile.length() == 0) {
            return false;
        }
        if (ts.hasByteRange()) {
            long expectedLength = ts.rangeEnd - ts.rangeStart + 1;
            return tsFile.length() == expectedLength && isLikelyPlayableSegment(tsFile);
        }
        return isLikelyPlayableSegment(tsFile);
    }

    private void validateTsFile(File tsFile) throws IOException {
        if (!isLikelyPlayableSegment(tsFile)) {
            if (tsFile.exists()) {
                tsFile.delete();
            }
            throw new IOException("invalid local TS segment: " + tsFile.getName());
        }
    }

    private void auditLocalSegmentsBeforeManifest(M3u8Info m3u8, File tsDir) throws IOException {
        float cumulativeDuration = 0f;
        long totalBytes = 0L;
        for (int i = 0; i < m3u8.tsList.size(); i++) {
            TsInfo ts = m3u8.tsList.get(i);
            File tsFile = new File(tsDir, ts.localName);
            float start = cumulativeDuration;
            float end = cumulativeDuration + ts.duration;
            if (!isTsFileComplete(ts, tsFile)) {
                Log.e(TAG, "local segment audit failed index=" + i
                        + " start=" + start
                        + " end=" + end
                        + " path=" + tsFile.getAbsolutePath()
                        + " exists=" + tsFile.exists()
                        + " len=" + tsFile.length()
                        + " range=" + ts.rangeStart + "-" + ts.rangeEnd
                        + " url=" + ts.url);
                throw new IOException("本地分片校验失败 index=" + i + " start=" + start + " end=" + end);
            }
            totalBytes += tsFile.length();
            cumulativeDuration = end;
        }
        Log.d(TAG, "local m3u8 audit OK count=" + m3u8.tsList.size()
                + " duration=" + cumulativeDuration
                + " bytes=" + totalBytes
                + " dir=" + tsDir.getAbsolutePath());
    }

    private boolean isLikelyPlayableSegment(File tsFile) {
        if (!tsFile.exists() || tsFile.length() <= 0) {
            return false;
        }
        try (InputStream is = new FileInputStream(tsFile)) {
            // Reads at most the first 65536 bytes in a single read call, which may return fewer;
            // later checks use the count actually read.
            byte[] header = new byte[(int) Math.min(tsFile.length(), 65536)];
            int read = is.read(header);
            if (read <= 0) {
                return false;
            }
            if (looksLikeTs(header, read)) {
                return true;
            }
            return looksLikeFragmentedMp4(header, read);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * TS packets are 188 bytes, each starting with sync byte 0x47, so at least two packets (376
     * bytes) are required. Each offset from 0 to 187 is tried for three sync bytes 188 apart.
     * Example: size 400 gives maxOffset 24, and at offset 24 the third index is 400, which fails
     * the bound check.
     */
    private boolean looksLikeTs(byte[] buf, int size) {
        if (size < 188 * 2) {
            return false;
        }
        // 在前188字节内寻找连续三个间隔188字节的同步字节0x47
        int maxOffset = Math.min(187, size - 188 * 2);
        for (int offset = 0; offset <= maxOffset; offset++) {
            int second = offset + 188;
            int third = offset + 188 * 2;
            if (buf[offset] == 0x47 && second < size && buf[second] == 0x47
                    && third < size && buf[third] == 0x47) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks ISO BMFF box headers: a 4-byte big-endian size, then a 4-character type. The walk
     * stops on a size below 8 (including 0 and 1) or a box running past the bytes read. A moof or
     * mdat box returns true at once, since it sets hasInitBox itself; a lone ftyp or styp makes
     * the result true after the walk ends.
     */
    private boolean looksLikeFragmentedMp4(byte[] buf, int size) {
        boolean hasInitBox = false;
        int offset = 0;
        // 只做轻量的box头校验
        while (offset + 8 <= size && offset < 65536) {
            long boxSize = readUInt32(buf, offset);
            if (boxSize < 8 || offset + boxSize > size) {
                break;
            }
            String type = new String(buf, offset + 4, 4);
            if ("ftyp".equals(type) || "styp".equals(type) || "moof".equals(type) || "mdat".equals(type)) {
                hasInitBox = true;
            }
            if (hasInitBox && ("moof".equals(type) || "mdat".equals(type))) {
                return true;
            }
            offset += (int) boxSize;
        }
        return hasInitBox;
    }

    /**
     * Big-endian unsigned 32-bit read; long keeps values of 2^31 and above positive. Example:
     * bytes 00 00 00 18 give 24.
     */
    private long readUInt32(byte[] buf, int offset) {
        return ((long) (buf[offset] & 0xff) << 24)
                | ((long) (buf[offset + 1] & 0xff) << 16)
                | ((long) (buf[offset + 2] & 0xff) << 8)
                | ((long) (buf[offset + 3] & 0xff));
    }

    /**
     * 生成本地M3U8文件(引用本地TS路径)
     */
    private void generateLocalM3u8(M3u8Info remote, File tsDir, File output) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(output))) {
            writer.write(remote.header);
            for (TsInfo ts : remote.tsList) {
                writer.write("#EXTINF:" + ts.duration + ",\n");
                File localTs = new File(tsDir, ts.localName);
                writer.write("file://" + localTs.getAbsolutePath() + "\n");
            }
            writer.write("#EXT-X-ENDLIST\n");
        }
    }

    private void notifyError(String msg) {
        // Both notify helpers do nothing when no callback has been set.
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
