package com.selrivia.phone.tuikit.tuicontact.bean;

import java.io.Serializable;

/**
 * A member a group message was sent to, as the group-send history keeps it.
 */
public class GroupMemberInfo implements Serializable {
}
