// Stand-in for EasyHttp (not served): the answer, parsed into the listener's type, or the failure.
package com.hjq.http.listener;

public interface OnHttpListener<T> {
    void onSucceed(T result);

    void onFail(Exception e);
}
