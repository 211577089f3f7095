// Stand-in for the Tencent IM SDK's conversation manager: the logged-in user's conversations are those of the messages
// sent to or by them (a group's, by them), the latest first.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class V2TIMConversationManager {
    static final V2TIMConversationManager INSTANCE = new V2TIMConversationManager();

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
        for (V2TIMConversation c : all == null ? new ArrayList<V2TIMConversation>() : all) {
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
        String self = im.getLoginUser();
        if (self == null) return null;
        Map<String, V2TIMConversation> byId = new LinkedHashMap<>();
        List<V2TIMMessage> messages = V2TIMMessageManager.INSTANCE.messages;
        synchronized (V2TIMMessageManager.INSTANCE) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                V2TIMMessage m = messages.get(i);
                V2TIMConversation c = m.groupID != null ? (self.equals(m.sender) ? new V2TIMConversation(V2TIMConversation.V2TIM_GROUP, m.groupID) : null)
                        : self.equals(m.sender) ? new V2TIMConversation(V2TIMConversation.V2TIM_C2C, m.receiver)
                        : self.equals(m.receiver) ? new V2TIMConversation(V2TIMConversation.V2TIM_C2C, m.sender) : null;
                if (c != null) byId.putIfAbsent(c.getConversationID(), c);
            }
        }
        synchronized (im) {
            for (V2TIMConversation c : byId.values()) {
                V2TIMUserFullInfo profile = c.type == V2TIMConversation.V2TIM_C2C ? im.profiles.get(c.id) : null;
                if (profile != null && profile.nickName != null) c.showName = profile.nickName;
                if (profile != null) c.faceUrl = profile.faceUrl;
            }
        }
        return new ArrayList<>(byId.values());
    }
}
