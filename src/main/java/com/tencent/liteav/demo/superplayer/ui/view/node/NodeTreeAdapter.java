/*
 * Drives a three-level expandable tree. It registers one provider per level and maps each node
 * class to the view type that provider declares: 1 for FirstNode, 2 for SecondNode, 3 for
 * ThirdNode. Only the third-level provider is kept in a field, and item clicks and download mode
 * are passed to it.
 */
package com.tencent.liteav.demo.superplayer.ui.view.node;

import com.chad.library.adapter.base.BaseNodeAdapter;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.tencent.liteav.demo.superplayer.ui.view.node.provider.FirstProvider;
import com.tencent.liteav.demo.superplayer.ui.view.node.provider.SecondProvider;
import com.tencent.liteav.demo.superplayer.ui.view.node.provider.ThirdProvider;
import com.tencent.liteav.demo.superplayer.ui.view.node.tree.FirstNode;
import com.tencent.liteav.demo.superplayer.ui.view.node.tree.SecondNode;
import com.tencent.liteav.demo.superplayer.ui.view.node.tree.ThirdNode;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class NodeTreeAdapter extends BaseNodeAdapter {
    /**
     * Payload sent with expand/collapse, which FirstProvider and SecondProvider check to animate
     * their arrow on the partial rebind.
     */
    public static final int EXPAND_COLLAPSE_PAYLOAD = 110;
    private final ThirdProvider thirdProvider;

    public NodeTreeAdapter() {
        super();
        this.addNodeProvider(new FirstProvider());
        this.addNodeProvider(new SecondProvider());
        thirdProvider = new ThirdProvider();
        this.addNodeProvider(thirdProvider);
    }

    public void setOnItemClickListener(ThirdProvider.OnItemClickListener onItemClickListener){
        if(thirdProvider != null){
            thirdProvider.setOnItemClickListener(onItemClickListener);
        }
    }

    //设置下载模式
    public void setDownloadModel(boolean isDownloadModel){
        thirdProvider.setDownloadModel(isDownloadModel);
        // A full refresh is needed so every bound third-level row rebinds with the new mode.
        notifyDataSetChanged();
    }

    @Override
    protected int getItemType(@NotNull List<? extends BaseNode> data, int position) {
        BaseNode node = data.get(position);
        if (node instanceof FirstNode) {
            return 1;
        } else if (node instanceof SecondNode) {
            return 2;
        } else if (node instanceof ThirdNode) {
            return 3;
        }
        // Any other node class gets -1, which matches none of the registered providers.
        return -1;
    }


}
