// Stand-in for NetEase NIM's AuthService (not served): the call the app makes.
package com.netease.nimlib.sdk.auth;

public interface AuthService {
    void logout();
}
