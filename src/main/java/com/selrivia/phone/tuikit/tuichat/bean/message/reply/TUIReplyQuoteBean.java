package com.selrivia.phone.tuikit.tuichat.bean.message.reply;

import java.io.Serializable;

/**
 * The quote a reply shows of the message it answers; each message kind names its own.
 */
public class TUIReplyQuoteBean implements Serializable {
}
