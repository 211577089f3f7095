/*
 * Holds a favourited message's text, which the details screen shows with its emoji.
 */
package com.selrivia.coral.collect.bean;

/**
 * 文本 (type 1)
 */
public class TextMessage extends BaseMessage {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
