/*
 * Chooses which ContactProvider load fills the attached ContactListView and hands its rows to
 * onDataSourceChanged. On error it shows a toast with the code and description. loadDataSource
 * remembers the chosen type, so the friend-list listener reloads only while plain friends are
 * shown. setContactListView must come before any load returns, and setNowTagName before a tag load
 * (types 6 and 7).
 */
package com.selrivia.phone.tuikit.tuicontact.presenter;

import com.selrivia.phone.tuicore.component.interfaces.IUIKitCallback;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.selrivia.phone.tuikit.tuicontact.bean.ContactItemBean;
import com.selrivia.phone.tuikit.tuicontact.model.ContactProvider;
import com.selrivia.phone.tuikit.tuicontact.ui.view.ContactListView;
import com.tencent.imsdk.v2.V2TIMFriendInfo;
import com.tencent.imsdk.v2.V2TIMFriendshipListener;
import com.tencent.imsdk.v2.V2TIMManager;

import java.util.List;

/**
 * Loads the contact list view's rows: 1 the friends, 3 the joined groups, 6 the friends in the tag set by
 * setNowTagName, 7 the friends not in it.
 */
public class ContactPresenter {
    public static final int TYPE_FRIENDS = 1;
    public static final int TYPE_GROUPS = 3;
    public static final int TYPE_TAG_FRIENDS = 6;
    public static final int TYPE_NOT_TAG_FRIENDS = 7;

    private final ContactProvider provider = new ContactProvider();
    private ContactListView contactListView;
    private int dataSourceType;
    private String nowTagName;
    /**
     * Kept so removeFriendListListener unregisters the same object that setFriendListListener
     * added.
     */
    private V2TIMFriendshipListener friendListListener;

    public void setContactListView(ContactListView contactListView) {
        this.contactListView = contactListView;
    }

    public void setNowTagName(String nowTagName) {
        this.nowTagName = nowTagName;
    }

    /** Loads the friends again when the friend list changes while they are shown, until removeFriendListListener. */
    public void setFriendListListener() {
        friendListListener = new V2TIMFriendshipListener() {
            @Override
            public void onFriendListAdded(List<V2TIMFriendInfo> users) {
                reloadFriends();
            }

            @Override
            public void onFriendListDeleted(List<String> userList) {
                reloadFriends();
            }
        };
        V2TIMManager.getFriendshipManager().addFriendListener(friendListListener);
    }

    public void removeFriendListListener() {
        V2TIMManager.getFriendshipManager().removeFriendListener(friendListListener);
    }

    private void reloadFriends() {
        // Friend changes are ignored while groups or tag rows are shown; only type 1 reloads.
        if (dataSourceType == TYPE_FRIENDS) loadDataSource(TYPE_FRIENDS);
    }

    public void loadDataSource(int dataSourceType) {
        // Stored before the async load starts, so a friend-list change arriving meanwhile already
        // sees the new type.
        this.dataSourceType = dataSourceType;
        IUIKitCallback<List<ContactItemBean>> callback = new IUIKitCallback<List<ContactItemBean>>() {
            @Override
            public void onSuccess(List<ContactItemBean> data) {
                contactListView.onDataSourceChanged(data);
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                ToastUtil.toastShortMessage("loadDataSource Error code = " + errCode + ", desc = " + errMsg);
            }
        };
        // Groups for 3, the tag filter for 6 and 7 (6 keeps members, 7 the rest), and the plain
        // friend list for 1 or any other number, such as 0.
        if (dataSourceType == TYPE_GROUPS) provider.loadGroupListData(callback);
        else if (dataSourceType == TYPE_TAG_FRIENDS || dataSourceType == TYPE_NOT_TAG_FRIENDS) {
            provider.loadTagFriendData(nowTagName, dataSourceType == TYPE_TAG_FRIENDS, callback);
        }
        else provider.loadFriendListData(callback);
    }
}
