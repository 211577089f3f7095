package com.selrivia.coral.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.selrivia.phone.tuicore.TUILogin;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.tencent.imsdk.v2.V2TIMCallback;

/**
 * The signed-in session: the login token it was bound to and whether the IM sign-in is done.
 * Ending it signs out of IM, clears the user and goes back to the login screen.
 */
public class AppSession {

    /** "" while a login runs; null when no login ran in this process, then the saved user's token counts. */
    private static String sessionToken;
    private static boolean imReady;

    /** A new login starts: the old session's token no longer counts. */
    public static synchronized void onLogin() {
        sessionToken = "";
    }

    /** Binds the session to the token the login just saved. */
    public static synchronized void bindLoginToken() {
        sessionToken = UserBean.getInstance().token;
    }

    /** Runs the IM sign-in, after signing out the IM user still signed in. */
    public static void replaceImLogin(Runnable login) {
        if (!imReady) {
            login.run();
            return;
        }
        imReady = false;
        TUILogin.logout(new V2TIMCallback() {
            @Override
            public void onSuccess() {
                login.run();
            }

            @Override
            public void onError(int code, String desc) {
                login.run();
            }
        });
    }

    public static void onImReady() {
        imReady = true;
    }

    /**
     * @param token the token of the request that found the session over; null ends it whatever its token
     * @param tip   shown to the user, may be null
     */
    public static void end(String token, String tip) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (AppSession.class) {
                String current = sessionToken != null ? sessionToken : UserBean.getInstance().token;
                if (token != null && !token.equals(current)) return;
                sessionToken = null;
            }
            UserBean.getInstance().cleanUserInfo();
            if (imReady) {
                imReady = false;
                TUILogin.logout(new V2TIMCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int code, String desc) {
                    }
                });
            }
            if (!TextUtils.isEmpty(tip)) {
                ToastUtil.toastLongMessage(tip);
            }
            ARouter.getInstance().build("/main/login")
                    .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).navigation();
        });
    }
}
