// Stand-in for NetEase NIM's login status (the SDK is not served): the states the app checks.
package com.netease.nimlib.sdk;

public enum StatusCode {
    UNLOGIN(1), LOGINED(6), KICKOUT(7), KICK_BY_OTHER_CLIENT(8), PWD_ERROR(10);

    private final int value;

    StatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
