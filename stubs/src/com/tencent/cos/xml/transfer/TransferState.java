// Stand-in for the Tencent COS XML SDK's transfer states.
package com.tencent.cos.xml.transfer;

public enum TransferState {
    IN_PROGRESS, COMPLETED, FAILED
}
