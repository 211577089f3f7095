/*
 * Turns a custom message carrying a personal card into display text. onProcessMessage parses the
 * JSON into a ShareCarBean and stores "[个人名片]" plus the nickname as extra, and the getters read
 * nick, uid and faceUrl from that bean.
 */
package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.google.gson.Gson;
import com.galdalor.common.ShareCarBean;
import com.selrivia.phone.tuikit.tuichat.R;
import com.selrivia.phone.tuikit.tuichat.TUIChatService;
import com.selrivia.phone.tuikit.tuichat.bean.message.reply.CustomLinkReplyQuoteBean;
import com.selrivia.phone.tuikit.tuichat.bean.message.reply.TUIReplyQuoteBean;
import com.tencent.imsdk.v2.V2TIMMessage;

/**
 * Module:   CustomCardMessageBean
 * <p>
 * Function: 名片消息
 */
public class CustomCardMessageBean extends TUIMessageBean {

    private ShareCarBean customHelloMessage;

    @Override
    public String onGetDisplayString() {
        // Repeats the label before getText, so a failed parse shows the label twice: once here and
        // once inside the fallback extra.
        return "[个人名片]" + getText();
    }

    @Override
    public void onProcessMessage(V2TIMMessage data) {
        String string = new String(data.getCustomElem().getData());
        Gson gson = new Gson();
        customHelloMessage = gson.fromJson(string, ShareCarBean.class);
        // Gson yields null for empty data, which falls back to the localized unsupported-message
        // text.
        if (customHelloMessage != null) {
            setExtra("[个人名片]" + customHelloMessage.nick);
        } else {
            setExtra(TUIChatService.getAppContext().getString(R.string.no_support_msg));
        }
    }

    public String getText() {
        return customHelloMessage != null ? customHelloMessage.nick : getExtra();
    }

    public String getUid() {
        return customHelloMessage != null ? customHelloMessage.uid : "";
    }

    public String getLink() {
        return customHelloMessage != null ? customHelloMessage.faceUrl : "";
    }

    @Override
    public Class<? extends TUIReplyQuoteBean> getReplyQuoteBeanClass() {
        return CustomLinkReplyQuoteBean.class;
    }
}
