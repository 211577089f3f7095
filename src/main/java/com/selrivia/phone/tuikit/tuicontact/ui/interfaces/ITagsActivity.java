/*
 * Two callbacks that each receive a list of FriendGroupBean; the second also takes a boolean flag.
 */
package com.selrivia.phone.tuikit.tuicontact.ui.interfaces;

import com.selrivia.phone.tuikit.tuicontact.bean.FriendGroupBean;

import java.util.List;

public interface ITagsActivity {
    void onDataSourceChanged(List<FriendGroupBean> result);

    void changeManager(boolean isCreate, List<FriendGroupBean> datas);
}
