/*
 * Receives the friend application list in one call whenever the data changes.
 */
package com.selrivia.phone.tuikit.tuicontact.ui.interfaces;

import com.selrivia.phone.tuikit.tuicontact.bean.FriendApplicationBean;

import java.util.List;

public interface INewFriendActivity {
    void onDataSourceChanged(List<FriendApplicationBean> result);
}
