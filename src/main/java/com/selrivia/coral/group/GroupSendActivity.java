/*
 * Lists the mass-send history kept in the GroupSendBean singleton and lets the user start a new
 * send or delete old entries. onCreate sets up the title bar, a new-send button that routes to
 * "/select/send", and a vertical layout manager. onResume reads the shared history list again on
 * every return. It creates the adapter and its long-press handler once and afterwards only hands
 * the adapter the list again, then scrolls to the last entry. Deleting an entry edits that shared
 * list and writes it back to the singleton.
 */
package com.selrivia.coral.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.selrivia.coral.R;
import com.selrivia.coral.bean.GroupSendBean;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.dialog.TUIKitDialog;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;

import java.util.List;

public class GroupSendActivity extends BaseLightActivity {
    private RecyclerView mMRv_send_list;
    private List<GroupSendBean.SendHis> mSendHisList;
    private final int mRequestCode = 101;
    private SendListAdapter mSendListAdapter;
    private LinearLayoutManager mManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_send);

        TitleBarLayout recentBar = findViewById(R.id.group_send_bar);
        recentBar.setOnLeftClickListener(v -> finish());
        recentBar.setTitle("群发助手", ITitleBarLayout.Position.MIDDLE);
        TextView tv_new_send = findViewById(R.id.tv_new_send);
        // Opened with mRequestCode, but the result is not read: onActivityResult below only calls
        // super, and the list is reloaded in onResume anyway.
        tv_new_send.setOnClickListener(v -> {
            ARouter.getInstance()
                    .build("/select/send")
                    .navigation(this,mRequestCode);
        });

        mMRv_send_list = findViewById(R.id.rv_send_list);
        mManager = new LinearLayoutManager(this);
        mMRv_send_list.setLayoutManager(mManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Assigning the field shares the list object with the singleton, so the removal in the
        // delete dialog acts on it directly.
        mSendHisList = GroupSendBean.getInstance().mSendHisList;
        // The adapter and its long-press handler are built only on the first resume; later resumes
        // just give the existing adapter the current list.
        if(mSendListAdapter == null){
            mSendListAdapter = new SendListAdapter(this, mSendHisList);
            mMRv_send_list.setAdapter(mSendListAdapter);
            mSendListAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                    TUIKitDialog dialog = new TUIKitDialog(GroupSendActivity.this);
                    dialog.builder()
                            .setCancelable(true)
                            .setCancelOutside(true)
                            .setTitle("确定删除该条记录吗?")
                            .setDialogWidth(0.75f)
                            .setPositiveButton(getString(R.string.sure), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Uses the position captured at long-press time; the item
                                    // leaves the shared list, the adapter redraws, and the list is
                                    // stored back in the singleton.
                                    mSendHisList.remove(position);
                                    mSendListAdapter.setList(mSendHisList);
                                    GroupSendBean.getInstance().setGroupSendBeanList(mSendHisList);
                                }
                            }).setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                            .show();
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
        }else{
            mSendListAdapter.setList(mSendHisList);
        }
        doScrollToBottom();
    }

    private void doScrollToBottom() {
        // Scrolls to the last index with no offset; 5 entries give position 4.
        mManager.scrollToPositionWithOffset((mSendListAdapter.getData().size()-1), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


}
