package com.selrivia.phone.tuikit.tuicontact.ui.view;

import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.selrivia.phone.tuikit.tuicontact.R;
import com.selrivia.phone.tuikit.tuicontact.bean.FriendGroupBean;
import com.selrivia.phone.tuikit.tuicontact.presenter.ManageTagsPresenter;

import java.util.List;

/**
 * Rows of tags with their friend counts; in select mode, or while the presenter's picked tags are given, each row
 * shows whether the presenter has it picked, and its check box picks or drops it.
 */
public class TagsAdapter extends BaseQuickAdapter<FriendGroupBean, BaseViewHolder> {
    private ManageTagsPresenter presenter;
    private boolean select;
    private List<FriendGroupBean> selectBean;

    public TagsAdapter(List<FriendGroupBean> data) {
        super(R.layout.item_tag, data);
    }

    public void setPresenter(ManageTagsPresenter presenter) {
        this.presenter = presenter;
    }

    public void setSelect(boolean select) {
        this.select = select;
        notifyDataSetChanged();
    }

    /** The picked tags, or null when nothing is picked. */
    public void setSelectBean(List<FriendGroupBean> selectBean) {
        this.selectBean = selectBean;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, FriendGroupBean item) {
        holder.setText(R.id.tv_tag_name, item.getGroupName() + " (" + item.getUserCount() + ")");
        CheckBox check = holder.getView(R.id.cb_tag_select);
        check.setVisibility(select || selectBean != null ? View.VISIBLE : View.GONE);
        check.setChecked(selectBean != null && presenter.isTagSelect(item));
        check.setOnClickListener(v -> {
            if (presenter.isTagSelect(item)) presenter.removeTag(item);
            else presenter.selectTag(item);
        });
    }
}
