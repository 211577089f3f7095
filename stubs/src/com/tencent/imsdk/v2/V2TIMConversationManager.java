// Stand-in for the Tencent IM SDK's conversation manager: the logged-in user's conversations are the kept one-to-one
// conversations they take part in and those of their groups, the one of the latest message first. A conversation
// shows the friend's remark, else the nickname, else the ID; a group its name.
package com.tencent.imsdk.v2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class V2TIMConversationManager {

    /**
     * nextSeq is read here as an offset into the list. In the Tencent IM SDK it is a cursor taken
     * from the previous page's result.
     */
    public void getConversationList(long nextSeq, int count, V2TIMValueCallback<V2TIMConversationResult> callback) {
        List<V2TIMConversation> all = conversations();
        if (all == null) {
            V2TIMManager.post(() -> callback.onError(6014, "not logged in"));
            return;
        }
        List<V2TIMConversation> page = new ArrayList<>(all.subList((int) Math.min(nextSeq, all.size()), (int) Math.min(nextSeq + count, all.size())));
        V2TIMManager.post(() -> callback.onSuccess(new V2TIMConversationResult(page)));
    }

    public void getConversation(String conversationID, V2TIMValueCallback<V2TIMConversation> callback) {
        List<V2TIMConversation> all = conversations();
        for (V2TIMConversation c : all == null ? Collections.<V2TIMConversation>emptyList() : all) {
            if (c.getConversationID().equals(conversationID)) {
                V2TIMManager.post(() -> callback.onSuccess(c));
                return;
            }
        }
        V2TIMManager.post(() -> callback.onError(6013, "no conversation " + conversationID));
    }

    /** Null when nobody is logged in. */
    private static List<V2TIMConversation> conversations() {
        V2TIMManager im = V2TIMManager.getInstance();
        List<V2TIMConversation> list = new ArrayList<>();
        synchronized (im) {
            String self = im.getLoginUser();
            if (self == null) return null;
            Map<String, String> remarks = im.friends.getOrDefault(self, Collections.emptyMap());
            for (String key : im.conversations.keySet()) {
                V2TIMConversation c;
                if (key.startsWith("group:")) {
                    V2TIMGroupInfo group = im.groups.get(key.substring(6));
                    if (group == null || !group.members.contains(self)) continue;
                    c = new V2TIMConversation(V2TIMConversation.V2TIM_GROUP, group.groupID);
                    if (!TextUtils.isEmpty(group.groupName)) c.showName = group.groupName;
                } else {
                    String[] pair = key.substring(4).split("\\|");
                    if (!pair[0].equals(self) && !pair[1].equals(self)) continue;
                    c = new V2TIMConversation(V2TIMConversation.V2TIM_C2C, pair[0].equals(self) ? pair[1] : pair[0]);
                    V2TIMUserFullInfo profile = im.profiles.get(c.id);
                    if (profile != null && !TextUtils.isEmpty(profile.nickName)) c.showName = profile.nickName;
                    if (!TextUtils.isEmpty(remarks.get(c.id))) c.showName = remarks.get(c.id);
                    if (profile != null) c.faceUrl = profile.faceUrl;
                }
                list.add(0, c);
            }
        }
        return list;
    }
}
