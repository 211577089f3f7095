/*
 * Maps three item-type codes, 0, 1 and 2, to three row layouts, so a multi-type list adapter
 * inflates the layout that matches each entity's type. Its convert binds nothing, so rows show
 * only what their layouts contain.
 */
package com.tencent.liteav.demo.superplayer.ui.view.base;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.tencent.liteav.demo.superplayer.R;

import java.util.List;

public class ExpandableListAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    /**
     * These values must match the item type each MultiItemEntity reports, or the adapter finds no
     * registered layout for it.
     */
    private final int TYPE_LEVEL_0 = 0;
    private final int TYPE_LEVEL_1 = 1;
    private final int TYPE_LEVEL_2 = 2;

    public ExpandableListAdapter(List<MultiItemEntity> data) {
        super(data);
        addItemType(TYPE_LEVEL_0, R.layout.expandable_list_item1);
        addItemType(TYPE_LEVEL_1, R.layout.expandable_list_item2);
        addItemType(TYPE_LEVEL_2, R.layout.expandable_list_item3);

    }

    @Override
    protected void convert(@NonNull BaseViewHolder baseViewHolder, MultiItemEntity multiItemEntity) {

    }

}
