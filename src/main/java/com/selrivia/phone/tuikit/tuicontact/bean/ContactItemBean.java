package com.selrivia.phone.tuikit.tuicontact.bean;

/**
 * A row of the contact list: a friend (id, nickname, remark) or a group (id, and its name as the remark), and whether
 * it is picked.
 */
public class ContactItemBean {
    private final String id;
    private final String nickName;
    private final String remark;
    private boolean selected;

    public ContactItemBean(String id, String nickName, String remark) {
        this.id = id;
        this.nickName = nickName;
        this.remark = remark;
    }

    public String getId() {
        return id;
    }

    public String getNickName() {
        return nickName;
    }

    public String getRemark() {
        return remark;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
