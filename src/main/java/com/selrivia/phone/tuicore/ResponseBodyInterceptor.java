package com.selrivia.phone.tuicore;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Hands the text of each JSON or text answer to {@link #intercept(Response, String, String)}.
 * The body is peeked, so the caller still reads it; other answers, such as downloads, are not read.
 */
public abstract class ResponseBodyInterceptor implements Interceptor {

    private static final long MAX_PEEK = 1024 * 1024;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        MediaType type = response.body() == null ? null : response.body().contentType();
        if (type == null || !("text".equals(type.type()) || type.subtype().contains("json"))) {
            return response;
        }
        return intercept(response, request.url().toString(), response.peekBody(MAX_PEEK).string());
    }

    public abstract Response intercept(Response response, String url, String body);
}
