/*
 * Reads and edits the account's contacts through the IM SDK's friendship and group managers,
 * turning each async SDK result into the tuikit beans and handing it to an IUIKitCallback. Every
 * SDK error is passed on with the module name "TUIContact", the SDK's code and its description.
 * The tag edit methods share done(), which maps a plain SDK callback to a Void callback.
 * loadTagFriendData runs two SDK calls one after the other: it looks the tag up, then loads the
 * whole friend list and filters it by the tag's ids.
 */
package com.selrivia.phone.tuikit.tuicontact.model;

import com.selrivia.phone.tuicore.component.interfaces.IUIKitCallback;
import com.selrivia.phone.tuikit.tuicontact.bean.ContactItemBean;
import com.selrivia.phone.tuikit.tuicontact.bean.FriendGroupBean;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMFriendGroup;
import com.tencent.imsdk.v2.V2TIMFriendInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The contacts of the IM account: friends, joined groups and friend groups (tags).
 */
public class ContactProvider {
    private static final String MODULE = "TUIContact";

    public void loadFriendListData(IUIKitCallback<List<ContactItemBean>> callback) {
        V2TIMManager.getFriendshipManager().getFriendList(new V2TIMValueCallback<List<V2TIMFriendInfo>>() {
            @Override
            public void onSuccess(List<V2TIMFriendInfo> friends) {
                List<ContactItemBean> list = new ArrayList<>();
                for (V2TIMFriendInfo friend : friends) {
                    // Each row takes the friend's user id, the nickname from the user profile and
                    // the remark the account gave the friend, in the order the SDK lists them.
                    list.add(new ContactItemBean(friend.getUserID(), friend.getUserProfile().getNickName(), friend.getFriendRemark()));
                }
                callback.onSuccess(list);
            }

            @Override
            public void onError(int code, String desc) {
                callback.onError(MODULE, code, desc);
            }
        });
    }

    /** A group's name is its row's remark. */
    public void loadGroupListData(IUIKitCallback<List<ContactItemBean>> callback) {
        V2TIMManager.getGroupManager().getJoinedGroupList(new V2TIMValueCallback<List<V2TIMGroupInfo>>() {
            @Override
            public void onSuccess(List<V2TIMGroupInfo> groups) {
                List<ContactItemBean> list = new ArrayList<>();
                for (V2TIMGroupInfo group : groups) {
                    // The group name fills both nickname and remark, so the contact list shows it
                    // whichever field it reads.
                    list.add(new ContactItemBean(group.getGroupID(), group.getGroupName(), group.getGroupName()));
                }
                callback.onSuccess(list);
            }

            @Override
            public void onError(int code, String desc) {
                callback.onError(MODULE, code, desc);
            }
        });
    }

    public void loadTagsListData(IUIKitCallback<List<FriendGroupBean>> callback) {
        // Unlike loadTagFriendData, no name list is passed here; each returned group becomes a tag
        // with its name and friend ids.
        V2TIMManager.getFriendshipManager().getFriendGroups(null, new V2TIMValueCallback<List<V2TIMFriendGroup>>() {
            @Override
            public void onSuccess(List<V2TIMFriendGroup> groups) {
                List<FriendGroupBean> list = new ArrayList<>();
                for (V2TIMFriendGroup group : groups) {
                    list.add(new FriendGroupBean(group.getName(), group.getFriendIDList()));
                }
                callback.onSuccess(list);
            }

            @Override
            public void onError(int code, String desc) {
                callback.onError(MODULE, code, desc);
            }
        });
    }

    /** The friends in the tag (in true) or those not in it (in false); a tag that is gone has none. */
    public void loadTagFriendData(String tag, boolean in, IUIKitCallback<List<ContactItemBean>> callback) {
        V2TIMManager.getFriendshipManager().getFriendGroups(Collections.singletonList(tag), new V2TIMValueCallback<List<V2TIMFriendGroup>>() {
            @Override
            public void onSuccess(List<V2TIMFriendGroup> groups) {
                // No group back means the tag is gone and holds no ids; otherwise only the first
                // returned group's ids count.
                List<String> ids = groups.isEmpty() ? Collections.emptyList() : groups.get(0).getFriendIDList();
                loadFriendListData(new IUIKitCallback<List<ContactItemBean>>() {
                    @Override
                    public void onSuccess(List<ContactItemBean> friends) {
                        // A friend stays when its membership equals in. Example: tag ids [a, b],
                        // friends a, b, c: in true keeps a and b, in false keeps only c.
                        friends.removeIf(friend -> ids.contains(friend.getId()) != in);
                        callback.onSuccess(friends);
                    }

                    @Override
                    public void onError(String module, int code, String desc) {
                        // Errors of the second step already carry the module name set by
                        // loadFriendListData.
                        callback.onError(module, code, desc);
                    }
                });
            }

            @Override
            public void onError(int code, String desc) {
                callback.onError(MODULE, code, desc);
            }
        });
    }

    public void addFriendGroup(String name, List<String> userIDs, IUIKitCallback<Void> callback) {
        V2TIMManager.getFriendshipManager().createFriendGroup(name, userIDs, done(callback));
    }

    public void deleteFriendGroup(List<String> names, IUIKitCallback<Void> callback) {
        // All the named tags go in one SDK call.
        V2TIMManager.getFriendshipManager().deleteFriendGroup(names, done(callback));
    }

    public void renameFriendGroup(String oldName, String newName, IUIKitCallback<Void> callback) {
        V2TIMManager.getFriendshipManager().renameFriendGroup(oldName, newName, done(callback));
    }

    public void addFriendsToFriendGroup(String name, List<String> userIDs, IUIKitCallback<Void> callback) {
        V2TIMManager.getFriendshipManager().addFriendsToFriendGroup(name, userIDs, done(callback));
    }

    public void deleteFriendsFromFriendGroup(String name, List<String> userIDs, IUIKitCallback<Void> callback) {
        V2TIMManager.getFriendshipManager().deleteFriendsFromFriendGroup(name, userIDs, done(callback));
    }

    /**
     * Success carries null, since these edits return no value.
     */
    private static V2TIMCallback done(IUIKitCallback<Void> callback) {
        return new V2TIMCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess(null);
            }

            @Override
            public void onError(int code, String desc) {
                callback.onError(MODULE, code, desc);
            }
        };
    }
}
