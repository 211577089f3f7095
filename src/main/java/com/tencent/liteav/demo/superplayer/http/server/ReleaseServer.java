package com.tencent.liteav.demo.superplayer.http.server;

import com.hjq.http.config.IRequestServer;

/**
 *  如需 switch 环境，自定义环境 host
 *  请见：TestServer（默认等同正式，从 COS 拉取域名）
 */
public class ReleaseServer implements IRequestServer {

    @Override
    public String getHost() {
        // Resolved on every call, so the host follows a refreshed COS value without recreating
        // this server.
        return PlayerServerConfigManager.resolveBaseUrl();
    }
}
