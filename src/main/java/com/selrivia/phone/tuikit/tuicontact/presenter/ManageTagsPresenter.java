/*
 * Presenter that links a tag list screen and a tag member screen to a ContactProvider, which does
 * the actual tag work asynchronously through callbacks. After a tag is added, renamed or deleted,
 * it reloads the whole tag list and passes it to tagsActivity. Edit mode is held in isEdit and
 * selectBean, and every change is pushed to the view through changeManager. setTagsActivity must
 * be called before any loading or selection method, and setTagContactActivity before the friend
 * add or remove calls.
 */
package com.selrivia.phone.tuikit.tuicontact.presenter;

import com.selrivia.phone.tuicore.component.interfaces.IUIKitCallback;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.selrivia.phone.tuikit.tuicontact.bean.FriendGroupBean;
import com.selrivia.phone.tuikit.tuicontact.model.ContactProvider;
import com.selrivia.phone.tuikit.tuicontact.ui.interfaces.ITagContactActivity;
import com.selrivia.phone.tuikit.tuicontact.ui.interfaces.ITagsActivity;
import com.selrivia.phone.tuikit.tuicontact.util.TUIContactLog;

import java.util.ArrayList;
import java.util.List;

public class ManageTagsPresenter {
    private static final String TAG = "ManageTagsPresenter";

    private ITagsActivity tagsActivity;
    private ITagContactActivity tagContactActivity;
    private ContactProvider provider;

    //是否是选择状态删除标签
    public boolean isEdit = false;
    /**
     * Selected tags in manage mode; this same list object is handed to the view. It is created by
     * the constructor and by manageTags and set to null by cancelManage, so the select, remove and
     * delete methods need manageTags to have run since the last cancelManage.
     */
    private List<FriendGroupBean> selectBean;

    public ManageTagsPresenter() {
        selectBean = new ArrayList<>();
        provider = new ContactProvider();
    }

    public void setTagsActivity(ITagsActivity tagsActivity) {
        this.tagsActivity = tagsActivity;
    }

    /**
     * 添加好友标签
     */
    public void addFriendGroup(String groupName) {
        // On success the full tag list is reloaded rather than appending locally, so the view
        // shows the provider's ordering.
        provider.addFriendGroup(groupName, null, new IUIKitCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                ToastUtil.toastShortMessage("创建成功");
                loadDataSource();
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                // Error code 30001 gets its own duplicate-name toast; every other code shows the
                // raw code and message.
                if (errCode == 30001) {
                    ToastUtil.toastShortMessage("标签名称已存在");
                } else {
                    ToastUtil.toastShortMessage("addFriendGroup Error code = " + errCode + ", desc = " + errMsg);
                }
            }
        });
    }

    /**
     * 删除好友标签
     */
    public void deleteFriendGroup() {
        // Tags are deleted by name, collected from the current selection; an empty selection sends
        // an empty list.
        final List<String> list = new ArrayList<>();
        for (FriendGroupBean bean : selectBean) {
            list.add(bean.getGroupName());
        }
        provider.deleteFriendGroup(list, new IUIKitCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                // Manage mode is left before the reload, on both success and error, so the view
                // drops its selection UI either way.
                cancelManage();
                loadDataSource();
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                ToastUtil.toastShortMessage("deleteFriendGroup Error code = " + errCode + ", desc = " + errMsg);
                cancelManage();
            }
        });
    }

    /**
     * 重命名好友标签
     */
    public void renameFriendGroup(String name, String newName) {
        provider.renameFriendGroup(name, newName, new IUIKitCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                loadDataSource();
                // selectBean may already be null here if cancelManage ran, so the loop is skipped.
                if (selectBean == null) {
                    return;
                }
                for (FriendGroupBean bean : selectBean) {
                    if (bean.getGroupName().equals(name)) {
                        // The break is needed because continuing a for-each after removing from an
                        // ArrayList would throw ConcurrentModificationException.
                        selectBean.remove(bean);
                        break;
                    }
                }
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                ToastUtil.toastShortMessage("deleteFriendGroup Error code = " + errCode + ", desc = " + errMsg);
            }
        });
    }

    /**
     * 添加好友到标签
     */
    public void addFriendToFriendGroup(String label, List<String> friends) {
        provider.addFriendsToFriendGroup(label, friends,new IUIKitCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                ToastUtil.toastShortMessage("添加成功");
                // Only the member screen is refreshed; the tag list is not reloaded here.
                tagContactActivity.onDataSourceChanged();
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                ToastUtil.toastShortMessage("deleteFriendGroup Error code = " + errCode + ", desc = " + errMsg);
            }
        });
    }

    /**
     * 从标签删除好友
     */
    public void deleteFriendToFriendGroup(String label, List<String> friends) {
        provider.deleteFriendsFromFriendGroup(label, friends, new IUIKitCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                ToastUtil.toastShortMessage("删除成功");
                tagContactActivity.onDataSourceChanged();
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                ToastUtil.toastShortMessage("deleteFriendGroup Error code = " + errCode + ", desc = " + errMsg);
            }
        });
    }


    /**
     * 加载数据源
     */
    public void loadDataSource() {
        provider.loadTagsListData(new IUIKitCallback<List<FriendGroupBean>>() {
            @Override
            public void onSuccess(List<FriendGroupBean> data) {
                TUIContactLog.i(TAG, "load data source success , loadType = Tags List");
                tagsActivity.onDataSourceChanged(data);
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                TUIContactLog.e(TAG, "load data source error , loadType = Tags List  errCode = " + errCode + "  errMsg = " + errMsg);
                // On failure an empty list is pushed, so the view clears instead of keeping stale
                // tags.
                tagsActivity.onDataSourceChanged(new ArrayList<>());
            }
        });
    }

    /**
     * 搜索
     */
    public void loadDataSource(String keywords) {
        provider.loadTagsListData(new IUIKitCallback<List<FriendGroupBean>>() {
            @Override
            public void onSuccess(List<FriendGroupBean> data) {
                TUIContactLog.i(TAG, "load data source success , loadType = Tags List");
                // Filtering is a case-sensitive substring match done locally after a full load:
                // keywords "wo" keeps "work" but not "Work", and empty keywords keep every tag.
                List<FriendGroupBean> groupBeans = new ArrayList<>();
                for (FriendGroupBean bean : data) {
                    if (bean.getGroupName().contains(keywords)) {
                        groupBeans.add(bean);
                    }
                }
                tagsActivity.onDataSourceChanged(groupBeans);
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                TUIContactLog.e(TAG, "load data source error , loadType = Tags List  errCode = " + errCode + "  errMsg = " + errMsg);
                tagsActivity.onDataSourceChanged(new ArrayList<>());
            }
        });
    }

    public boolean isEmpty() {
        return selectBean.isEmpty();
    }

    /**
     * manage
     */
    public void manageTags() {
        isEdit = true;
        // A fresh list replaces any earlier selection, and the view receives this new instance.
        selectBean = new ArrayList<>();
        tagsActivity.changeManager(isEdit, selectBean);
    }

    /**
     * 选择标签
     */
    public void selectTag(FriendGroupBean bean) {
        // No duplicate check is made here, while isTagSelect and removeTag match by group name.
        selectBean.add(bean);
        tagsActivity.changeManager(isEdit, selectBean);
    }

    /**
     * 全选
     */
    public void selectAllTag(List<FriendGroupBean> beans) {
        // This toggles select-all. With beans [A, B] and only A selected, the selection becomes
        // [A, B]; calling again clears it. An empty beans list counts as all selected, so the
        // selection is cleared.
        if (isSelectAllTag(beans)) {
            selectBean.clear();
        } else {
            selectBean.clear();
            selectBean.addAll(beans);
        }
        tagsActivity.changeManager(isEdit, selectBean);
    }

    /**
     * Returns false at the first bean whose name is not in the selection, so the cost is roughly
     * beans times selection size.
     */
    public boolean isSelectAllTag(List<FriendGroupBean> beans) {
        for (FriendGroupBean bean : beans) {
            if (!isTagSelect(bean)) {
                return false;
            }
        }
        return true;
    }

    public boolean isTagSelect(FriendGroupBean bean) {
        for (FriendGroupBean bean1 : selectBean) {
            if (bean.getGroupName().equals(bean1.getGroupName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first entry with the same group name is removed; the break again avoids modifying
     * the list mid-iteration.
     */
    public void removeTag(FriendGroupBean bean) {
        for (FriendGroupBean bean1 : selectBean) {
            if (bean.getGroupName().equals(bean1.getGroupName())) {
                selectBean.remove(bean1);
                break;
            }
        }
        tagsActivity.changeManager(isEdit, selectBean);
    }

    /**
     * cancel
     */
    public void cancelManage() {
        // The view receives false and null rather than an empty list, which signals that manage
        // mode has ended.
        isEdit = false;
        selectBean = null;
        tagsActivity.changeManager(false, null);
    }

    public void setTagContactActivity(ITagContactActivity tagContactActivity) {
        this.tagContactActivity = tagContactActivity;
    }
}
