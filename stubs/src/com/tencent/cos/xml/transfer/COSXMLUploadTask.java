// Stand-in for the Tencent COS XML SDK's upload task: one HTTP PUT of the whole object.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Offers no pause, resume or cancel, unlike the COS SDK's upload task.
 */
public class COSXMLUploadTask {
    private static final MediaType OCTET = MediaType.get("application/octet-stream");
    private final CosXmlSimpleService service;
    private final CosXmlRequest request;
    private final File file;
    private final URL source;
    private volatile CosXmlProgressListener progressListener;
    private volatile CosXmlResultListener resultListener;
    private volatile TransferStateListener stateListener;

    COSXMLUploadTask(CosXmlSimpleService service, String bucket, String cosPath, File file, URL source) {
        this.service = service;
        this.request = new CosXmlRequest(bucket, cosPath);
        this.file = file;
        this.source = source;
    }

    public static class COSXMLUploadTaskResult extends CosXmlResult {
    }

    public void setCosXmlProgressListener(CosXmlProgressListener listener) {
        progressListener = listener;
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        resultListener = listener;
    }

    public void setTransferStateListener(TransferStateListener listener) {
        stateListener = listener;
    }

    // Listeners are read when the main thread handles each report, so ones set right after upload() still hear it.
    COSXMLUploadTask start() {
        state(TransferState.IN_PROGRESS);
        service.runAsync(request, this::put, () -> new CosXmlResultListener() {
            public void onSuccess(CosXmlRequest r, CosXmlResult result) {
                notifyState(TransferState.COMPLETED);
                if (resultListener != null) resultListener.onSuccess(r, result);
            }

            public void onFail(CosXmlRequest r, CosXmlClientException c, CosXmlServiceException s) {
                notifyState(TransferState.FAILED);
                if (resultListener != null) resultListener.onFail(r, c, s);
            }
        });
        return this;
    }

    /**
     * Holds the whole file or fetched body in memory and sends it in one PUT, unlike the COS SDK,
     * which splits large files into multipart parts.
     */
    private CosXmlResult put() throws Exception {
        byte[] data;
        if (file != null) {
            try (BufferedSource in = Okio.buffer(Okio.source(file))) {
                data = in.readByteArray();
            }
        } else {
            try (Response response = service.call(new Request.Builder().url(source).build())) {
                data = response.body().bytes();
            }
        }
        String url = service.objectUrl(request.getBucket(), request.getCosPath());
        RequestBody body = new RequestBody() {
            public MediaType contentType() {
                return OCTET;
            }

            public long contentLength() {
                return data.length;
            }

            public void writeTo(BufferedSink sink) throws java.io.IOException {
                for (int off = 0; off < data.length; off += 8192) {
                    int end = Math.min(off + 8192, data.length);
                    sink.write(data, off, end - off);
                    CosXmlSimpleService.progress(() -> progressListener, end, data.length);
                }
            }
        };
        service.call(new Request.Builder().url(url).put(body).build()).close();
        COSXMLUploadTaskResult result = new COSXMLUploadTaskResult();
        result.accessUrl = url;
        return result;
    }

    private void state(TransferState state) {
        CosXmlSimpleService.post(() -> notifyState(state));
    }

    private void notifyState(TransferState state) {
        if (stateListener != null) stateListener.onStateChanged(state);
    }
}
