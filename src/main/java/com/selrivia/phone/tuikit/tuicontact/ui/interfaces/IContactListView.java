/*
 * Callback contract for changes to contact list data.
 */
package com.selrivia.phone.tuikit.tuicontact.ui.interfaces;

import com.selrivia.phone.tuikit.tuicontact.bean.ContactItemBean;

import java.util.List;

public interface IContactListView {
    void onDataSourceChanged(List<ContactItemBean> dataSource);
    /**
     * Signals a change without passing any data.
     */
    void onFriendApplicationChanged();
}
