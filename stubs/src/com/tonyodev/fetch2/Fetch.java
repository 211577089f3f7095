// Stand-in for Fetch 2 (not served by Maven Central): downloads files over HTTP through OkHttp, at most a set number
// at once, with pause (resumed by a range request), delete and listeners; keeps its downloads in a file of the app.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Keeps every download in an insertion-ordered map guarded by this object's lock, runs each one on
 * a fixed pool of the configured size, and posts every listener event and callback result to the
 * main thread as a copy.
 */
public class Fetch {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private final Map<Integer, Download> downloads = new LinkedHashMap<>();
    private final Map<Integer, Call> calls = new HashMap<>();
    private final Set<AbstractFetchListener> listeners = new CopyOnWriteArraySet<>();
    private final ExecutorService pool;
    private final OkHttpClient client;
    private final long interval;
    private final File store;

    private Fetch(FetchConfiguration c) {
        pool = Executors.newFixedThreadPool(c.concurrentLimit);
        client = c.downloader.client;
        interval = c.progressInterval;
        store = new File(c.context.getFilesDir(), "fetch2_downloads.json");
        if (store.exists()) {
            try {
                List<Download> saved = gson.fromJson(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8),
                        new TypeToken<List<Download>>() { }.getType());
                for (Download d : saved) {
                    // what ran when the process ended waits to be resumed
                    if (d.status == Status.QUEUED || d.status == Status.DOWNLOADING) d.status = Status.PAUSED;
                    downloads.put(d.id, d);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static Fetch getInstance(FetchConfiguration configuration) {
        return new Fetch(configuration);
    }

    /** With notify, the listener is first told of each download in its current state. */
    public void addListener(AbstractFetchListener listener, boolean notify) {
        listeners.add(listener);
        if (notify) {
            for (Download d : snapshot()) main.post(() -> told(d).accept(listener, d));
        }
    }

    public void removeListener(AbstractFetchListener listener) {
        listeners.remove(listener);
    }

    public void getDownloads(Func<List<Download>> func) {
        List<Download> list = snapshot();
        main.post(() -> func.call(list));
    }

    public void getDownload(int id, Func<Download> func) {
        Download d;
        synchronized (this) {
            d = downloads.containsKey(id) ? downloads.get(id).copy() : null;
        }
        main.post(() -> func.call(d));
    }

    public void enqueue(Request request, Func<Request> func, Func<Error> error) {
        boolean added = add(request);
        main.post(() -> {
            if (added) func.call(request);
            else error.call(Error.REQUEST_ALREADY_EXIST);
        });
    }

    /** Tells func the requests that were added; the others already had a download. */
    public void enqueue(List<Request> requests, Func<List<Request>> func) {
        List<Request> added = new ArrayList<>();
        for (Request r : requests) {
            if (add(r)) added.add(r);
        }
        main.post(() -> func.call(added));
    }

    /**
     * Pausing tells listeners nothing here, whereas Fetch reports it through onPaused; resuming
     * likewise only reports the new queued state.
     */
    public synchronized void pause(int id) {
        Download d = downloads.get(id);
        if (d == null || (d.status != Status.QUEUED && d.status != Status.DOWNLOADING)) return;
        d.status = Status.PAUSED;
        if (calls.containsKey(id)) calls.get(id).cancel();
        save();
    }

    public synchronized void resume(int id) {
        Download d = downloads.get(id);
        if (d == null || d.status != Status.PAUSED) return;
        queue(d);
    }

    /** Stops the downloads and deletes them and their files. */
    public void delete(List<Integer> ids, Func<List<Download>> func, Func<Error> error) {
        List<Download> deleted = new ArrayList<>();
        synchronized (this) {
            for (int id : ids) {
                Download d = downloads.remove(id);
                if (d == null) continue;
                d.status = Status.DELETED;
                if (calls.containsKey(id)) calls.get(id).cancel();
                new File(d.file).delete();
                deleted.add(d.copy());
                tell(d, (l, c) -> l.onDeleted(c));
            }
            save();
        }
        main.post(() -> func.call(deleted));
    }

    /** False when the request's download is queued, running or complete with its file. */
    private synchronized boolean add(Request request) {
        Download d = downloads.get(request.getId());
        if (d != null && (d.status == Status.QUEUED || d.status == Status.DOWNLOADING
                || (d.status == Status.COMPLETED && new File(d.file).exists()))) return false;
        if (d == null || d.status == Status.COMPLETED) {
            d = new Download(request);
            downloads.put(d.id, d);
            tell(d, (l, c) -> l.onAdded(c));
        }
        queue(d);
        return true;
    }

    private void queue(Download d) {
        d.status = Status.QUEUED;
        save();
        tell(d, (l, c) -> l.onQueued(c, false));
        pool.execute(() -> run(d));
    }

    private void run(Download d) {
        File file = new File(d.file);
        try {
            Call call;
            synchronized (this) {
                if (d.status != Status.QUEUED) return;
                d.status = Status.DOWNLOADING;
                d.downloaded = file.exists() ? file.length() : 0;
                okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(d.url);
                if (d.downloaded > 0) request.header("Range", "bytes=" + d.downloaded + "-");
                call = client.newCall(request.build());
                calls.put(d.id, call);
            }
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                boolean append = response.code() == 206;
                if (!append) d.downloaded = 0;
                d.total = d.downloaded + response.body().contentLength();
                tell(d, (l, c) -> l.onStarted(c, Collections.emptyList(), 1));
                file.getParentFile().mkdirs();
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file, append)) {
                    byte[] buffer = new byte[8192];
                    long reported = System.currentTimeMillis();
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        d.downloaded += n;
                        if (System.currentTimeMillis() - reported >= interval) {
                            reported = System.currentTimeMillis();
                            // The ETA always goes out as -1 and the speed as 0 here, where Fetch
                            // passes its own estimates.
                            tell(d, (l, c) -> l.onProgress(c, -1, 0));
                        }
                    }
                }
            }
            end(d, Status.COMPLETED);
        } catch (IOException | IllegalArgumentException e) {
            // A failure tells listeners nothing here, while Fetch reports it through onError.
            end(d, Status.FAILED);
        } finally {
            synchronized (this) {
                calls.remove(d.id);
            }
        }
    }

    /** Ends a running download; one paused or deleted meanwhile keeps that state. */
    private synchronized void end(Download d, Status status) {
        if (d.status != Status.DOWNLOADING) return;
        d.status = status;
        save();
        if (status == Status.COMPLETED) tell(d, (l, c) -> l.onCompleted(c));
    }

    private void tell(Download d, BiConsumer<AbstractFetchListener, Download> event) {
        Download c = d.copy();
        main.post(() -> {
            for (AbstractFetchListener l : listeners) event.accept(l, c);
        });
    }

    private static BiConsumer<AbstractFetchListener, Download> told(Download d) {
        switch (d.status) {
            case ADDED: return (l, c) -> l.onAdded(c);
            case QUEUED: return (l, c) -> l.onQueued(c, false);
            case DOWNLOADING: return (l, c) -> l.onProgress(c, -1, 0);
            case COMPLETED: return (l, c) -> l.onCompleted(c);
            default: return (l, c) -> { };
        }
    }

    private synchronized List<Download> snapshot() {
        List<Download> list = new ArrayList<>();
        for (Download d : downloads.values()) list.add(d.copy());
        return list;
    }

    private synchronized void save() {
        try {
            Files.write(store.toPath(), gson.toJson(downloads.values()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
