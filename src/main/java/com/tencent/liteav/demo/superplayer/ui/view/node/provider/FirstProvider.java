/*
 * Renders top-level chapter rows of the tree and toggles them on click. A click asks the adapter
 * to expand or collapse the row with animation and the shared payload. The adapter then rebinds
 * the row with that payload, and the payload overload animates the arrow between 0 and 180 degrees
 * over 200 ms.
 */
package com.tencent.liteav.demo.superplayer.ui.view.node.provider;

import static com.tencent.liteav.demo.superplayer.ui.view.node.NodeTreeAdapter.EXPAND_COLLAPSE_PAYLOAD;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.chad.library.adapter.base.BaseNodeAdapter;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.chad.library.adapter.base.provider.BaseNodeProvider;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.tencent.liteav.demo.superplayer.R;
import com.tencent.liteav.demo.superplayer.ui.view.node.tree.FirstNode;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class FirstProvider extends BaseNodeProvider {

    @Override
    public int getItemViewType() {
        // Must equal what NodeTreeAdapter.getItemType returns for FirstNode, or these rows are
        // never routed here.
        return 1;
    }

    @Override
    public int getLayoutId() {
        return R.layout.expandable_list_item1;
    }
    @Override
    public void convert(BaseViewHolder helper, BaseNode data) {
        FirstNode entity = (FirstNode) data;
        // getIndexOne is zero-based, so index 0 is shown as chapter 1 in the label, followed by
        // two spaces and the section name.
        int index = entity.getBean().getIndexOne()+1;
        helper.setText(R.id.tv_chapter_name, "第"+index+"章" + "  "+ entity.getBean().getSectionName());
        helper.setImageResource(R.id.iv, R.drawable.iv_video_play_more);
        // Sets the rotation directly on a full bind, so a recycled row shows its state at once.
        setArrowSpin(helper, data, false);
    }

    @Override
    public void convert(@NotNull BaseViewHolder helper, @NotNull BaseNode data, @NotNull List<?> payloads) {
        // Payloads other than the expand/collapse value are ignored by this overload.
        for (Object payload : payloads) {
            if (payload instanceof Integer && (int) payload == EXPAND_COLLAPSE_PAYLOAD) {
                setArrowSpin(helper, data, true);
            }
        }
    }

    private void setArrowSpin(BaseViewHolder helper, BaseNode data, boolean isAnimate) {
        FirstNode entity = (FirstNode) data;
        ImageView imageView = helper.getView(R.id.iv);
        // Expanded shows the arrow at 0 degrees and collapsed turns it to 180; the animated and
        // direct paths reach the same angles.
        if (entity.isExpanded()) {
            if (isAnimate) {
                ViewCompat.animate(imageView).setDuration(200).setInterpolator(new DecelerateInterpolator()).rotation(0f).start();
            } else {
                imageView.setRotation(0f);
            }
        } else {
            if (isAnimate) {
                ViewCompat.animate(imageView).setDuration(200).setInterpolator(new DecelerateInterpolator()).rotation(180f).start();
            } else {
                imageView.setRotation(180f);
            }
        }
    }

    @Override
    public void onClick(BaseViewHolder helper, View view, BaseNode data, int position) {
        BaseNodeAdapter adapter = getAdapter();
        // Animates the change, notifies the adapter and passes the payload, so this row is rebound
        // through the payload overload rather than a full convert.
        adapter.expandOrCollapse(position, true, true, EXPAND_COLLAPSE_PAYLOAD);
    }

}
