package com.selrivia.phone.tuicore.component.interfaces;

/**
 * The result of an IM call made through the kit: the data, or the module, code and message of the error.
 */
public interface IUIKitCallback<T> {

    void onSuccess(T data);

    void onError(String module, int errCode, String errMsg);
}
