/*
 * Binds ContactItemBean rows into the item_add_more layout: a rounded avatar loaded through
 * GlideEngine, the account id and a display name. BaseQuickAdapter calls convert once for each row
 * it binds.
 */
package com.selrivia.phone.tuikit.tuicontact.ui.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.selrivia.phone.tuicore.component.imageEngine.impl.GlideEngine;
import com.selrivia.phone.tuikit.tuicontact.R;
import com.selrivia.phone.tuikit.tuicontact.bean.ContactItemBean;

import java.util.List;

public class AddMoreAdapter extends BaseQuickAdapter<ContactItemBean, BaseViewHolder> {
    public AddMoreAdapter(List<ContactItemBean> data) {
        super(R.layout.item_add_more, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ContactItemBean item) {
        ImageView icon = (ImageView) helper.findView(R.id.friend_icon);
        TextView account = (TextView) helper.findView(R.id.friend_account);
        TextView groupType = (TextView) helper.findView(R.id.group_type);
        TextView nickName = (TextView) helper.findView(R.id.friend_nick_name);
        TextView groupTypeTag = (TextView) helper.findView(R.id.group_type_tag);
        View friendDetailArea = helper.findView(R.id.friend_detail_area);

        // The corner radius comes from a dimension resource, already converted to pixels for the
        // image loader.
        int iconRadius = getContext().getResources().getDimensionPixelSize(R.dimen.contact_profile_face_radius);
        GlideEngine.loadUserIcon(icon, item.getAvatarUrl(), iconRadius);
        account.setText(item.getId());
        // A null or empty nickname falls back to the id. For example, nickname "" with id "u42"
        // shows "u42" in both the name and account fields.
        if (TextUtils.isEmpty(item.getNickName())) {
            nickName.setText(item.getId());
        } else {
            nickName.setText(item.getNickName());
        }
        // Each bind sets these visibilities explicitly, so a recycled row never keeps another
        // state. This adapter never shows the group type views.
        groupTypeTag.setVisibility(View.GONE);
        groupType.setVisibility(View.GONE);
        friendDetailArea.setVisibility(View.VISIBLE);
    }
}
