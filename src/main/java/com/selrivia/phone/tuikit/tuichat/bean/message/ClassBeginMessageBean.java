/*
 * Holds a class-start reminder parsed with Gson from the custom element's JSON into a
 * CustomClassBeginMessage; parse errors are printed and leave mTimMessage unset. The display
 * string is the base extra, which this class never sets, and replies use VideoReplyQuoteBean for
 * the quote.
 */
package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.google.gson.Gson;
import com.galdalor.common.CustomClassBeginMessage;
import com.selrivia.phone.tuikit.tuichat.bean.message.reply.TUIReplyQuoteBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.reply.VideoReplyQuoteBean;
import com.tencent.imsdk.v2.V2TIMMessage;

/**
* 课程提醒消息
* **/
public class ClassBeginMessageBean extends TUIMessageBean {

    public CustomClassBeginMessage mTimMessage;

    @Override
    public void onProcessMessage(V2TIMMessage data) {
        try {
            String string = new String(data.getCustomElem().getData());
            Gson gson = new Gson();
            mTimMessage = gson.fromJson(string, CustomClassBeginMessage.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String onGetDisplayString() {
        return getExtra();
    }

    @Override
    public Class<? extends TUIReplyQuoteBean> getReplyQuoteBeanClass() {
        return VideoReplyQuoteBean.class;
    }

}
