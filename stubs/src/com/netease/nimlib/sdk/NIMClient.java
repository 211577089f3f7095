// Stand-in for NetEase NIM (not served): the app never logs in to it, so it stays logged out and its services
// (the chat room exit, the logout) have nothing to do.
package com.netease.nimlib.sdk;

import java.lang.reflect.Proxy;

public class NIMClient {
    public static StatusCode getStatus() {
        return StatusCode.UNLOGIN;
    }

    public static <T> T getService(Class<T> service) {
        return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> null));
    }
}
