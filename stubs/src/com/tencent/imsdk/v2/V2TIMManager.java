// Stand-in for the Tencent IM SDK (its native libraries cannot run on the JVM): login, profiles and groups kept in memory.
// A group text goes to the group's members other than its sender: the logged-in user's listeners hear what other
// members send (sendGroupTextFrom is the IM server's side of that).
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class V2TIMManager {
    private static final V2TIMManager INSTANCE = new V2TIMManager();
    private final Map<String, V2TIMUserFullInfo> profiles = new HashMap<>();
    private static final V2TIMGroupManager GROUPS = new V2TIMGroupManager();
    public static final int V2TIM_PRIORITY_NORMAL = 2;
    private final Map<String, Set<String>> groups = new HashMap<>();
    private final List<V2TIMSimpleMsgListener> simpleListeners = new CopyOnWriteArrayList<>();
    private String loginUser;

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public static V2TIMMessageManager getMessageManager() {
        return V2TIMMessageManager.INSTANCE;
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

    public static V2TIMGroupManager getGroupManager() {
        return GROUPS;
    }

    public void joinGroup(String groupID, String message, V2TIMCallback callback) {
        synchronized (this) {
            if (loginUser == null || TextUtils.isEmpty(groupID)) {
                post(() -> callback.onError(6014, "not logged in or no group"));
                return;
            }
            groups.computeIfAbsent(groupID, g -> new HashSet<>()).add(loginUser);
        }
        post(callback::onSuccess);
    }

    public void quitGroup(String groupID, V2TIMCallback callback) {
        synchronized (this) {
            Set<String> members = groups.get(groupID);
            if (members == null || !members.remove(loginUser)) {
                post(() -> callback.onError(10007, "not a member"));
                return;
            }
        }
        post(callback::onSuccess);
    }

    public void addSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        if (!simpleListeners.contains(listener)) simpleListeners.add(listener);
    }

    public void removeSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        simpleListeners.remove(listener);
    }

    /** Sends as the logged-in user, who must be a member of the group. */
    public String sendGroupTextMessage(String text, String groupID, int priority, V2TIMValueCallback<V2TIMMessage> callback) {
        String sender = getLoginUser();
        synchronized (this) {
            Set<String> members = groups.get(groupID);
            if (sender == null || members == null || !members.contains(sender)) {
                post(() -> callback.onError(10007, "not a member of " + groupID));
                return "";
            }
        }
        V2TIMMessage message = sendGroupTextFrom(sender, groupID, text);
        post(() -> callback.onSuccess(message));
        return message.msgID;
    }

    /** The IM server's side: a text that sender (a member, a teacher, the server) puts into the group; the logged-in member hears it unless it sent it. */
    public V2TIMMessage sendGroupTextFrom(String sender, String groupID, String text) {
        V2TIMMessage message = new V2TIMMessage();
        message.msgID = UUID.randomUUID().toString();
        message.sender = sender;
        V2TIMGroupMemberInfo info = new V2TIMGroupMemberInfo();
        info.userID = sender;
        synchronized (this) {
            Set<String> members = groups.get(groupID);
            if (sender.equals(loginUser) || members == null || !members.contains(loginUser)) return message;
        }
        for (V2TIMSimpleMsgListener l : simpleListeners) post(() -> l.onRecvGroupTextMessage(message.msgID, groupID, info, text));
        return message;
    }

    synchronized void memberCount(String groupID, V2TIMValueCallback<Integer> callback) {
        Set<String> members = groups.get(groupID);
        int count = members == null ? 0 : members.size();
        post(() -> callback.onSuccess(count));
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
