/*
 * Passes IM sign-in and sign-out straight through to the IM SDK's shared manager, relaying the
 * sign-in result to the kit's own callback type.
 */
package com.selrivia.phone.tuicore;

import android.content.Context;

import com.selrivia.phone.tuicore.interfaces.TUICallback;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;

/**
 * Signs the user in and out of the IM service.
 */
public class TUILogin {

    public static void login(Context context, int sdkAppId, String userId, String userSig, TUICallback callback) {
        // The SDK reports the result asynchronously; both outcomes are forwarded unchanged,
        // including the error code and description.
        V2TIMManager.getInstance().login(userId, userSig, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String desc) {
                callback.onError(code, desc);
            }
        });
    }

    public static void logout(V2TIMCallback callback) {
        V2TIMManager.getInstance().logout(callback);
    }
}
