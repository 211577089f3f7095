package com.selrivia.coral.collect.bean;

import java.util.List;

/**
 * 聊天记录 (type 6): a title and one line per message.
 */
public class MultipleMessage extends BaseMessage {

    private String title;
    private List<String> list;

    public String getTitle() {
        return title;
    }

    public List<String> getList() {
        return list;
    }

    /** Whether the title or a line holds the key. */
    public boolean search(String key) {
        if (title != null && title.contains(key)) {
            return true;
        }
        for (String line : list) {
            if (line.contains(key)) {
                return true;
            }
        }
        return false;
    }
}
