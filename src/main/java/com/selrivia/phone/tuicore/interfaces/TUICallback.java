package com.selrivia.phone.tuicore.interfaces;

public interface TUICallback {
    void onSuccess();

    void onError(int code, String desc);
}
