/*
 * Text message bean built on THBaseMessageBean. After the base class parses the JSON body,
 * onThProcessMessage copies payload.text into both the text field and the extra.
 * onGetDisplayString and getText then return that field.
 */
package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.selrivia.phone.tuikit.tuichat.bean.message.reply.TUIReplyQuoteBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.reply.TextReplyQuoteBean;
import com.tencent.imsdk.v2.V2TIMMessage;

/**
 * Text bean. It repeats the base overrides, and getId falls back to super when mTimMessage.ID is
 * null.
 */
public class THTextMessageBean extends THBaseMessageBean {
    @Override
    public Class<? extends TUIReplyQuoteBean> getReplyQuoteBeanClass() {
        // 引用消息场景将Bean指定给UI展示
        return TextReplyQuoteBean.class;
    }

    /**
     * Null until onThProcessMessage runs or setText is called; setText changes only this field and
     * leaves the extra as it was.
     */
    private String text;

    @Override
    public String onGetDisplayString() {
        return text;
    }

    @Override
    public void onThProcessMessage(V2TIMMessage v2TIMMessage) {
        // Requires a payload object in the body; the base onProcessMessage has already set
        // mTimMessage before calling this hook.
        TimMessage.PayloadBean payload = mTimMessage.payload;
        text = payload.text;
        // Stored as extra too, so code reading getExtra sees the same text that onGetDisplayString
        // returns.
        setExtra(text);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public long getMessageTime() {
        if (mTimMessage != null) {
            // Throws NumberFormatException when time is missing or not numeric, just as the base
            // does.
            return Long.parseLong(mTimMessage.time);
        }
        return super.getMessageTime();
    }

    @Override
    public boolean isSelf() {
        if (mTimMessage != null) {
            // A null or unexpected flow makes the message incoming; with no parsed body the
            // message counts as self.
            return "out".equals(mTimMessage.flow);
        }
        return true;
    }

    @Override
    public String getId() {
        if (mTimMessage != null && mTimMessage.ID != null) {
            // As in the base class, a body with a null ID yields the SDK message id.
            return mTimMessage.ID;
        }
        return super.getId();

    }

    @Override
    public String getUserId() {
        if (mTimMessage != null) {
            // For outgoing messages this returns the to field, otherwise the from field.
            if(isSelf()){
                return mTimMessage.to;
            }
            return mTimMessage.from;
        }
        return super.getUserId();
    }

    @Override
    public String getSender() {
        if (mTimMessage != null) {
            // Same to/from choice as getUserId.
            if(isSelf()){
                return mTimMessage.to;
            }
            return mTimMessage.from;
        }
        return super.getSender();
    }

    @Override
    public boolean isGroup() {
        if (mTimMessage != null) {
            // Once a body is parsed, the group flag comes from the body and not from the SDK
            // message.
            return mTimMessage.isGroup;
        }
        return super.isGroup();
    }

    @Override
    public String getNickName() {
        if (mTimMessage != null) {
            return mTimMessage.nick;
        }
        return super.getNickName();
    }

    @Override
    public String getFaceUrl() {
        if (mTimMessage != null) {
            return mTimMessage.avatar;
        }
        return super.getFaceUrl();
    }
}
