package com.selrivia.phone.tuikit.tuichat.bean.message.reply;

/**
 * The quote of a card or link message.
 */
public class CustomLinkReplyQuoteBean extends TUIReplyQuoteBean {
}
