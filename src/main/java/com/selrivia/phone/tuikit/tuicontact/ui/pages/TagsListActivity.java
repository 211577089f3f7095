/*
 * Shows the user's friend tags (friend groups) in a list and lets the user add, delete and open
 * them. A ManageTagsPresenter holds the data and the edit state. The activity hands itself to the
 * presenter and receives updates through onDataSourceChanged and changeManager. onCreate must
 * build the views before it creates the presenter, because the presenter is passed into the
 * adapter. onResume reloads the data each time the page returns to the foreground.
 */
package com.selrivia.phone.tuikit.tuicontact.ui.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.selrivia.phone.tuikit.tuicontact.R;
import com.selrivia.phone.tuikit.tuicontact.TUIContactService;
import com.selrivia.phone.tuikit.tuicontact.bean.FriendGroupBean;
import com.selrivia.phone.tuikit.tuicontact.presenter.ManageTagsPresenter;
import com.selrivia.phone.tuikit.tuicontact.ui.interfaces.ITagsActivity;
import com.selrivia.phone.tuikit.tuicontact.ui.view.CreateTagsDialog;
import com.selrivia.phone.tuikit.tuicontact.ui.view.DelTagsDialog;
import com.selrivia.phone.tuikit.tuicontact.ui.view.TagsAdapter;

import java.util.ArrayList;
import java.util.List;

public class TagsListActivity extends BaseLightActivity implements ITagsActivity {

    private TitleBarLayout mTitleBar;
    private RecyclerView rcyTags;
    private Button btDelTag;
    private TextView tvAddNewTag;
    private TagsAdapter adapter;
    private ManageTagsPresenter presenter;

    private LinearLayout emptyIcon;
    /**
     * Name typed in the create dialog, kept until a data refresh lists a group with that name,
     * which is then opened.
     */
    private String sendActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_list);
        initTabBar();
        init();
        // Must run after init() because it hands the presenter to the adapter created there.
        loadDataSource();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so the list is refreshed whenever the page comes back. The
        // presenter is never null here because onCreate always runs before onResume.
        presenter.loadDataSource();
    }

    private void loadDataSource() {
        presenter = new ManageTagsPresenter();
        presenter.setTagsActivity(this);
        adapter.setPresenter(presenter);
    }

    private void initTabBar() {
        mTitleBar = findViewById(R.id.tags_list_titlebar);
        mTitleBar.setOnLeftClickListener(v -> finish());
        mTitleBar.setTitle(getResources().getString(R.string.tags_list), ITitleBarLayout.Position.MIDDLE);
        mTitleBar.getRightIcon().setVisibility(View.GONE);
        mTitleBar.setTitle(getResources().getString(R.string.manage), ITitleBarLayout.Position.RIGHT);
        mTitleBar.setOnRightClickListener(v -> {
            // The same right-hand button both enters and leaves manage mode, chosen by the
            // presenter's isEdit flag. Its label is switched in changeManager.
            if (presenter.isEdit) {
                presenter.cancelManage();
            } else {
                presenter.manageTags();
            }
        });
    }

    private void showEmptyUI() {
        emptyIcon.setVisibility(View.VISIBLE);
        rcyTags.setVisibility(View.GONE);
    }

    private void hideEmptyUI() {
        emptyIcon.setVisibility(View.GONE);
        rcyTags.setVisibility(View.VISIBLE);
    }

    private void init() {
        btDelTag = findViewById(R.id.bt_del_tag);
        tvAddNewTag = findViewById(R.id.tv_add_new_tags);
        tvAddNewTag.setOnClickListener(v -> {
            // The callback records the name before asking the presenter to add it, so the next
            // onDataSourceChanged can find and open the new tag.
            CreateTagsDialog dialog = new CreateTagsDialog(TagsListActivity.this, null, groupName -> {
                sendActivity = groupName;
                presenter.addFriendGroup(groupName);
            });
            dialog.show();
        });
        btDelTag.setOnClickListener(v -> {
            // When presenter.isEmpty() is true, only a short toast appears. Otherwise deletion
            // happens only after the user confirms in DelTagsDialog.
            if (presenter.isEmpty()) {
                ToastUtil.toastShortMessage("请选择标签");
            } else {
                DelTagsDialog delTagsDialog = new DelTagsDialog(this, null, s -> {
                    presenter.deleteFriendGroup();
                });
                delTagsDialog.show();
            }
        });

        rcyTags = findViewById(R.id.rcy_tags);
        emptyIcon = findViewById(R.id.empty_icon);
        // Starts with an empty list; rows arrive through setList in onDataSourceChanged.
        adapter = new TagsAdapter(new ArrayList<>());
        rcyTags.setAdapter(adapter);
        rcyTags.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
            DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.core_list_divider));
        rcyTags.addItemDecoration(dividerItemDecoration);
        adapter.setOnItemClickListener((adapter, view, position) -> {
            Intent intent = new Intent(TUIContactService.getAppContext(), TagContactActivity.class);
            // NEW_TASK is added because the intent is built from the application context, not from
            // this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("groupInfo", (FriendGroupBean) adapter.getItem(position));
            startActivity(intent);
        });
    }

    @Override
    public void onDataSourceChanged(List<FriendGroupBean> friendGroups) {
        // An empty list swaps in the empty-state view instead of updating the adapter, so the
        // adapter only ever receives non-empty lists here.
        if (friendGroups.isEmpty()) {
            showEmptyUI();
        } else {
            hideEmptyUI();
            adapter.setList(friendGroups);
        }
        // Open the tag that was just created from this page
        for (FriendGroupBean friendGroup : friendGroups) {
            if (friendGroup.getGroupName().equals(sendActivity)) {
                Intent intent = new Intent(TUIContactService.getAppContext(), TagContactActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("groupInfo", friendGroup);
                // Only this path sends type 1; a plain item click sends no type extra.
                intent.putExtra("type", 1);
                startActivity(intent);
                // Cleared after launching so that later refreshes, such as the one in onResume, do
                // not open the same tag again.
                sendActivity = "";
            }
        }
    }

    @Override
    public void changeManager(boolean isManage, List<FriendGroupBean> selectBean) {
        // In manage mode the adapter gets the selection list, the add entry is swapped for the
        // delete button, and the right title reads cancel. Leaving manage mode resets all three
        // and passes null as the selection.
        if (isManage) {
            adapter.setSelectBean(selectBean);
            tvAddNewTag.setVisibility(View.GONE);
            btDelTag.setVisibility(View.VISIBLE);
            mTitleBar.setTitle(getResources().getString(R.string.cancel), ITitleBarLayout.Position.RIGHT);
        } else {
            adapter.setSelectBean(null);
            tvAddNewTag.setVisibility(View.VISIBLE);
            btDelTag.setVisibility(View.GONE);
            mTitleBar.setTitle(getResources().getString(R.string.manage), ITitleBarLayout.Position.RIGHT);
        }
    }
}
