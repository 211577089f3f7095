/*
 * Adapter for binding rows using the item_bind_list layout; convert sets no row data, so each row
 * shows the layout as inflated. It keeps the Activity passed in.
 */
package com.selrivia.coral.focus;

import android.app.Activity;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.selrivia.coral.R;
import com.selrivia.coral.bean.GroupSendBean;

import java.util.List;

public class BindListAdapter extends BaseQuickAdapter<GroupSendBean.SendHis, BaseViewHolder> {

    Activity activity;

    public BindListAdapter( Activity context, List<GroupSendBean.SendHis> data) {
        super(R.layout.item_bind_list, data);
        activity = context;
    }

    @Override
    protected void convert(BaseViewHolder holder, GroupSendBean.SendHis sendHis) {

    }


}
