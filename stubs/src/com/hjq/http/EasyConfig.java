// Stand-in for EasyHttp's configuration (not served): the OkHttp client, with the stand-in setting of stubs.LocalHosts
// applied, and the default server.
package com.hjq.http;

import com.hjq.http.config.IRequestServer;

import okhttp3.OkHttpClient;
import stubs.LocalHosts;

public final class EasyConfig {
    private static EasyConfig instance;
    private final OkHttpClient client;
    private IRequestServer server;

    private EasyConfig(OkHttpClient client) {
        this.client = LocalHosts.apply(client.newBuilder()).build();
    }

    public static EasyConfig with(OkHttpClient client) {
        return new EasyConfig(client);
    }

    public static EasyConfig getInstance() {
        return instance;
    }

    public EasyConfig setServer(IRequestServer server) {
        this.server = server;
        return this;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public IRequestServer getServer() {
        return server;
    }

    public void into() {
        instance = this;
    }
}
