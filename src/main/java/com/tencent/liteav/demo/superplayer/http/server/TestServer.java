package com.tencent.liteav.demo.superplayer.http.server;

/**
 * 如需 switch 环境，自定义环境 host
 * 请见：ReleaseServer（默认等同正式，从 COS 拉取域名）
 */
public class TestServer extends ReleaseServer {

    @Override
    public String getHost() {
        // Same host as ReleaseServer; override here to point at another environment.
        return PlayerServerConfigManager.resolveBaseUrl();
    }
}
