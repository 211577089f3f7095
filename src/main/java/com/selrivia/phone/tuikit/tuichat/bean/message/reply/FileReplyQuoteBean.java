package com.selrivia.phone.tuikit.tuichat.bean.message.reply;

/**
 * The quote of a file message.
 */
public class FileReplyQuoteBean extends TUIReplyQuoteBean {
}
