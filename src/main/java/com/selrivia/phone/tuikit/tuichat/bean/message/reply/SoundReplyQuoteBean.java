package com.selrivia.phone.tuikit.tuichat.bean.message.reply;

/**
 * The quote of a voice message.
 */
public class SoundReplyQuoteBean extends TUIReplyQuoteBean {
}
