package com.selrivia.phone.tuikit.tuicontact.bean;

/**
 * A friend application shown on the new-friend screen.
 */
public class FriendApplicationBean {
}
