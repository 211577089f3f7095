// Stand-in for the Tencent COS XML SDK's TransferManager: starts single-PUT uploads.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlSimpleService;

import java.io.File;
import java.net.URL;

public class TransferManager {
    private final CosXmlSimpleService service;

    public TransferManager(CosXmlSimpleService service, TransferConfig config) {
        this.service = service;
    }

    /** Uploads a local file; uploadId (resuming) is not used, every upload is one PUT. */
    public COSXMLUploadTask upload(String bucket, String cosPath, String srcPath, String uploadId) {
        return new COSXMLUploadTask(service, bucket, cosPath, new File(srcPath), null).start();
    }

    /** Fetches the URL's content, then uploads it. */
    public COSXMLUploadTask upload(String bucket, String cosPath, URL url, String uploadId) {
        return new COSXMLUploadTask(service, bucket, cosPath, null, url).start();
    }
}
