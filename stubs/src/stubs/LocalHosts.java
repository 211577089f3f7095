// Setting for the okhttputils stand-in: with the system property coral.backend set (e.g. http://127.0.0.1:PORT),
// every request goes to that origin instead of the host the code names, which is kept in header X-Original-Host.
package stubs;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class LocalHosts {
    private LocalHosts() {
    }

    /** Adds the rewriting interceptor; it reads coral.backend per request and passes requests on unchanged while it is unset. */
    public static OkHttpClient.Builder apply(OkHttpClient.Builder builder) {
        return builder.addInterceptor(chain -> {
            Request request = chain.request();
            String origin = System.getProperty("coral.backend");
            if (origin == null || origin.isEmpty()) return chain.proceed(request);
            HttpUrl to = HttpUrl.get(origin);
            HttpUrl url = request.url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
            return chain.proceed(request.newBuilder().url(url).header("X-Original-Host", request.url().host()).build());
        });
    }
}
