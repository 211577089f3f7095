// Stand-in for the Tencent IM SDK (its native libraries cannot run on the JVM): login, profiles and messages kept in memory.
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class V2TIMManager {
    private static final V2TIMManager INSTANCE = new V2TIMManager();
    final Map<String, V2TIMUserFullInfo> profiles = new HashMap<>();
    private String loginUser;

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public static V2TIMMessageManager getMessageManager() {
        return V2TIMMessageManager.INSTANCE;
    }

    public static V2TIMConversationManager getConversationManager() {
        return V2TIMConversationManager.INSTANCE;
    }

    public void login(String userID, String userSig, V2TIMCallback callback) {
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(userSig)) {
            post(() -> callback.onError(-1, "userID and userSig are required"));
            return;
        }
        synchronized (this) {
            loginUser = userID;
        }
        post(callback::onSuccess);
    }

    public void logout(V2TIMCallback callback) {
        synchronized (this) {
            loginUser = null;
        }
        post(callback::onSuccess);
    }

    public synchronized String getLoginUser() {
        return loginUser;
    }

    public void getUsersInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserFullInfo>> callback) {
        List<V2TIMUserFullInfo> result = new ArrayList<>();
        synchronized (this) {
            for (String id : userIDList) {
                V2TIMUserFullInfo stored = profiles.get(id);
                V2TIMUserFullInfo copy = new V2TIMUserFullInfo();
                copy.userID = id;
                if (stored != null) {
                    copy.nickName = stored.nickName;
                    copy.faceUrl = stored.faceUrl;
                }
                result.add(copy);
            }
        }
        post(() -> callback.onSuccess(result));
    }

    /** Stores the fields that info sets on the logged-in user's profile. */
    public void setSelfInfo(V2TIMUserFullInfo info, V2TIMCallback callback) {
        synchronized (this) {
            if (loginUser == null) {
                post(() -> callback.onError(-1, "not logged in"));
                return;
            }
            V2TIMUserFullInfo self = profiles.get(loginUser);
            if (self == null) {
                self = new V2TIMUserFullInfo();
                self.userID = loginUser;
                profiles.put(loginUser, self);
            }
            if (info.nickName != null) self.nickName = info.nickName;
            if (info.faceUrl != null) self.faceUrl = info.faceUrl;
        }
        post(callback::onSuccess);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
