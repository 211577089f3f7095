/*
 * Pairs a string id with a string weight, both set at construction.
 */
package com.selrivia.phone.tuikit.tuichat.bean.message;

public class ReplyUpdateBean {
    public String id;
    public String weight;

    public ReplyUpdateBean(String id, String weight) {
        this.id = id;
        this.weight = weight;
    }
}
