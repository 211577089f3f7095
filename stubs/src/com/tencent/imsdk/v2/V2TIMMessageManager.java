// Stand-in for the Tencent IM SDK's message manager: the messages sent through it, kept in memory in the order sent.
package com.tencent.imsdk.v2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class V2TIMMessageManager {
    static final V2TIMMessageManager INSTANCE = new V2TIMMessageManager();
    final List<V2TIMMessage> messages = new ArrayList<>();

    public V2TIMMessage createTextMessage(String text) {
        V2TIMMessage m = new V2TIMMessage();
        m.textElem = new V2TIMTextElem(text);
        return m;
    }

    public V2TIMMessage createImageMessage(String imagePath) {
        V2TIMMessage m = new V2TIMMessage();
        m.imageElem = new V2TIMImageElem(imagePath);
        return m;
    }

    public V2TIMMessage createSoundMessage(String soundPath, int duration) {
        V2TIMMessage m = new V2TIMMessage();
        m.soundElem = new V2TIMSoundElem(soundPath, duration);
        return m;
    }

    public V2TIMMessage createVideoMessage(String videoFilePath, String type, int duration, String snapshotPath) {
        V2TIMMessage m = new V2TIMMessage();
        m.videoElem = new V2TIMVideoElem(videoFilePath, snapshotPath, duration);
        return m;
    }

    public V2TIMMessage createFileMessage(String filePath, String fileName) {
        V2TIMMessage m = new V2TIMMessage();
        m.fileElem = new V2TIMFileElem(filePath, fileName);
        return m;
    }

    /** Sends a copy of the message from the logged-in user to receiver, or to groupID when that is set. */
    public String sendMessage(V2TIMMessage message, String receiver, String groupID, int priority, boolean onlineUserOnly,
                              V2TIMOfflinePushInfo offlinePushInfo, V2TIMSendCallback<V2TIMMessage> callback) {
        String self = V2TIMManager.getInstance().getLoginUser();
        if (self == null || TextUtils.isEmpty(receiver) && TextUtils.isEmpty(groupID)) {
            V2TIMManager.post(() -> callback.onError(6014, "not logged in or no receiver"));
            return null;
        }
        V2TIMMessage sent = message.copy();
        sent.msgID = UUID.randomUUID().toString();
        sent.sender = self;
        sent.groupID = TextUtils.isEmpty(groupID) ? null : groupID;
        sent.receiver = sent.groupID == null ? receiver : null;
        sent.timestamp = System.currentTimeMillis() / 1000;
        synchronized (this) {
            messages.add(sent);
        }
        V2TIMManager.post(() -> callback.onSuccess(sent));
        return sent.msgID;
    }

    public void findMessages(List<String> messageIDList, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        List<V2TIMMessage> found = new ArrayList<>();
        synchronized (this) {
            for (V2TIMMessage m : messages) {
                if (messageIDList.contains(m.msgID)) found.add(m);
            }
        }
        V2TIMManager.post(() -> callback.onSuccess(found));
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
                if (userID.equals(m.sender) && self.equals(m.receiver) || self.equals(m.sender) && userID.equals(m.receiver)) {
                    page.add(m);
                }
            }
        }
        V2TIMManager.post(() -> callback.onSuccess(page));
    }
}
