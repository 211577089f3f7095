// Stand-in for the Tencent IM SDK's V2TIMSDKListener: the SDK events the app listens to.
package com.tencent.imsdk.v2;

public abstract class V2TIMSDKListener {
    /** The logged-in user's profile changed. */
    public void onSelfInfoUpdated(V2TIMUserFullInfo info) {
    }
}
