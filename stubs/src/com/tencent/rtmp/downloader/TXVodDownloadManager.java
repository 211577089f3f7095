// Stand-in for the LiteAV downloader (not served). A URL is fetched over HTTP through OkHttp into the cache folder that
// TXPlayerGlobalSetting names, a stopped one goes on from its file's length by a range request; a cloud file id cannot
// be resolved without the vendor's cloud, so that task fails.
package com.tencent.rtmp.downloader;

import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.TXPlayerGlobalSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubs.LocalHosts;

public class TXVodDownloadManager {
    private static final TXVodDownloadManager INSTANCE = new TXVodDownloadManager();
    private final Map<String, TXVodDownloadMediaInfo> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = LocalHosts.apply(new OkHttpClient.Builder()).build();
    private volatile ITXVodDownloadListener listener;

    public static TXVodDownloadManager getInstance() {
        return INSTANCE;
    }

    public void setListener(ITXVodDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * preferredResolution and userName are ignored in this stub, unlike the real downloader, which
     * uses them to choose a quality and to keep each user's tasks apart.
     */
    public TXVodDownloadMediaInfo startDownloadUrl(String url, long preferredResolution, String userName) {
        TXVodDownloadMediaInfo info = tasks.computeIfAbsent(url, k -> new TXVodDownloadMediaInfo(url, null, ids.incrementAndGet()));
        if (info.state == 1 || info.state == 4) return info;
        info.playPath = new File(TXPlayerGlobalSetting.getCacheFolderPath(), "task" + info.taskId + "_" + new File(url).getName()).getPath();
        info.state = 1;
        int run = ++info.runs;
        notify(info, l -> l.onDownloadStart(info));
        new Thread(() -> fetch(info, run), "txvod-download").start();
        return info;
    }

    public TXVodDownloadMediaInfo startDownload(TXVodDownloadDataSource source) {
        TXVodDownloadMediaInfo info = tasks.computeIfAbsent(source.getAppId() + "/" + source.getFileId(),
                k -> new TXVodDownloadMediaInfo(null, source, ids.incrementAndGet()));
        info.state = 3;
        notify(info, l -> l.onDownloadError(info, -5003, "cloud file id cannot be resolved"));
        return info;
    }

    public void stopDownload(TXVodDownloadMediaInfo info) {
        if (info == null || info.state != 1) return;
        info.state = 2;
        notify(info, l -> l.onDownloadStop(info));
    }

    public boolean deleteDownloadMediaInfo(TXVodDownloadMediaInfo info) {
        if (info == null) return false;
        info.state = 2;
        tasks.values().remove(info);
        return info.playPath == null || new File(info.playPath).delete() || !new File(info.playPath).exists();
    }

    public TXVodDownloadMediaInfo getDownloadMediaInfo(String url, long preferredResolution, String userName) {
        return url == null ? null : tasks.get(url);
    }

    public TXVodDownloadMediaInfo getDownloadMediaInfo(int appId, String fileId, int quality, String userName) {
        return tasks.get(appId + "/" + fileId);
    }

    /**
     * The URL's bytes are saved as one file; an HLS playlist's segments are not fetched and
     * hlsKeyVerify is never called, unlike the real downloader, which downloads HLS media.
     */
    private void fetch(TXVodDownloadMediaInfo info, int run) {
        File file = new File(info.playPath);
        Request.Builder request = new Request.Builder().url(info.url);
        if (file.length() > 0) request.header("Range", "bytes=" + file.length() + "-");
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) throw new java.io.IOException("HTTP " + response.code());
            file.getParentFile().mkdirs();
            boolean resumed = response.code() == 206;
            info.downloaded = resumed ? file.length() : 0;
            info.size = info.downloaded + response.body().contentLength();
            try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file, resumed)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (info.state != 1 || info.runs != run) return;
                    out.write(buffer, 0, n);
                    info.downloaded += n;
                    notify(info, l -> l.onDownloadProgress(info));
                }
            }
            info.size = info.downloaded;
            info.state = 4;
            notify(info, l -> l.onDownloadFinish(info));
        } catch (Exception e) {
            info.state = 3;
            notify(info, l -> l.onDownloadError(info, -5001, String.valueOf(e.getMessage())));
        }
    }

    private void notify(TXVodDownloadMediaInfo info, java.util.function.Consumer<ITXVodDownloadListener> event) {
        main.post(() -> {
            ITXVodDownloadListener l = listener;
            if (l != null) event.accept(l);
        });
    }
}
