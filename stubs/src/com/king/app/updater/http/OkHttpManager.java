// Stand-in for app-updater's OkHttpManager: downloads a URL to a file with OkHttp.
package com.king.app.updater.http;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import stubs.LocalHosts;

public class OkHttpManager {
    private static OkHttpManager instance;
    private final OkHttpClient client = LocalHosts.apply(new OkHttpClient.Builder()).build();

    public static synchronized OkHttpManager getInstance() {
        if (instance == null) instance = new OkHttpManager();
        return instance;
    }

    /** Writes the body to a temporary file first, so a broken download never leaves a partial target. */
    public void download(String url, File target) throws IOException {
        File part = new File(target.getPath() + ".part");
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + url);
            try (BufferedSink sink = Okio.buffer(Okio.sink(part))) {
                sink.writeAll(response.body().source());
            }
        }
        if (!part.renameTo(target)) throw new IOException("cannot move " + part + " to " + target);
    }
}
