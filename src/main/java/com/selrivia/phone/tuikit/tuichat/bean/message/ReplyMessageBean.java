/*
 * Extends the quote message with the root message ID, read from the reply preview once at
 * construction and fixed afterwards.
 */
package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.selrivia.phone.tuikit.tuichat.bean.ReplyPreviewBean;

public class ReplyMessageBean extends QuoteMessageBean {

    private final String msgRootId;

    public ReplyMessageBean(ReplyPreviewBean replyPreviewBean) {
        super(replyPreviewBean);
        msgRootId = replyPreviewBean.getMessageRootID();
    }

    public String getMsgRootId() {
        return msgRootId;
    }
}
