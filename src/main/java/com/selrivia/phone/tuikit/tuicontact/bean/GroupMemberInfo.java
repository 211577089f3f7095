package com.selrivia.phone.tuikit.tuicontact.bean;

import java.io.Serializable;

/**
 * A recipient picked for a send: a friend, a group or a tag (whose account lists its friends' ids, comma-separated),
 * with the name shown for it.
 */
public class GroupMemberInfo implements Serializable {
    private String account;
    private String nickName;
    private boolean friend;
    private boolean group;
    private boolean tags;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend() {
        friend = true;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup() {
        group = true;
    }

    public boolean isTags() {
        return tags;
    }

    public void setTags() {
        tags = true;
    }
}
