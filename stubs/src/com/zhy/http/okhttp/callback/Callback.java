// Stand-in for okhttputils: the callback of an asynchronous request; onError, onResponse and inProgress run on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {
    /** Reads the response on OkHttp's thread. */
    public abstract T parseResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);

    /** progress is the fraction of total bytes done. */
    public void inProgress(float progress, long total, int id) {
    }
}
