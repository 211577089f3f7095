// Stand-in for app-updater's OkHttpManager: downloads a URL to a file with OkHttp, reporting its progress.
package com.king.app.updater.http;

import com.king.app.updater.callback.AppUpdateCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubs.LocalHosts;

public class OkHttpManager {
    private static OkHttpManager instance;
    private final OkHttpClient client = LocalHosts.apply(new OkHttpClient.Builder()).build();

    public static synchronized OkHttpManager getInstance() {
        if (instance == null) instance = new OkHttpManager();
        return instance;
    }

    /**
     * Writes the body to a temporary file first, so a broken download never leaves a partial target, and tells the
     * callback (when there is one) of each chunk written.
     */
    public void download(String url, File target, AppUpdateCallback callback) throws IOException {
        File part = new File(target.getPath() + ".part");
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + url);
            long total = response.body().contentLength();
            long done = 0;
            long percent = -1;
            byte[] chunk = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(chunk)) != -1; ) {
                    out.write(chunk, 0, n);
                    done += n;
                    long now = total > 0 ? done * 100 / total : -1;
                    if (callback != null) callback.onProgress(done, total, now != percent);
                    percent = now;
                }
            }
        }
        if (!part.renameTo(target)) throw new IOException("cannot move " + part + " to " + target);
    }
}
