package com.selrivia.phone.tuikit.tuichat.bean.message;

import com.selrivia.phone.tuikit.tuichat.bean.ReplyPreviewBean;

/**
 * A text that quotes an earlier message, shown with the preview of the quoted one.
 */
public class QuoteMessageBean extends TextMessageBean {
    private final ReplyPreviewBean replyPreviewBean;

    public QuoteMessageBean(ReplyPreviewBean replyPreviewBean) {
        this.replyPreviewBean = replyPreviewBean;
    }
}
