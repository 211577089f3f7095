// Stand-in for the Tencent IM SDK's message manager: a send checks the receiver, uploads the image file and
// keeps a copy in the conversation, where the history calls of either side list it, newest first.
package com.tencent.imsdk.v2;

import android.graphics.BitmapFactory;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class V2TIMMessageManager {

    public V2TIMMessage createTextMessage(String text) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_TEXT;
        m.textElem = new V2TIMTextElem(text);
        return m;
    }

    public V2TIMMessage createImageMessage(String imagePath) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE;
        m.imageElem = new V2TIMImageElem(imagePath);
        return m;
    }

    public V2TIMMessage createCustomMessage(byte[] data, String description, byte[] extension) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM;
        m.customElem = new V2TIMCustomElem(data, description, extension);
        return m;
    }

    /** Sends to userID, or to groupID when userID is null; the callback may be null. */
    public String sendMessage(V2TIMMessage message, String userID, String groupID, int priority, boolean onlineUserOnly,
                              V2TIMOfflinePushInfo offlinePushInfo, V2TIMSendCallback<V2TIMMessage> callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        String error = null;
        synchronized (im) {
            String sender = im.getLoginUser();
            V2TIMGroupInfo group = groupID == null ? null : im.groups.get(groupID);
            if (sender == null) {
                error = "not logged in";
            } else if (groupID != null ? group == null || !group.members.contains(sender)
                    : userID == null || !im.friends.containsKey(userID) && !im.profiles.containsKey(userID)) {
                error = "no such receiver: " + (groupID != null ? groupID : userID);
            } else if (message.imageElem != null && message.imageElem.imageList.isEmpty()) {
                error = upload(im, message.imageElem);
            }
            if (error == null) {
                message.sender = sender;
                message.msgID = UUID.randomUUID().toString();
                V2TIMMessage copy = message.copy();
                copy.msgID = message.msgID;
                copy.userID = groupID == null ? userID : null;
                copy.groupID = groupID;
                im.conversations.computeIfAbsent(key(sender, userID, groupID), k -> new ArrayList<>()).add(copy);
            }
        }
        if (callback != null) {
            String failure = error;
            V2TIMManager.post(() -> {
                if (failure == null) callback.onSuccess(message);
                else callback.onError(-1, failure);
            });
        }
        return message.msgID;
    }

    /**
     * Not an SDK member: the IM server delivering a custom message from sender to receiver, as the app's
     * backend sends its class-begin notices.
     */
    public void deliverCustomMessage(String sender, String receiver, byte[] data) {
        V2TIMMessage m = createCustomMessage(data, null, null);
        m.sender = sender;
        m.userID = receiver;
        m.msgID = UUID.randomUUID().toString();
        synchronized (V2TIMManager.getInstance()) {
            V2TIMManager.getInstance().conversations.computeIfAbsent(key(sender, receiver, null), k -> new ArrayList<>()).add(m);
        }
    }

    public void markC2CMessageAsRead(String userID, V2TIMCallback callback) {
        if (V2TIMManager.getInstance().getLoginUser() == null) {
            V2TIMManager.post(() -> callback.onError(6014, "not logged in"));
        } else {
            V2TIMManager.post(callback::onSuccess);
        }
    }

    public void getC2CHistoryMessageList(String userID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        history(key(V2TIMManager.getInstance().getLoginUser(), userID, null), count, lastMsg, callback);
    }

    public void getGroupHistoryMessageList(String groupID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        history(key(null, null, groupID), count, lastMsg, callback);
    }

    /** Up to count messages older than lastMsg (or the newest when it is null), newest first. */
    private static void history(String key, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        List<V2TIMMessage> list;
        synchronized (V2TIMManager.getInstance()) {
            list = new ArrayList<>(V2TIMManager.getInstance().conversations.getOrDefault(key, Collections.emptyList()));
        }
        Collections.reverse(list);
        int from = 0;
        if (lastMsg != null) {
            while (from < list.size() && !list.get(from).msgID.equals(lastMsg.msgID)) from++;
            from = Math.min(from + 1, list.size());
        }
        List<V2TIMMessage> page = list.subList(from, Math.min(from + count, list.size()));
        V2TIMManager.post(() -> callback.onSuccess(page));
    }

    private static String key(String a, String b, String groupID) {
        if (groupID != null) return "group:" + groupID;
        return a.compareTo(b) < 0 ? "c2c:" + a + "|" + b : "c2c:" + b + "|" + a;
    }

    private static String upload(V2TIMManager im, V2TIMImageElem elem) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(Paths.get(elem.path));
        } catch (Exception e) {
            return "cannot read " + elem.path;
        }
        String uuid = UUID.randomUUID().toString();
        im.files.put(uuid, bytes);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        for (int type = 0; type < 2; type++) {
            V2TIMImageElem.V2TIMImage image = new V2TIMImageElem.V2TIMImage();
            image.type = type;
            image.uuid = uuid;
            image.size = bytes.length;
            image.width = Math.max(bounds.outWidth, 0);
            image.height = Math.max(bounds.outHeight, 0);
            elem.imageList.add(image);
        }
        return null;
    }
}
