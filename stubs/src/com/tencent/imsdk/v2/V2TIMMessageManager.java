// Stand-in for the Tencent IM SDK's message manager: a send checks the receiver, uploads the image or sound file and
// keeps a copy in the conversation, where the history calls of either side list it, newest first, and findMessages
// finds it by its ID.
package com.tencent.imsdk.v2;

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

    public V2TIMMessage createSoundMessage(String soundPath, int duration) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_SOUND;
        m.soundElem = new V2TIMSoundElem(soundPath, duration);
        return m;
    }

    /**
     * The type argument is ignored here, while the real SDK records it as the video's format.
     */
    public V2TIMMessage createVideoMessage(String videoFilePath, String type, int duration, String snapshotPath) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO;
        m.videoElem = new V2TIMVideoElem(videoFilePath, snapshotPath, duration);
        return m;
    }

    public V2TIMMessage createFileMessage(String filePath, String fileName) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_FILE;
        m.fileElem = new V2TIMFileElem(filePath, fileName);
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
        // priority, onlineUserOnly and offlinePushInfo are ignored in this stub, whereas the real
        // SDK uses them for message priority, online-only delivery and offline push.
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
            } else if (message.imageElem != null) {
                error = upload(im, message.imageElem);
            } else if (message.soundElem != null && message.soundElem.uuid == null) {
                message.soundElem.uuid = store(im, message.soundElem.path);
                if (message.soundElem.uuid == null) error = "cannot read " + message.soundElem.path;
            }
            if (error == null) {
                message.sender = sender;
                message.msgID = UUID.randomUUID().toString();
                V2TIMMessage copy = message.copy();
                copy.msgID = message.msgID;
                copy.userID = groupID == null ? userID : null;
                copy.groupID = groupID;
                keep(im, key(sender, userID, groupID), copy);
            }
        }
        if (callback != null) {
            String failure = error;
            // onProgress is never called and every failure reports code -1, where the real SDK
            // reports upload progress and a specific error code.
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
            keep(V2TIMManager.getInstance(), key(sender, receiver, null), m);
        }
    }

    /** The kept messages of those IDs, in any conversation. */
    public void findMessages(List<String> messageIDList, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        List<V2TIMMessage> found = new ArrayList<>();
        synchronized (V2TIMManager.getInstance()) {
            for (List<V2TIMMessage> list : V2TIMManager.getInstance().conversations.values()) {
                for (V2TIMMessage m : list) {
                    if (messageIDList.contains(m.msgID)) found.add(m);
                }
            }
        }
        V2TIMManager.post(() -> callback.onSuccess(found));
    }

    /**
     * userID is ignored, and no unread count is kept here, so a logged-in call only gets success;
     * the real SDK clears that conversation's unread count.
     */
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

    /** Adds the message to its conversation, which becomes the latest. */
    private static void keep(V2TIMManager im, String key, V2TIMMessage m) {
        List<V2TIMMessage> list = im.conversations.remove(key);
        if (list == null) list = new ArrayList<>();
        list.add(m);
        im.conversations.put(key, list);
    }

    private static String key(String a, String b, String groupID) {
        if (groupID != null) return "group:" + groupID;
        return a.compareTo(b) < 0 ? "c2c:" + a + "|" + b : "c2c:" + b + "|" + a;
    }

    /** Uploads the image file once; both its pictures get the uuid. */
    private static String upload(V2TIMManager im, V2TIMImageElem elem) {
        if (elem.imageList.isEmpty()) return "cannot read " + elem.path;
        if (elem.imageList.get(0).uuid != null) return null;
        String uuid = store(im, elem.path);
        if (uuid == null) return "cannot read " + elem.path;
        for (V2TIMImageElem.V2TIMImage image : elem.imageList) image.uuid = uuid;
        return null;
    }

    /** The uuid the server keeps the file's bytes under, or null when it cannot be read. */
    private static String store(V2TIMManager im, String path) {
        try {
            String uuid = UUID.randomUUID().toString();
            im.files.put(uuid, Files.readAllBytes(Paths.get(path)));
            return uuid;
        } catch (Exception e) {
            return null;
        }
    }
}
