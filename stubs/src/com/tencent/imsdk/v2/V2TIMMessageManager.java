// Stand-in for the Tencent IM SDK's message manager: one-to-one conversations kept in memory.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMMessageManager {
    static final V2TIMMessageManager INSTANCE = new V2TIMMessageManager();
    private final List<V2TIMMessage> messages = new ArrayList<>();

    /**
     * Not an SDK member: the IM server delivering a custom message from sender to receiver, as the app's
     * backend sends its class-begin notices.
     */
    public synchronized void deliverCustomMessage(String sender, String receiver, byte[] data) {
        messages.add(new V2TIMMessage(sender, receiver, System.currentTimeMillis() / 1000, new V2TIMCustomElem(data)));
    }

    public void markC2CMessageAsRead(String userID, V2TIMCallback callback) {
        if (V2TIMManager.getInstance().getLoginUser() == null) {
            V2TIMManager.post(() -> callback.onError(6014, "not logged in"));
        } else {
            V2TIMManager.post(callback::onSuccess);
        }
    }

    /** Up to count messages between the logged-in user and userID older than lastMsg (null: the newest), newest first. */
    public void getC2CHistoryMessageList(String userID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        String self = V2TIMManager.getInstance().getLoginUser();
        if (self == null) {
            V2TIMManager.post(() -> callback.onError(6014, "not logged in"));
            return;
        }
        List<V2TIMMessage> page = new ArrayList<>();
        synchronized (this) {
            int i = lastMsg == null ? messages.size() - 1 : messages.indexOf(lastMsg) - 1;
            for (; i >= 0 && page.size() < count; i--) {
                V2TIMMessage m = messages.get(i);
                if (m.sender.equals(userID) && m.receiver.equals(self) || m.sender.equals(self) && m.receiver.equals(userID)) {
                    page.add(m);
                }
            }
        }
        V2TIMManager.post(() -> callback.onSuccess(page));
    }
}
