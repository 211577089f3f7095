/*
 * Binds each message to one danmaku row in item_chatroom_message_land. The sender and content are
 * joined into one string, which is then parsed as HTML.
 */
package com.galdalor.chatroom.chatroom.view;

import android.content.Context;
import android.text.Html;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galdalor.chatroom.R;
import com.galdalor.chatroom.chatroom.bean.ChatRoomMessage;

import java.util.List;

/**
 * The danmaku list over the full-screen video: "sender: content" a line.
 */
public class ChatroomMessageLandAdapter extends BaseQuickAdapter<ChatRoomMessage, BaseViewHolder> {

    public ChatroomMessageLandAdapter(Context context, List<ChatRoomMessage> data) {
        super(R.layout.item_chatroom_message_land, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, ChatRoomMessage item) {
        String nick = "notice".equals(item.module) ? "公告" : item.nick;
        // A notice becomes "公告: text". Null content gives "nick: " with nothing after the colon,
        // and markup in the nick is rendered too.
        holder.setText(R.id.tv_danmu, Html.fromHtml(nick + ": " + (item.content == null ? "" : item.content)));
    }
}
