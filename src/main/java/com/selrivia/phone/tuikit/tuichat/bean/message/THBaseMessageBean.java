/*
 * Base for chat message beans whose content arrives as a JSON custom element. onProcessMessage
 * parses it into mTimMessage first and only then calls the subclass hook onThProcessMessage, so
 * subclasses can read mTimMessage there. Every getter but isSelf falls back to the TUIMessageBean
 * value while mTimMessage is null; isSelf then returns true, and getId also falls back when the
 * body has no ID.
 */
package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.google.gson.Gson;
import com.tencent.imsdk.v2.V2TIMMessage;

public  abstract class THBaseMessageBean extends TUIMessageBean {
    /**
     * Parsed JSON body; null until onProcessMessage runs, and each override checks it before use.
     */
    public TimMessage mTimMessage;

    public abstract void onThProcessMessage(V2TIMMessage v2TIMMessage);

    @Override
    public void onProcessMessage(V2TIMMessage v2TIMMessage) {
        // The element bytes are decoded with the platform default charset before JSON parsing.
        String message = new String(v2TIMMessage.getCustomElem().getData());
        Gson gson = new Gson();
        mTimMessage = gson.fromJson(message, TimMessage.class);
        onThProcessMessage(v2TIMMessage);
    }
    @Override
    public long getMessageTime() {
        if (mTimMessage != null) {
            // The time field is a numeric string; Long.parseLong throws NumberFormatException if
            // it is null or not a number.
            return Long.parseLong(mTimMessage.time);
        }
        return super.getMessageTime();
    }

    @Override
    public boolean isSelf() {
        if (mTimMessage != null) {
            // Only the exact flow value "out" counts as self; any other value, including null,
            // means incoming.
            return "out".equals(mTimMessage.flow);
        }
        return true;
    }

    @Override
    public String getId() {
        if (mTimMessage != null&&mTimMessage.ID!=null) {
            return mTimMessage.ID;
        }
        return super.getId();

    }

    @Override
    public String getUserId() {
        if (mTimMessage != null) {
            // An outgoing message yields the to field, an incoming one the from field.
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
            // Chooses between to and from exactly as getUserId does.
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
