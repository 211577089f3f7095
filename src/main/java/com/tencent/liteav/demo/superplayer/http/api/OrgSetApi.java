/*
 * Requests a user's configuration entries, using the token and uid set in setParams, from a host
 * of its own. Bean holds one key/value entry, with the value kept as text such as "0".
 */
package com.tencent.liteav.demo.superplayer.http.api;

import com.hjq.http.config.IRequestApi;
import com.hjq.http.config.IRequestServer;

public final class OrgSetApi implements IRequestApi, IRequestServer {

    private String token;

    private String uid;

    public OrgSetApi setParams(String token, String uid) {
        this.token = token;
        this.uid = uid;
        return this;
    }

    @Override
    public String getApi() {
        return "customer/index/qryUserConfigs";
    }

    /**
     * Overrides the global server, so getApi resolves against this host only.
     */
    @Override
    public String getHost() {
        return "https://live.service.example/liveapi/";
    }

    /**
     * {
     * "id": 1,
     * "uid": 1,
     * "key": "setting_close_share",
     * "value": "0"
     * }
     */
    public static final class Bean {
        public String id;
        public String uid;
        public String key;
        public String value;
    }
}
