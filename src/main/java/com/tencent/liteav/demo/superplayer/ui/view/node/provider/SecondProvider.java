/*
 * Renders second-level section rows: a zero-padded number and name, an arrow icon chosen by
 * expanded state, and a background set by the row's place within its chapter. The first section
 * gets a top background and later ones a DottedRectangleDrawable. The last section gets a bottom
 * background when nothing is shown beneath it. Clicks expand or collapse the section with the
 * shared payload, which the payload overload turns into an arrow rotation.
 */
package com.tencent.liteav.demo.superplayer.ui.view.node.provider;

import static com.tencent.liteav.demo.superplayer.ui.view.node.NodeTreeAdapter.EXPAND_COLLAPSE_PAYLOAD;

import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.chad.library.adapter.base.BaseNodeAdapter;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.chad.library.adapter.base.provider.BaseNodeProvider;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.tencent.liteav.demo.superplayer.R;
import com.tencent.liteav.demo.superplayer.ui.view.node.DottedRectangleDrawable;
import com.tencent.liteav.demo.superplayer.ui.view.node.tree.SecondNode;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class SecondProvider extends BaseNodeProvider {

    @Override
    public int getItemViewType() {
        // Must equal what NodeTreeAdapter.getItemType returns for SecondNode.
        return 2;
    }

    @Override
    public int getLayoutId() {
        return R.layout.expandable_list_item2;
    }

    @Override
    public void convert(BaseViewHolder helper, BaseNode data) {
        SecondNode entity = (SecondNode) data;
        // One-based display number. Padding is decided on the one-based number, so indexTwo 3
        // shows as "04".
        Integer integer = entity.getChaptersDTO().getIndexTwo() + 1;
        if (integer < 10) {
            helper.setText(R.id.tv_node_name, "0" + integer + "  " + entity.getChaptersDTO().getName());
        } else {
            helper.setText(R.id.tv_node_name, integer + "  " + entity.getChaptersDTO().getName());
        }
        // Set on every bind because rows are recycled between nodes.
        helper.setVisible(R.id.iv, true);
        // On a full bind the expanded state is shown by swapping the icon image, not by rotating
        // it.
        if (entity.isExpanded()) {
            helper.setImageResource(R.id.iv, R.drawable.iv_video_play_more);
        } else {
            helper.setImageResource(R.id.iv, R.drawable.iv_video_play_more_d);
        }
        View view = helper.getView(R.id.rl_content);
        // A one-based number of 1 means the first section of its chapter.
        if (integer == 1) {
            view.setBackgroundResource(R.drawable.superplayer_list_item_bg_top);
        } else {
            DottedRectangleDrawable dottedRectangleDrawable = new DottedRectangleDrawable(5f);
            view.setBackground(dottedRectangleDrawable);
        }
        // getIndexSize is compared with the one-based number, so a match means the last section.
        // That row takes the bottom background if it has no videos or is collapsed, overriding the
        // background set above. For example, with 5 sections, a collapsed fifth row gets the
        // bottom background.
        if (integer == entity.getChaptersDTO().getIndexSize() && (entity.getChaptersDTO().getVideos().size() == 0 || !entity.isExpanded())) {
            view.setBackgroundResource(R.drawable.superplayer_list_item_bg_bottom);
        }
    }

    @Override
    public void convert(@NotNull BaseViewHolder helper, BaseNode item, @NotNull List<?> payloads) {
        // The base overload runs first; the arrow then animates only for the expand/collapse
        // payload.
        super.convert(helper, item, payloads);
        for (Object payload : payloads) {
            if (payload instanceof Integer && (int) payload == EXPAND_COLLAPSE_PAYLOAD) {
                setArrowSpin(helper, item, true);
            }
        }
    }

    private void setArrowSpin(BaseViewHolder helper, BaseNode data, boolean isAnimate) {
        SecondNode entity = (SecondNode) data;
        ImageView imageView = helper.getView(R.id.iv);
        // Same angles as FirstProvider: 0 degrees when expanded, 180 when collapsed.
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

    /**
     * Converts dp to pixels with the display density, adding 0.5 before truncation to round to the
     * nearest pixel. For example, 5 dp at density 3.0 gives 15.5, which truncates to 15.
     */
    public static int Dp2Px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public void onClick(BaseViewHolder helper, View view, BaseNode data, int position) {
        SecondNode entity = (SecondNode) data;
        BaseNodeAdapter adapter = getAdapter();
        // Toggles the clicked section with animation and the shared payload, so the rebind goes
        // through the payload overload.
        adapter.expandOrCollapse(position, true, true, EXPAND_COLLAPSE_PAYLOAD);
    }
}
