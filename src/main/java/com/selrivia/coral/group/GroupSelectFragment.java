/*
 * Shows a searchable contact list and keeps the public mMembers list in step with what the user
 * picks. onCreateView seeds mMembers from the "Members" argument. initView then links a new
 * ContactPresenter with the ContactListView and hands the view that same list object. The list
 * view's single-item and select-all callbacks add or remove GroupMemberInfo entries and write the
 * new count into the cancel view's label; when the host is SelectSendUserActivity, they also ask
 * it to refresh its count. Search text filters the list through initData, and onDestroyView
 * removes the friend-list listener that initView registered.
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

import androidx.fragment.app.Fragment;

import com.selrivia.coral.R;
import com.selrivia.phone.tuikit.tuicontact.bean.ContactItemBean;
import com.selrivia.phone.tuikit.tuicontact.bean.GroupMemberInfo;
import com.selrivia.phone.tuikit.tuicontact.presenter.ContactPresenter;
import com.selrivia.phone.tuikit.tuicontact.ui.view.ContactListView;

import java.util.ArrayList;
import java.util.List;

public class GroupSelectFragment extends Fragment {
    private EditText mEdtSearch;
    private ImageView mImgvDelete;
    private ContactListView mContactListView;
    private ContactPresenter presenter;
    private TextView mCancleView;
    /*选中成员*/
    public ArrayList<GroupMemberInfo> mMembers = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_users, container, false);
        // Requires an arguments bundle; a missing "Members" entry gives null, which the check
        // below turns into an empty list so the callbacks can add to it.
        this.mMembers = (ArrayList<GroupMemberInfo>) getArguments().getSerializable("Members");
        if (this.mMembers == null){
            this.mMembers = new ArrayList<>();
        }
        initView(rootView);
        return rootView;
    }

    public void initView(View rootView) {
        mEdtSearch = (EditText) rootView.findViewById(R.id.edt_search);
        mCancleView = (TextView) rootView.findViewById(R.id.cancel_button);
        mImgvDelete = (ImageView) rootView.findViewById(R.id.imgv_delete);
        mContactListView = rootView.findViewById(R.id.select_member_list);
        // Each view creation makes a new presenter; its friend-list listener is registered here
        // and removed in onDestroyView, so the two calls must stay paired.
        presenter = new ContactPresenter();
        presenter.setFriendListListener();
        mContactListView.setIsGroupList(true);
        mContactListView.setPresenter(presenter, mMembers);
        presenter.setContactListView(mContactListView);
        mContactListView.loadDataSource(3);
        // Tapping the cancel view only tells the list view that all data changed; the selection
        // itself changes through the callbacks below.
        mCancleView.setOnClickListener(v -> mContactListView.onDataAllChanged());
        mContactListView.setOnSelectAllChangedListener(new ContactListView.OnSelectAllChangedListener() {
            @Override
            public void onSelectAllChanged(List<ContactItemBean> beans,boolean isSelectAll) {

                // Clearing first means select-all leaves exactly one entry per bean and
                // deselect-all leaves the list empty; selecting all of 3 contacts gives 3 entries
                // and a label count of 3.
                mMembers.clear();
                for (ContactItemBean bean : beans){
                    if(isSelectAll){
                        GroupMemberInfo member = new GroupMemberInfo();
                        member.setAccount(bean.getId());
                        member.setNickName(bean.getRemark());
                        member.setGroup();
                        mMembers.add(member);
                        mCancleView.setText("全选("+mMembers.size()+")");
                    }else{
                        for (int i = mMembers.size() - 1; i >= 0; i--) {
                            if (mMembers.get(i).getAccount().equals(bean.getId())) {
                                mMembers.remove(i);
                            }
                        }
                        mCancleView.setText("全选("+mMembers.size()+")");

                    }
                }
                // Only a SelectSendUserActivity host is told to refresh its count.
                if (getActivity() instanceof SelectSendUserActivity){
                    ((SelectSendUserActivity) getActivity()).setSelectCount();
                }
            }
        });

        mContactListView.setOnSelectChangeListener(new ContactListView.OnSelectChangedListener() {
            @Override
            public void onSelectChanged(ContactItemBean bean, boolean isselect) {
                // Selecting appends a new entry as is; deselecting removes every entry whose
                // account equals the contact id.
                if(isselect){
                    GroupMemberInfo member = new GroupMemberInfo();
                    member.setAccount(bean.getId());
                    member.setNickName(bean.getRemark());
                    member.setGroup();
                    mMembers.add(member);
                    mCancleView.setText("全选("+mMembers.size()+")");
                }else {
                    // Walks from the end so removing index i does not shift the indexes still to
                    // visit.
                    for (int i = mMembers.size() - 1; i >= 0; i--) {
                        if (mMembers.get(i).getAccount().equals(bean.getId())) {
                            mMembers.remove(i);
                        }
                    }
                    mCancleView.setText("全选("+mMembers.size()+")");
                }
                if (getActivity() instanceof SelectSendUserActivity){
                    ((SelectSendUserActivity) getActivity()).setSelectCount();
                }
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
                // The icon shows for any character, even spaces, while the filter uses trimmed
                // text, so "  " shows the icon yet reloads the unfiltered list.
                if (s.length() == 0) {
                    mImgvDelete.setVisibility(View.GONE);
                } else {
                    mImgvDelete.setVisibility(View.VISIBLE);
                }
                String filterText = s.toString().trim();
                initData(filterText);
            }
        });
        mImgvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which hides the icon and reloads the
                // full list.
                mEdtSearch.setText("");
            }
        });
    }

    /**
     * A non-empty filter asks the list view for matching contacts; null or empty text falls back
     * to the unfiltered source.
     */
    private void initData(String filter) {
        if(filter != null && !TextUtils.isEmpty(filter)) {
            mContactListView.onDataSourceChanged(filter);
        }else{
            mContactListView.onDataSourceChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.removeFriendListListener();
    }
}
