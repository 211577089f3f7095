// Stand-in for the Tencent IM SDK's friendship manager: the logged-in user's friends from the data file, and
// friend groups kept by the server. Friends are not added or deleted here, so the listeners are only kept.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class V2TIMFriendshipManager {
    private final List<V2TIMFriendshipListener> listeners = new ArrayList<>();

    public synchronized void addFriendListener(V2TIMFriendshipListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeFriendListener(V2TIMFriendshipListener listener) {
        listeners.remove(listener);
    }

    public void getFriendList(V2TIMValueCallback<List<V2TIMFriendInfo>> callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        List<V2TIMFriendInfo> list = new ArrayList<>();
        synchronized (im) {
            // With nobody logged in, this gives success with an empty list. The Tencent IM SDK
            // reports a not-logged-in error instead.
            for (Map.Entry<String, String> e : im.friends.getOrDefault(im.getLoginUser(), Collections.emptyMap()).entrySet()) {
                V2TIMFriendInfo info = new V2TIMFriendInfo();
                info.userID = e.getKey();
                info.friendRemark = e.getValue();
                info.userProfile = im.profiles.getOrDefault(e.getKey(), new V2TIMUserFullInfo());
                list.add(info);
            }
        }
        V2TIMManager.post(() -> callback.onSuccess(list));
    }

    /** The named friend groups, or all of them when names is null. */
    public void getFriendGroups(List<String> names, V2TIMValueCallback<List<V2TIMFriendGroup>> callback) {
        List<V2TIMFriendGroup> list = new ArrayList<>();
        synchronized (V2TIMManager.getInstance()) {
            for (Map.Entry<String, List<String>> e : V2TIMManager.getInstance().ownFriendGroups().entrySet()) {
                if (names != null && !names.contains(e.getKey())) continue;
                V2TIMFriendGroup group = new V2TIMFriendGroup();
                group.name = e.getKey();
                group.friendIDList = new ArrayList<>(e.getValue());
                list.add(group);
            }
        }
        V2TIMManager.post(() -> callback.onSuccess(list));
    }

    public void createFriendGroup(String name, List<String> userIDs, V2TIMCallback callback) {
        change(callback, groups -> {
            if (groups.containsKey(name)) return 30001;
            List<String> group = new ArrayList<>();
            int code = add(group, userIDs);
            if (code == 0) groups.put(name, group);
            return code;
        });
    }

    public void deleteFriendGroup(List<String> names, V2TIMCallback callback) {
        change(callback, groups -> {
            groups.keySet().removeAll(names);
            return 0;
        });
    }

    public void renameFriendGroup(String oldName, String newName, V2TIMCallback callback) {
        change(callback, groups -> {
            if (!groups.containsKey(oldName)) return 30002;
            if (groups.containsKey(newName)) return 30001;
            groups.put(newName, groups.remove(oldName));
            return 0;
        });
    }

    public void addFriendsToFriendGroup(String name, List<String> userIDs, V2TIMCallback callback) {
        change(callback, groups -> groups.containsKey(name) ? add(groups.get(name), userIDs) : 30002);
    }

    public void deleteFriendsFromFriendGroup(String name, List<String> userIDs, V2TIMCallback callback) {
        change(callback, groups -> {
            if (!groups.containsKey(name)) return 30002;
            groups.get(name).removeAll(userIDs);
            return 0;
        });
    }

    /** Adds the user's friends among ids that are not in the group yet; 30003 when one is no friend. */
    private static int add(List<String> group, List<String> ids) {
        V2TIMManager im = V2TIMManager.getInstance();
        if (ids == null) return 0;
        for (String id : ids) {
            if (!im.friends.getOrDefault(im.getLoginUser(), Collections.emptyMap()).containsKey(id)) return 30003;
        }
        for (String id : ids) {
            if (!group.contains(id)) group.add(id);
        }
        return 0;
    }

    private interface Change {
        int apply(Map<String, List<String>> groups);
    }

    private static void change(V2TIMCallback callback, Change change) {
        int code;
        synchronized (V2TIMManager.getInstance()) {
            code = V2TIMManager.getInstance().getLoginUser() == null ? -1 : change.apply(V2TIMManager.getInstance().ownFriendGroups());
        }
        V2TIMManager.post(() -> {
            if (code == 0) callback.onSuccess();
            else callback.onError(code, code == 30001 ? "friend group exists" : "friend group change refused");
        });
    }
}
