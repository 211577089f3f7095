package com.selrivia.phone.tuikit.tuiconversation.bean;

import java.io.Serializable;

/**
 * A conversation as the lists show it: the user's or group's id, its title and icon.
 */
public class ConversationInfo implements Serializable {

    private String id;
    private boolean group;
    private String title;
    private String iconUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
