/*
 * Wraps the Tencent IM SDK for one room's group, whose id is fixed at construction. setImSucee
 * logs in only when the SDK has no logged-in user, then joins the group. setImRecv adds a text
 * listener, setImMessage sends text, and loginOutIm removes the listener, quits the group and
 * drops the callback object. Every result reaches the caller through the one IMChatroomListener.
 * Each successful join and each received text also asks for the online count, which arrives later
 * as onRecvNumMessage. Call setImChatroomListener before setImSucee, because results that arrive
 * while the listener is null are dropped.
 */
package com.galdalor.chatroom.chatroom;

import android.text.TextUtils;

import com.blankj.utilcode.util.ToastUtils;
import com.galdalor.chatroom.chatroom.bean.RoomInfo;
import com.galdalor.common.User;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMValueCallback;

/**
 * The room's IM group (direct_seeding.room_id): joins it as the user, passes on the texts that others send and the
 * online count, and sends the user's texts.
 */
public class SelectImUtils {

    public interface IMChatroomListener {
        void joinGroupSuccess();

        void joinGroupFail();

        /** code is the one given to setImMessage. */
        void sendGroupTextSuccess(String sendText, int code);

        void sendGroupTextFail();

        void onRecvGroupTextMessage(String text);

        void onRecvNumMessage(String num);
    }

    /**
     * Never null, because a missing room_id becomes "". Every SDK call and the receive filter use
     * this value.
     */
    private final String groupId;
    private final User user;
    /**
     * Holds one listener at a time. loginOutIm sets it to null, and after that every pending SDK
     * callback is ignored.
     */
    private IMChatroomListener listener;

    /**
     * Kept in a field so the same instance can be removed again in loginOutIm.
     */
    private final V2TIMSimpleMsgListener msgListener = new V2TIMSimpleMsgListener() {
        @Override
        public void onRecvGroupTextMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, String text) {
            // The SDK listener hears texts from every group, so texts from other groups are
            // dropped here by comparing the group id.
            if (!groupId.equals(groupID) || listener == null) return;
            listener.onRecvGroupTextMessage(text);
            // Each received text refreshes the online count, so onRecvNumMessage follows
            // onRecvGroupTextMessage asynchronously.
            countMembers();
        }
    };

    public SelectImUtils(RoomInfo roomInfo, User user) {
        this.groupId = roomInfo.direct_seeding.room_id == null ? "" : roomInfo.direct_seeding.room_id;
        this.user = user;
    }

    public void setImChatroomListener(IMChatroomListener listener) {
        this.listener = listener;
    }

    /** Logs in to IM when the app has not, then joins the group. */
    public void setImSucee() {
        V2TIMManager im = V2TIMManager.getInstance();
        // One callback covers both paths: the SDK runs it after a fresh login, or it is called
        // directly when a user is already logged in.
        V2TIMCallback join = new V2TIMCallback() {
            @Override
            public void onSuccess() {
                im.joinGroup(groupId, "", new V2TIMCallback() {
                    @Override
                    public void onSuccess() {
                        // When there is no listener, the member count is not fetched either.
                        if (listener == null) return;
                        listener.joinGroupSuccess();
                        countMembers();
                    }

                    @Override
                    public void onError(int code, String desc) {
                        if (listener != null) listener.joinGroupFail();
                    }
                });
            }

            @Override
            public void onError(int code, String desc) {
                // Login and join failures both end in joinGroupFail, and the error code is
                // dropped, so the caller cannot tell the two apart.
                if (listener != null) listener.joinGroupFail();
            }
        };
        // An existing login is reused whatever account it belongs to; imAccount and sign are used
        // only when no one is logged in.
        if (TextUtils.isEmpty(im.getLoginUser())) im.login(user.imAccount, user.sign, join);
        else join.onSuccess();
    }

    public void setImRecv() {
        V2TIMManager.getInstance().addSimpleMsgListener(msgListener);
    }

    /** Sends text to the group; hint, when given, is shown once it is sent. */
    public void setImMessage(String text, String hint, int code) {
        V2TIMManager.getInstance().sendGroupTextMessage(text, groupId, V2TIMManager.V2TIM_PRIORITY_NORMAL, new V2TIMValueCallback<V2TIMMessage>() {
            @Override
            public void onSuccess(V2TIMMessage message) {
                // A null or empty hint shows no toast. The text and code are passed back unchanged
                // so the caller can match the reply to its send.
                if (!TextUtils.isEmpty(hint)) ToastUtils.showShort(hint);
                if (listener != null) listener.sendGroupTextSuccess(text, code);
            }

            @Override
            public void onError(int errCode, String desc) {
                if (listener != null) listener.sendGroupTextFail();
            }
        });
    }

    /** Stops listening and leaves the group; the app's IM login stays. */
    public void loginOutIm() {
        // The listener is removed before quitting so no more texts arrive while the quit is under
        // way.
        V2TIMManager.getInstance().removeSimpleMsgListener(msgListener);
        V2TIMManager.getInstance().quitGroup(groupId, new V2TIMCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
        // Cleared at once, so the quit result and any late count result reach no one.
        listener = null;
    }

    private void countMembers() {
        // The count is handed on as a string; for example, 12 becomes "12".
        V2TIMManager.getGroupManager().getGroupOnlineMemberCount(groupId, new V2TIMValueCallback<Integer>() {
            @Override
            public void onSuccess(Integer count) {
                if (listener != null) listener.onRecvNumMessage(String.valueOf(count));
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
    }
}
