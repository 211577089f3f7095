// Stand-in for Fetch 2 (not served by Maven Central): the OkHttp client that Fetch downloads with.
package com.tonyodev.fetch2okhttp;

import okhttp3.OkHttpClient;
import stubs.LocalHosts;

public class OkHttpDownloader {
    public final OkHttpClient client;

    public OkHttpDownloader(OkHttpClient client) {
        this.client = LocalHosts.apply(client.newBuilder()).build();
    }
}
