// Stand-in for EasyHttp's POST request (not served): the api object's fields go as a form to the api's own host, or
// the configured server's; the JSON answer is parsed with Gson into the listener's type and handed over on the main
// thread, unless the owner has been destroyed by then.
package com.hjq.http.request;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.Gson;
import com.hjq.http.EasyConfig;
import com.hjq.http.config.IRequestApi;
import com.hjq.http.config.IRequestServer;
import com.hjq.http.listener.OnHttpListener;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public final class PostRequest {
    private final LifecycleOwner owner;
    private IRequestApi api;

    public PostRequest(LifecycleOwner owner) {
        this.owner = owner;
    }

    public PostRequest api(IRequestApi api) {
        this.api = api;
        return this;
    }

    public void request(OnHttpListener<?> listener) {
        @SuppressWarnings("unchecked") OnHttpListener<Object> target = (OnHttpListener<Object>) listener;
        Handler main = new Handler(Looper.getMainLooper());
        FormBody.Builder form = new FormBody.Builder();
        try {
            for (Class<?> c = api.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Every non-static, non-transient field goes into the form under its Java
                    // field name, and annotations are never read, unlike EasyHttp, whose
                    // @HttpIgnore and @HttpRename can drop a field or change its key.
                    if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) continue;
                    field.setAccessible(true);
                    Object value = field.get(api);
                    if (value != null) form.add(field.getName(), String.valueOf(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        EasyConfig config = EasyConfig.getInstance();
        String host = api instanceof IRequestServer ? ((IRequestServer) api).getHost() : config.getServer().getHost();
        Type type = ((ParameterizedType) listener.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
        Request request = new Request.Builder().url(host + api.getApi()).post(form.build()).build();
        config.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(main, () -> target.onFail(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                    Object result = new Gson().fromJson(r.body().string(), type);
                    deliver(main, () -> target.onSucceed(result));
                } catch (Exception e) {
                    deliver(main, () -> target.onFail(e));
                }
            }
        });
    }

    private void deliver(Handler main, Runnable callback) {
        main.post(() -> {
            if (owner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) callback.run();
        });
    }
}
