/*
 * Receives a single ContactItemBean each time the profile's data source changes.
 */
package com.selrivia.phone.tuikit.tuicontact.ui.interfaces;

import com.selrivia.phone.tuikit.tuicontact.bean.ContactItemBean;

public interface IFriendProfileLayout {
    void onDataSourceChanged(ContactItemBean result);
}
