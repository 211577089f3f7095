// Stand-in for the Tencent COS XML SDK's CosXmlService: object download.
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.object.GetObjectRequest;
import com.tencent.cos.xml.model.object.GetObjectResult;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

public class CosXmlService extends CosXmlSimpleService {

    public CosXmlService(Context context, CosXmlServiceConfig config, QCloudCredentialProvider credentialProvider) {
        super(context, config, credentialProvider);
    }

    /** GETs the object into the request's save path. */
    public void getObjectAsync(GetObjectRequest request, CosXmlResultListener listener) {
        // No request is signed; the credential provider goes unused here, whereas the COS SDK
        // signs each request with credentials from that provider.
        String url = objectUrl(request.getBucket(), request.getCosPath());
        runAsync(request, () -> {
            File target = new File(request.getSavePath());
            if (target.getParentFile() != null) target.getParentFile().mkdirs();
            try (Response response = call(new Request.Builder().url(url).build());
                 InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(target)) {
                long total = response.body().contentLength();
                long done = 0;
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    done += n;
                    progress(request::getProgressListener, done, total);
                }
            }
            GetObjectResult result = new GetObjectResult();
            result.accessUrl = url;
            return result;
        }, () -> listener);
    }
}
