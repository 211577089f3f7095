// Stand-in for Fetch 2 (not served by Maven Central): how a Fetch downloads.
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import okhttp3.OkHttpClient;

/**
 * Carries what Fetch's constructor reads; when left unset, it allows one download at a time, uses
 * a new client and reports progress every 2000 ms.
 */
public class FetchConfiguration {
    final Context context;
    final int concurrentLimit;
    final OkHttpDownloader downloader;
    final long progressInterval;

    private FetchConfiguration(Builder b) {
        context = b.context;
        concurrentLimit = b.concurrentLimit;
        downloader = b.downloader != null ? b.downloader : new OkHttpDownloader(new OkHttpClient());
        progressInterval = b.progressInterval;
    }

    public static class Builder {
        private final Context context;
        private int concurrentLimit = 1;
        private OkHttpDownloader downloader;
        private long progressInterval = 2000;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            concurrentLimit = limit;
            return this;
        }

        public Builder setHttpDownloader(OkHttpDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder setProgressReportingInterval(long milliseconds) {
            progressInterval = milliseconds;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
