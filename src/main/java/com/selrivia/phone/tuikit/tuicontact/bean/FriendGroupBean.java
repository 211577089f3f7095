package com.selrivia.phone.tuikit.tuicontact.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A tag: a named friend group and its friends' ids.
 */
public class FriendGroupBean implements Serializable {
    private final String groupName;
    private final List<String> userIDList;

    public FriendGroupBean(String groupName, List<String> userIDList) {
        this.groupName = groupName;
        this.userIDList = userIDList;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getUserCount() {
        return userIDList.size();
    }

    /** The ids joined with commas, e.g. "a,b". */
    public String getUserIDStr() {
        return String.join(",", userIDList);
    }
}
