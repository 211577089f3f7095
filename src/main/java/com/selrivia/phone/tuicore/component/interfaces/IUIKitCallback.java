package com.selrivia.phone.tuicore.component.interfaces;

/**
 * The result of a kit call: the data, or the module, code and message of the error.
 */
public interface IUIKitCallback<T> {
    void onSuccess(T data);

    void onError(String module, int errCode, String errMsg);
}
