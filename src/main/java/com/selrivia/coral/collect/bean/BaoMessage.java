package com.selrivia.coral.collect.bean;

/**
 * A favourite as the server lists it: its id and the favourited message as JSON text.
 */
public class BaoMessage {

    private String id;
    private String content;

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
