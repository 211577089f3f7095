// Stand-in for the Tencent IM SDK (its native libraries cannot run on the JVM): login and profiles kept in memory;
// friends, groups and friend groups come from the JSON file named by the system property coral.im
// (stubs/backend/im.json by default), and what is sent is kept in memory for its receivers. A group text goes to the
// group's members other than its sender: the logged-in user's listeners hear what other members send
// (sendGroupTextFrom is the IM server's side of that). A user's conversations are those that hold messages to or from them.
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class V2TIMManager {
    private static final V2TIMManager INSTANCE = new V2TIMManager();
    private static final V2TIMMessageManager MESSAGES = new V2TIMMessageManager();
    private static final V2TIMFriendshipManager FRIENDSHIP = new V2TIMFriendshipManager();
    private static final V2TIMGroupManager GROUPS = new V2TIMGroupManager();
    private static final V2TIMConversationManager CONVERSATIONS = new V2TIMConversationManager();
    public static final int V2TIM_PRIORITY_NORMAL = 2;
    private final List<V2TIMSimpleMsgListener> simpleListeners = new CopyOnWriteArrayList<>();
    final Map<String, V2TIMUserFullInfo> profiles = new HashMap<>();
    private final List<V2TIMSDKListener> listeners = new ArrayList<>();
    private String loginUser;
    /** The server's side: each user's friends (id to remark), groups, friend groups (name to ids), messages (the conversation of the latest message last), uploaded files. */
    final Map<String, Map<String, String>> friends = new HashMap<>();
    final Map<String, V2TIMGroupInfo> groups = new LinkedHashMap<>();
    final Map<String, Map<String, List<String>>> friendGroups = new HashMap<>();
    final Map<String, List<V2TIMMessage>> conversations = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();

    private V2TIMManager() {
        String path = System.getProperty("coral.im", "stubs/backend/im.json");
        if (!Files.exists(Paths.get(path))) return;
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            JsonObject im = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("im");
            for (Map.Entry<String, JsonElement> e : im.getAsJsonObject("profiles").entrySet()) {
                V2TIMUserFullInfo info = new V2TIMUserFullInfo();
                info.userID = e.getKey();
                info.nickName = e.getValue().getAsJsonObject().get("nickName").getAsString();
                profiles.put(e.getKey(), info);
            }
            for (Map.Entry<String, JsonElement> e : im.getAsJsonObject("friends").entrySet()) {
                Map<String, String> list = new LinkedHashMap<>();
                e.getValue().getAsJsonObject().entrySet().forEach(f -> list.put(f.getKey(), f.getValue().getAsString()));
                friends.put(e.getKey(), list);
            }
            for (JsonElement e : im.getAsJsonArray("groups")) {
                JsonObject g = e.getAsJsonObject();
                V2TIMGroupInfo info = new V2TIMGroupInfo();
                info.groupID = g.get("groupID").getAsString();
                info.groupName = g.get("groupName").getAsString();
                g.getAsJsonArray("members").forEach(m -> info.members.add(m.getAsString()));
                groups.put(info.groupID, info);
            }
            for (Map.Entry<String, JsonElement> e : im.getAsJsonObject("friendGroups").entrySet()) {
                Map<String, List<String>> named = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> g : e.getValue().getAsJsonObject().entrySet()) {
                    List<String> ids = new ArrayList<>();
                    g.getValue().getAsJsonArray().forEach(id -> ids.add(id.getAsString()));
                    named.put(g.getKey(), ids);
                }
                friendGroups.put(e.getKey(), named);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public static V2TIMMessageManager getMessageManager() {
        return MESSAGES;
    }

    public static V2TIMFriendshipManager getFriendshipManager() {
        return FRIENDSHIP;
    }

    public static V2TIMGroupManager getGroupManager() {
        return GROUPS;
    }

    public static V2TIMConversationManager getConversationManager() {
        return CONVERSATIONS;
    }

    /**
     * Any non-empty userSig is accepted and no server checks it, and no SDK initialisation is
     * needed first. The Tencent IM SDK requires initSDK before login and has its server verify the
     * signature.
     */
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
                if (stored != null) stored.copySetFields(copy);
                result.add(copy);
            }
        }
        post(() -> callback.onSuccess(result));
    }

    public synchronized void addIMSDKListener(V2TIMSDKListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeIMSDKListener(V2TIMSDKListener listener) {
        listeners.remove(listener);
    }

    /** Stores the fields that info sets on the logged-in user's profile, then tells the listeners. */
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
            info.copySetFields(self);
            V2TIMUserFullInfo updated = new V2TIMUserFullInfo();
            updated.userID = loginUser;
            self.copySetFields(updated);
            for (V2TIMSDKListener l : new ArrayList<>(listeners)) post(() -> l.onSelfInfoUpdated(updated));
        }
        post(callback::onSuccess);
    }

    /**
     * An unknown group ID creates the group here, and message is ignored. In the Tencent IM SDK,
     * joining a group that does not exist fails, and message is the request sent to groups that
     * need approval.
     */
    public void joinGroup(String groupID, String message, V2TIMCallback callback) {
        synchronized (this) {
            if (loginUser == null || TextUtils.isEmpty(groupID)) {
                post(() -> callback.onError(6014, "not logged in or no group"));
                return;
            }
            V2TIMGroupInfo group = groups.computeIfAbsent(groupID, g -> new V2TIMGroupInfo());
            group.groupID = groupID;
            if (!group.members.contains(loginUser)) group.members.add(loginUser);
        }
        post(callback::onSuccess);
    }

    public void quitGroup(String groupID, V2TIMCallback callback) {
        synchronized (this) {
            V2TIMGroupInfo group = groups.get(groupID);
            if (group == null || !group.members.remove(loginUser)) {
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
            V2TIMGroupInfo group = groups.get(groupID);
            if (sender == null || group == null || !group.members.contains(sender)) {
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
            V2TIMGroupInfo group = groups.get(groupID);
            if (sender.equals(loginUser) || group == null || !group.members.contains(loginUser)) return message;
        }
        for (V2TIMSimpleMsgListener l : simpleListeners) post(() -> l.onRecvGroupTextMessage(message.msgID, groupID, info, text));
        return message;
    }

    /**
     * Counts every member of the group, whether online or not. The Tencent IM SDK's
     * getGroupOnlineMemberCount counts only online members.
     */
    synchronized void memberCount(String groupID, V2TIMValueCallback<Integer> callback) {
        V2TIMGroupInfo group = groups.get(groupID);
        int count = group == null ? 0 : group.members.size();
        post(() -> callback.onSuccess(count));
    }

    /** The logged-in user's friend groups, made on first use. */
    synchronized Map<String, List<String>> ownFriendGroups() {
        return friendGroups.computeIfAbsent(loginUser, k -> new LinkedHashMap<>());
    }

    /** Writes the uploaded file uuid to path, as a download from the server. */
    static void download(String uuid, String path, V2TIMDownloadCallback callback) {
        byte[] bytes;
        synchronized (INSTANCE) {
            bytes = INSTANCE.files.get(uuid);
        }
        if (bytes == null) {
            post(() -> callback.onError(-1, "no such file: " + uuid));
            return;
        }
        try {
            Files.write(Paths.get(path), bytes);
            post(() -> {
                callback.onProgress(bytes.length, bytes.length);
                callback.onSuccess();
            });
        } catch (Exception e) {
            post(() -> callback.onError(-1, String.valueOf(e.getMessage())));
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
