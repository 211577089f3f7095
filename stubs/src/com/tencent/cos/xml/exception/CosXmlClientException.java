// Stand-in for the Tencent COS XML SDK's client-side error (I/O, missing file).
package com.tencent.cos.xml.exception;

public class CosXmlClientException extends Exception {
    public CosXmlClientException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
