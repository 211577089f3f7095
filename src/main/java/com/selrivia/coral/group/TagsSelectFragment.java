/*
 * Lists the user's friend tags with search and multi-selection, and rebuilds the public mMembers
 * list from the current selection each time it changes. Setup runs in order: the "Members"
 * argument is read, the views are built, then a ManageTagsPresenter loads the tags. The presenter
 * calls back through onDataSourceChanged with tag lists and through changeManager with the
 * selection. On the first data load, tags whose name equals the nickname of a passed-in member are
 * preselected.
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrivia.coral.R;
import com.selrivia.phone.tuikit.tuicontact.bean.FriendGroupBean;
import com.selrivia.phone.tuikit.tuicontact.bean.GroupMemberInfo;
import com.selrivia.phone.tuikit.tuicontact.presenter.ManageTagsPresenter;
import com.selrivia.phone.tuikit.tuicontact.ui.interfaces.ITagsActivity;
import com.selrivia.phone.tuikit.tuicontact.ui.view.TagsAdapter;

import java.util.ArrayList;
import java.util.List;

public class TagsSelectFragment extends Fragment implements ITagsActivity {
    /**
     * The selection as members, rewritten in changeManager; the host activity reads it.
     */
    public ArrayList<GroupMemberInfo> mMembers = new ArrayList<>();
    /**
     * Copy of the passed-in members used only for the first preselection, then set to null.
     */
    public ArrayList<GroupMemberInfo> mCopyMembers = new ArrayList<>();
    private RecyclerView rcyTags;
    private TagsAdapter adapter;
    private ManageTagsPresenter presenter;
    private TextView mCancleView;
    private EditText mEdtSearch;
    private ImageView mImgvDelete;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_tags, container, false);
        // A missing argument gives an empty list and leaves the copy empty, so nothing is
        // preselected.
        mMembers = (ArrayList<GroupMemberInfo>) getArguments().getSerializable("Members");
        if (mMembers == null){
            mMembers = new ArrayList<>();
        }else{
            mCopyMembers = new ArrayList<>(mMembers);
        }
        initView(view);
        loadDataSource();
        return view;
    }

    /**
     * This replaces the presenter made in initView; the item click listener reads the field when
     * tapped, so it uses this one.
     */
    private void loadDataSource() {
        presenter = new ManageTagsPresenter();
        presenter.setTagsActivity(this);
        adapter.setPresenter(presenter);
        // Manage mode is entered before loading so selection callbacks arrive through
        // changeManager.
        presenter.manageTags();
        adapter.setSelect(true);
        presenter.loadDataSource();
    }

    public void initView(View view) {
        mEdtSearch = view.findViewById(R.id.edt_search);
        mCancleView = view.findViewById(R.id.cancel_button);
        mImgvDelete = view.findViewById(R.id.imgv_delete);
        rcyTags = view.findViewById(R.id.rcy_tags);
        presenter = new ManageTagsPresenter();
        adapter = new TagsAdapter(new ArrayList<>());
        rcyTags.setAdapter(adapter);
        rcyTags.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.core_list_divider));
        rcyTags.addItemDecoration(itemDecoration);
        // Tapping a tag toggles its selection through the presenter, which reports the new
        // selection to changeManager.
        adapter.setOnItemClickListener((QuickAdapter, view1, position) -> {
            FriendGroupBean friendGroupBean = (FriendGroupBean) QuickAdapter.getItem(position);
            if (presenter.isTagSelect(friendGroupBean)) {
                presenter.removeTag(friendGroupBean);
            } else {
                presenter.selectTag(friendGroupBean);
            }
        });
        // Despite the view's name, tapping it passes every listed tag to selectAllTag; its label
        // shows the select-all text with the count.
        mCancleView.setOnClickListener(v->{
            presenter.selectAllTag(adapter.getData());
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
                // The clear icon is shown only while there is text; tapping it empties the field,
                // which runs this watcher again with an empty key.
                if (s.length() == 0) {
                    mImgvDelete.setVisibility(View.GONE);
                } else {
                    mImgvDelete.setVisibility(View.VISIBLE);
                }
                // The query is trimmed, so input of only spaces reloads the full list.
                initData(s.toString().trim());
            }
        });
        mImgvDelete.setOnClickListener(v -> {
            mEdtSearch.setText("");
        });
    }

    private void initData(String key) {
        // Manage mode is entered again before each reload, then either the full list or the list
        // filtered by the key is loaded.
        presenter.manageTags();
        if (key == null || TextUtils.isEmpty(key)) {
            presenter.loadDataSource();
        } else {
            presenter.loadDataSource(key);
        }
    }

    @Override
    public void onDataSourceChanged(@NonNull List<FriendGroupBean> dataSource) {
        // An empty result leaves the adapter's current list in place.
        if (!dataSource.isEmpty()) {
            adapter.setList(dataSource);
        }
        // Preselection runs once: matching is by tag name against member nickname, and the copy is
        // then nulled so later searches do not select again.
        if (mCopyMembers != null){
            for (FriendGroupBean beans: dataSource){
                for (GroupMemberInfo info: mCopyMembers){
                    if (beans.getGroupName().equals(info.getNickName())){
                        presenter.selectTag(beans);
                    }
                }
            }
            mCopyMembers = null;
        }
    }

    @Override
    public void changeManager(boolean isManager, List<FriendGroupBean> selectList) {
        // In manage mode the selection is written back into mMembers: each tag becomes a member
        // whose account is the tag's user ID string and whose nickname is the tag's name.
        if (isManager) {
            mCancleView.setText("全选(" + selectList.size() + ")");
            adapter.setSelectBean(selectList);
            mMembers.clear();
            for (FriendGroupBean bean: selectList)
            {
                GroupMemberInfo groupMemberInfo = new GroupMemberInfo();
                groupMemberInfo.setAccount(bean.getUserIDStr());
                groupMemberInfo.setNickName(bean.getGroupName());
                groupMemberInfo.setTags();
                mMembers.add(groupMemberInfo);
            }
            // The host activity is told to refresh its count only when it is a
            // SelectSendUserActivity.
            if (getActivity() instanceof SelectSendUserActivity){
                ((SelectSendUserActivity) getActivity()).setSelectCount();
            }
        } else {
            // Outside manage mode the adapter's selection marks are cleared.
            adapter.setSelectBean(null);
        }
    }
}
