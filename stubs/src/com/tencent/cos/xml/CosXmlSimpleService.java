// Stand-in for the Tencent COS XML SDK's simple service: object URLs, an OkHttp client and async calls.
package com.tencent.cos.xml;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;

import java.util.function.Supplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubs.LocalHosts;

public class CosXmlSimpleService {
    private final CosXmlServiceConfig config;
    private final OkHttpClient client = LocalHosts.apply(new OkHttpClient.Builder()).build();

    public CosXmlSimpleService(Context context, CosXmlServiceConfig config, QCloudCredentialProvider credentialProvider) {
        // The context and credential provider are dropped, so calls go out unsigned, unlike the
        // COS SDK, which signs every request with the provider's credentials.
        this.config = config;
    }

    public String objectUrl(String bucket, String cosPath) {
        return (config.https ? "https://" : "http://") + bucket + ".cos." + config.region
                + ".myqcloud.com/" + cosPath.replaceFirst("^/+", "");
    }

    /** Sends the request; a non-2xx answer is closed and thrown as a service error. */
    public Response call(Request request) throws Exception {
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new CosXmlServiceException("HTTP " + response.code() + " for " + request.url());
        }
        return response;
    }

    public interface Job {
        CosXmlResult run() throws Exception;
    }

    /** Runs the job on a background thread and reports to the listener on the main thread. */
    public void runAsync(CosXmlRequest request, Job job, Supplier<CosXmlResultListener> listener) {
        new Thread(() -> {
            CosXmlResult result = null;
            CosXmlClientException clientError = null;
            CosXmlServiceException serviceError = null;
            try {
                result = job.run();
            } catch (CosXmlServiceException e) {
                serviceError = e;
            } catch (Exception e) {
                clientError = new CosXmlClientException(e);
            }
            CosXmlResult r = result;
            CosXmlClientException c = clientError;
            CosXmlServiceException s = serviceError;
            post(() -> {
                CosXmlResultListener l = listener.get();
                if (l == null) return;
                if (r != null) l.onSuccess(request, r);
                else l.onFail(request, c, s);
            });
        }, "cos-xml").start();
    }

    public static void progress(Supplier<CosXmlProgressListener> listener, long complete, long target) {
        post(() -> {
            CosXmlProgressListener l = listener.get();
            if (l != null) l.onProgress(complete, target);
        });
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
