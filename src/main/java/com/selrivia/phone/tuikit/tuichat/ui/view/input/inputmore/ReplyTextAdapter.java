/*
 * Binds ReplyTextInfo rows for the quick-reply list: an optional label tag, single-line content, a
 * top spacer on the first row, and an expand control shown only when the text is truncated.
 * Tapping the row or the text reports the item and its position to TextSelectListener. Expanding
 * makes the text multi-line and hands it to TextClickUtils with a select listener and a collapse
 * listener. Collapsing restores the single line and re-adds the text tap after 600 ms, but only if
 * the view is still bound to the same item.
 */
package com.selrivia.phone.tuikit.tuichat.ui.view.input.inputmore;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galdalor.common.utils.NoDoubleClickListener;
import com.selrivia.phone.tuikit.tuichat.R;
import com.selrivia.phone.tuikit.tuichat.bean.ReplyTextInfo;

import java.util.List;

public class ReplyTextAdapter extends BaseQuickAdapter<ReplyTextInfo, BaseViewHolder> {

    private TextSelectListener textSelectListener;

    Activity activity;

    public ReplyTextAdapter(Activity activity, List<ReplyTextInfo> itemList) {
        super(R.layout.item_reply_text, itemList);
        this.activity = activity;
    }

    @Override
    protected void convert(BaseViewHolder helper, ReplyTextInfo item) {
        TextView tvText = helper.getView(R.id.tv_text);
        TextView tvTag = helper.getView(R.id.tv_tag);
        View vTop = helper.getView(R.id.v_top);
        View llContent = helper.getView(R.id.rl_content);
        llContent.setOnClickListener(v -> {
            if (textSelectListener != null) {
                // The position is read when the tap happens, so it reflects the row's current
                // place rather than its place at bind time.
                textSelectListener.onTextSelect(item, helper.getBindingAdapterPosition());
            }
        });
        // Only the first row shows the top spacer.
        vTop.setVisibility(helper.getBindingAdapterPosition() == 0 ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(item.label)) {
            tvTag.setVisibility(View.GONE);
        } else {
            tvTag.setVisibility(View.VISIBLE);
            tvTag.setText(item.label);
        }
        tvText.setSingleLine(true);
        // The tag records which item this view is bound to; the delayed collapse callback compares
        // against it to detect that the view was recycled.
        tvText.setTag(R.id.tv_text, item);
        tvText.setText(item.content);
        tvText.setOnClickListener(v -> {
            if (textSelectListener != null) {
                textSelectListener.onTextSelect(item, helper.getBindingAdapterPosition());
            }
        });
        TextView tvPink = helper.getView(R.id.tv_pink);
        // Runs after layout so the TextView's layout can be read. A nonzero ellipsis count on the
        // last line, for example 12 hidden characters, means the text is cut off and the expand
        // control is shown.
        tvText.post(new Runnable() {
            @Override
            public void run() {
                int count = tvText.getLayout().getEllipsisCount(tvText.getLineCount() - 1);// 检测是不是没有显示所有内容
                if (count > 0) {
                    tvPink.setVisibility(View.VISIBLE);
                } else
                    tvPink.setVisibility(View.GONE);
            }
        });
        // NoDoubleClickListener ignores rapid repeated taps on the expand control.
        tvPink.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                tvText.setSingleLine(false);
                // Handed to TextClickUtils below, so selecting still reports this item while the
                // text is expanded.
                View.OnClickListener success = v1 -> {
                    if (textSelectListener != null) {
                        textSelectListener.onTextSelect(item, helper.getBindingAdapterPosition());
                    }
                };
                // Collapse handler: restores the expand control and the single-line text, and
                // clears the text tap so it cannot fire at once.
                View.OnClickListener failed = v1 -> {
                    tvPink.setVisibility(View.VISIBLE);
                    tvText.setSingleLine(true);
                    tvText.setText(item.content);
                    tvText.setOnClickListener(null);
                    // Re-adds the select tap after 600 ms, unless the tag shows the view now holds
                    // a different item.
                    tvText.postDelayed(() -> {
                        if (tvText.getTag(R.id.tv_text) != item) {
                            return;
                        }
                        tvText.setOnClickListener(v2 -> {
                            if (textSelectListener != null) {
                                textSelectListener.onTextSelect(item, helper.getBindingAdapterPosition());
                            }
                        });
                    }, 600L);
                };
                // The text tap is cleared while expanded; the text, the "  收起" label and both
                // listeners then go to TextClickUtils.
                tvText.setOnClickListener(null);
                tvPink.setVisibility(View.GONE);
                TextClickUtils.Companion.setTextClickStyle(tvText, item.content, "  收起", failed, success);
            }
        });
    }

    public void setTextSelectListener(ReplyTextAdapter.TextSelectListener textSelectListener) {
        this.textSelectListener = textSelectListener;
    }

    /**
     * Receives the chosen reply and its adapter position.
     */
    public interface TextSelectListener {
        void onTextSelect(ReplyTextInfo item, int position);
    }
}
