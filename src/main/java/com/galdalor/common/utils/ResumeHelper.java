/*
 * Uploads local files to one fixed bucket and region over HTTPS, using the credential provider
 * given at construction. Each call to upload builds its own TransferManager with the chosen part
 * size. It wires the task's progress and result to the listener current at that moment, then
 * returns the task to the caller. A failure report also carries the destination path.
 */
package com.galdalor.common.utils;

import android.content.Context;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;

/**
 * Uploads files to the app's storage bucket with temporary keys, reporting each upload to the
 * listener that was set when it started.
 */
public class ResumeHelper {

    private static final String BUCKET = "example-bucket-0000000000";
    private static final String REGION = "ap-guangzhou";

    /**
     * One service, shared by every upload made through this helper.
     */
    private final CosXmlService service;
    /**
     * Must be set before upload is called. A null value makes upload throw NullPointerException
     * when the method reference is formed.
     */
    private CosResultListener cosResultListener;

    public ResumeHelper(Context context, QCloudCredentialProvider credentialProvider) {
        CosXmlServiceConfig config = new CosXmlServiceConfig.Builder().setRegion(REGION).isHttps(true).builder();
        service = new CosXmlService(context, config, credentialProvider);
    }

    public void setCosResultListener(CosResultListener listener) {
        cosResultListener = listener;
    }

    /**
     * Starts the upload of srcPath to cosPath in parts of sliceSize bytes; uploadId resumes an
     * earlier one (null for a new upload).
     */
    public COSXMLUploadTask upload(String srcPath, String cosPath, String uploadId, long sliceSize) {
        // Captured here so that a later setCosResultListener call, for example for a second
        // upload, does not redirect this task's callbacks.
        CosResultListener listener = cosResultListener;
        // A new TransferManager for each call carries this upload's own part size, while the
        // shared service makes the requests.
        TransferManager transferManager = new TransferManager(service,
                new TransferConfig.Builder().setSliceSizeForUpload(sliceSize).build());
        COSXMLUploadTask task = transferManager.upload(BUCKET, cosPath, srcPath, uploadId);
        task.setCosXmlProgressListener(listener::onProgress);
        task.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                listener.onSuccess(request, result);
            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                // cosPath is added because the SDK's failure parameters do not include it, so the
                // caller can tell which destination failed.
                listener.onFail(request, clientException, serviceException, cosPath);
            }
        });
        return task;
    }

    public interface CosResultListener {
        void onSuccess(CosXmlRequest request, CosXmlResult result);

        void onProgress(long complete, long target);

        void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException, String cosPath);
    }
}
