/*
 * Lets the user pick contacts from a searchable list and keeps the picks in mMembers as
 * GroupMemberInfo entries. onCreateView seeds mMembers from the "Members" argument, and initView
 * links a ContactPresenter and the ContactListView, giving the list that same ArrayList. The
 * single-item and select-all callbacks add or remove members by account id. They then rewrite the
 * count on the cancel view's label and tell a hosting SelectSendUserActivity to refresh its own
 * count. Typing in the search box refilters the list, and the friend listener registered in
 * initView is removed in onDestroyView.
 */
package com.selrivia.coral.group;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selrivia.coral.R;
import com.selrivia.phone.tuikit.tuicontact.bean.ContactItemBean;
import com.selrivia.phone.tuikit.tuicontact.bean.GroupMemberInfo;
import com.selrivia.phone.tuikit.tuicontact.presenter.ContactPresenter;
import com.selrivia.phone.tuikit.tuicontact.ui.view.ContactListView;

import java.util.ArrayList;
import java.util.List;

public class UserSelectFragment extends Fragment {

    /**
     * Public, and passed by reference to the ContactListView through setPresenter, so the fragment
     * and the list work on one selection; onCreateView replaces it with the argument list.
     */
    public ArrayList<GroupMemberInfo> mMembers = new ArrayList<>();

    private EditText mEdtSearch;
    private TextView mCancleView;
    private ImageView mImgvDelete;//删除按钮
    private ContactListView mContactListView;

    private ContactPresenter presenter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_users, container, false);
        // An absent "Members" entry yields null, which the next line turns into an empty list so
        // the callbacks below can always add and clear.
        mMembers = (ArrayList<GroupMemberInfo>) this.getArguments().getSerializable("Members");
        if (mMembers == null) mMembers = new ArrayList<>();
        initView(rootView);
        return rootView;
    }

    public void initView(View view) {
        mEdtSearch = view.findViewById(R.id.edt_search);
        mCancleView = view.findViewById(R.id.cancel_button);
        mImgvDelete = view.findViewById(R.id.imgv_delete);

        mContactListView = view.findViewById(R.id.select_member_list);
        // The presenter registers its friend listener and the list receives both the presenter and
        // the current selection. The presenter gets the list back, and only after both links exist
        // does loadDataSource(1) start loading.
        presenter = new ContactPresenter();
        presenter.setFriendListListener();
        mContactListView.setPresenter(presenter, mMembers);
        presenter.setContactListView(mContactListView);
        mContactListView.loadDataSource(1);

        // Clicking this view asks the list to refresh all its data; the same view's text is also
        // used below as the selected-count label.
        mCancleView.setOnClickListener(v -> {
            mContactListView.onDataAllChanged();
        });

        // The bulk callback clears mMembers first, then rebuilds one entry per bean when
        // selecting. On deselect the list is already empty, so the removal loop finds nothing and
        // the count ends at 0. The label is rewritten on every iteration and ends at the final
        // size.
        mContactListView.setOnSelectAllChangedListener((beans, isSelect) -> {
            mMembers.clear();
            for (ContactItemBean bean : beans) {
                if (isSelect) {
                    GroupMemberInfo userInfo = new GroupMemberInfo();
                    userInfo.setAccount(bean.getId());
                    // Display name rule: remark "Ann" with nickname "annie" gives "Ann(annie)", a
                    // remark alone gives "Ann", and no remark falls back to the nickname, which
                    // may itself be empty.
                    if (!TextUtils.isEmpty(bean.getRemark())) {
                        if (TextUtils.isEmpty(bean.getNickName())) {
                            userInfo.setNickName(bean.getRemark());
                        } else {
                            userInfo.setNickName(bean.getRemark() + "(" + bean.getNickName() + ")");
                        }
                    } else {
                        userInfo.setNickName(bean.getNickName());
                    }
                    userInfo.setFriend();
                    mMembers.add(userInfo);
                    mCancleView.setText("全选(" + mMembers.size() +")");
                } else {
                    // Walks backwards so removing index i does not shift entries still to be
                    // checked; every entry with this account is removed, duplicates included.
                    for (int i = mMembers.size() - 1; i >= 0; i--) {
                        if (mMembers.get(i).getAccount().equals(bean.getId())) {
                            mMembers.remove(i);
                        }
                    }
                    mCancleView.setText("全选(" + mMembers.size() +")");
                }
            }
            // Only a SelectSendUserActivity host is told to refresh its count; any other host gets
            // no notice.
            if (getActivity() instanceof SelectSendUserActivity) {
                ((SelectSendUserActivity) getActivity()).setSelectCount();
            }
        });

        // The per-item callback uses the same naming rule as the bulk one. Selecting appends
        // without checking whether an entry for that account already exists.
        mContactListView.setOnSelectChangeListener((bean, isSelect) -> {
            if (isSelect) {
                GroupMemberInfo userInfo = new GroupMemberInfo();
                userInfo.setAccount(bean.getId());
                if (!TextUtils.isEmpty(bean.getRemark())) {
                    if (TextUtils.isEmpty(bean.getNickName())) {
                        userInfo.setNickName(bean.getRemark());
                    } else {
                        userInfo.setNickName(bean.getRemark() + "(" + bean.getNickName() + ")");
                    }
                } else {
                    userInfo.setNickName(bean.getNickName());
                }
                userInfo.setFriend();
                mMembers.add(userInfo);
                mCancleView.setText("全选(" + mMembers.size() +")");
            } else {
                for (int i = mMembers.size() - 1; i >= 0; i--) {
                    if (mMembers.get(i).getAccount().equals(bean.getId())) {
                        mMembers.remove(i);
                    }
                }
                mCancleView.setText("全选(" + mMembers.size() +")");
            }
            if (getActivity() instanceof SelectSendUserActivity) {
                ((SelectSendUserActivity) getActivity()).setSelectCount();
            }
        });

        mEdtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete icon shows whenever the box has any text, even only spaces. The
                // filter is trimmed, so whitespace-only input reloads the unfiltered list.
                if (s.length() == 0) {
                    mImgvDelete.setVisibility(View.GONE);
                } else {
                    mImgvDelete.setVisibility(View.VISIBLE);
                }
                initData(s.toString().trim());
            }
        });
        mImgvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged again, which hides the icon and reloads
                // the full list.
                mEdtSearch.setText("");
            }
        });
    }

    /**
     * 加载初始化数据
     */
    private void initData(String filter) {
        // A null or empty filter reloads the whole source, and any other value asks the list for a
        // filtered source.
        if (filter == null || TextUtils.isEmpty(filter)) {
            mContactListView.onDataSourceChanged();
            return;
        }
        mContactListView.onDataSourceChanged(filter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with setFriendListListener in initView so the presenter stops reporting into a
        // view that is gone.
        presenter.removeFriendListListener();
    }
}
