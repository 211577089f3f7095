// Stand-in for the Tencent Cloud core SDK's credential provider type (only its type is used by the app).
package com.tencent.qcloud.core.auth;

/** Source of the temporary keys that a COS service is built with. */
public interface QCloudCredentialProvider {
}
