package com.selrivia.phone.tuikit.tuichat.bean.message.reply;

/**
 * The quote of a text message.
 */
public class TextReplyQuoteBean extends TUIReplyQuoteBean {
}
