/*
 * Binds each ChatRoomMessage to an item_chatroom_message row with a nickname, the content rendered
 * from HTML and an optional picture loaded with Glide. A message whose module is "notice" shows
 * the fixed label "公告" in place of a sender name.
 */
package com.galdalor.chatroom.chatroom.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galdalor.chatroom.R;
import com.galdalor.chatroom.chatroom.bean.ChatRoomMessage;

import java.util.List;

/**
 * The chat list: each message's sender and its content (HTML) with its picture; a notice shows as one line.
 */
public class ChatroomMessageAdapter extends BaseQuickAdapter<ChatRoomMessage, BaseViewHolder> {

    public ChatroomMessageAdapter(Context context, List<ChatRoomMessage> data) {
        super(R.layout.item_chatroom_message, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, ChatRoomMessage item) {
        boolean notice = "notice".equals(item.module);
        holder.setText(R.id.tv_nick, notice ? "公告" : item.nick);
        // Null content renders as empty text instead of being passed to Html.fromHtml.
        holder.setText(R.id.tv_content, Html.fromHtml(item.content == null ? "" : item.content));
        ImageView pic = holder.getView(R.id.iv_pic);
        // Visibility is set on every bind, both ways, because rows are recycled: a row that showed
        // a picture may be reused for a message without one.
        pic.setVisibility(TextUtils.isEmpty(item.pic_url) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(item.pic_url)) Glide.with(pic).load(item.pic_url).into(pic);
    }
}
