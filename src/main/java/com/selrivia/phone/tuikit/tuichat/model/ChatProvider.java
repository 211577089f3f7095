/*
 * Wraps two IM SDK calls for a one-to-one chat. One marks the peer's messages read and only logs
 * the outcome. The other pages through history into message beans, keeping only text and custom
 * messages; each bean gets its common fields and then its kind's content before the list goes to
 * the callback.
 */
package com.selrivia.phone.tuikit.tuichat.model;

import com.selrivia.phone.tuicore.component.interfaces.IUIKitCallback;
import com.selrivia.phone.tuicore.util.ErrorMessageConverter;
import com.selrivia.phone.tuikit.tuichat.bean.message.ClassBeginMessageBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.TextMessageBean;
import com.selrivia.phone.tuikit.tuichat.util.TUIChatLog;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a conversation's messages from the IM SDK.
 */
public class ChatProvider {
    private static final String TAG = ChatProvider.class.getSimpleName();

    public void c2cReadReport(String userId) {
        V2TIMManager.getMessageManager().markC2CMessageAsRead(userId, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                TUIChatLog.i(TAG, "markC2CMessageAsRead success");
            }

            @Override
            public void onError(int code, String desc) {
                // The error text goes through ErrorMessageConverter for the log only.
                TUIChatLog.e(TAG, "markC2CMessageAsRead failed, code = " + code + ", desc = " + ErrorMessageConverter.convertIMError(code, desc));
            }
        });
    }

    /** Up to count messages older than lastMessage (null: the newest), newest first. */
    public void loadC2CMessage(String userId, int count, TUIMessageBean lastMessage, IUIKitCallback<List<TUIMessageBean>> callback) {
        // A bean restored without its IM message also passes null here.
        V2TIMMessage last = lastMessage == null ? null : lastMessage.getV2TIMMessage();
        V2TIMManager.getMessageManager().getC2CHistoryMessageList(userId, count, last, new V2TIMValueCallback<List<V2TIMMessage>>() {
            @Override
            public void onSuccess(List<V2TIMMessage> messages) {
                List<TUIMessageBean> beans = new ArrayList<>();
                for (V2TIMMessage message : messages) {
                    // Other kinds are dropped: a page of text, image and custom yields two beans,
                    // so fewer than count may come back.
                    if (message.getElemType() != V2TIMMessage.V2TIM_ELEM_TYPE_TEXT
                            && message.getElemType() != V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM) {
                        continue;
                    }
                    TUIMessageBean bean = message.getElemType() == V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM
                            ? new ClassBeginMessageBean() : new TextMessageBean();
                    // The common fields go in first, because a kind's processing may read them,
                    // for example isSelf.
                    bean.setCommonAttribute(message);
                    bean.onProcessMessage(message);
                    beans.add(bean);
                }
                callback.onSuccess(beans);
            }

            @Override
            public void onError(int code, String desc) {
                // Errors reach the callback with this class's name as the tag and the converted
                // message.
                callback.onError(TAG, code, ErrorMessageConverter.convertIMError(code, desc));
            }
        });
    }
}
