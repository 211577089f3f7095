package com.selrivia.phone.tuikit.tuichat.bean.message;

/**
 * 文本消息，被@的消息
 */
public class TextAtMessageBean extends TextMessageBean {
}
