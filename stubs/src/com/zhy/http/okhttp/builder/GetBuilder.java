// Stand-in for okhttputils: a GET request whose params go into the query.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.HttpUrl;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {
    @Override
    public RequestCall build() {
        HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
        params.forEach((k, v) -> {
            if (v != null) query.addQueryParameter(k, v);
        });
        return new RequestCall(request(query.build().toString()).get().build());
    }
}
