package com.galdalor.common;

/**
 * EventBus message: code "1" refreshes the quick replies, "4" carries the update download progress in value.
 */
public class MessageEvent {

    public String code;
    public String value;

    public MessageEvent(String code) {
        this.code = code;
    }
}
