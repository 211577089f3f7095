/*
 * Holds one set of temporary storage credentials and their validity window, all fixed at
 * construction. Nothing can change them afterwards, so new keys need a new provider.
 */
package com.galdalor.common.utils;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;

/**
 * The temporary storage keys that the server hands out with common/index/getCosSign.
 */
public class MySessionCredentialProvider implements QCloudCredentialProvider {

    private final String tmpSecretId;
    private final String tmpSecretKey;
    private final String sessionToken;
    private final long expiredTime;
    private final long startTime;

    public MySessionCredentialProvider(String tmpSecretId, String tmpSecretKey, String sessionToken, long expiredTime, long startTime) {
        this.tmpSecretId = tmpSecretId;
        this.tmpSecretKey = tmpSecretKey;
        this.sessionToken = sessionToken;
        this.expiredTime = expiredTime;
        this.startTime = startTime;
    }
}
