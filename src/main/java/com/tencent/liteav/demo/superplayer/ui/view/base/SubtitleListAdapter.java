/*
 * Binds each subtitle group to a row with a time title and one text view whose text is all of the
 * group's cue contents joined together. Each cue gets a clickable span over its own slice of that
 * text. The span reports the cue's start offset to the callback and colours cues flagged as seek
 * targets. When search display is on, matched runs inside each cue are coloured too. setShowSearch
 * only sets a flag that is read at bind time, so rows change on their next rebind.
 */
package com.tencent.liteav.demo.superplayer.ui.view.base;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.tencent.liteav.demo.superplayer.R;
import com.tencent.liteav.demo.superplayer.http.api.GetSubtitleApi;
import com.tencent.liteav.demo.superplayer.model.SubtitleNodeItem;

import java.util.List;

/**
 * Module:   SubtitleListAdapter
 * <p>
 * Function: 字幕列表
 * <p>
 */
public class SubtitleListAdapter extends BaseQuickAdapter<SubtitleNodeItem, BaseViewHolder> {
    /**
     * Null until setCallback is called; clicks are ignored while it is null.
     */
    private ItemClickCallback callback;
    boolean isShowSearch = false;
    public SubtitleListAdapter(List<SubtitleNodeItem> data) {
        super(R.layout.item_list_subtitle, data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, SubtitleNodeItem SubTitleNodeItem) {
        baseViewHolder.setText(R.id.tv_time_title, SubTitleNodeItem.startTimeItemTitle);


        TextView showText = (TextView) baseViewHolder.getView(R.id.tv_show_text);
        SpannableStringBuilder builder = new SpannableStringBuilder(SubTitleNodeItem.allTextItem);

        // Running offset of the current cue inside allTextItem, so spans line up only if
        // allTextItem is the cue contents joined in order with no separators. For example, cues
        // "ab" and "cde" get spans 0-2 and 2-5.
        int beginIndex = 0;
        for (int i = 0; i < SubTitleNodeItem.itemData.size(); i++) {
            GetSubtitleApi.Bean listBean = SubTitleNodeItem.itemData.get(i);

            // 设置item的点击事件
            ClickableSpan spanOne = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    // Because super is not called, cues get no underline or link colour; only
                    // seek-flagged cues are recoloured.
                    if (listBean.isSeek) {
                        ds.setColor(Color.parseColor("#1872ED"));//设置文字颜色
                    }
                }

                @Override
                public void onClick(@NonNull View widget) {
                    if (callback != null) {
                        callback.onItemClick(listBean.getStart_time_offset());
                    }
                }
            };

            int endIndex = listBean.getContent().length()+beginIndex;
            if(isShowSearch){
                for (int j = 0; j < listBean.searchList.size(); j++) {
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#1872ED"));
                    // searchList holds match starts relative to the cue, so they are shifted by
                    // beginIndex. For example, a match at 3 in a cue starting at 10 with
                    // searchTxtCount 2 covers 13-15.
                    int startIndex = listBean.searchList.get(j) + beginIndex;
                    builder.setSpan(foregroundColorSpan, startIndex, startIndex + listBean.searchTxtCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            builder.setSpan(spanOne, beginIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            beginIndex = endIndex;
        }
        showText.setText(builder);
        // LinkMovementMethod is what routes touches to the ClickableSpan onClick handlers.
        showText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setCallback(ItemClickCallback callback){
        this.callback = callback;
    }

    public void setShowSearch(boolean showSearch) {
        isShowSearch = showSearch;
    }

    public interface ItemClickCallback {
        /**
         * Receives the cue's start offset string exactly as getStart_time_offset returns it.
         */
        void onItemClick(String time);
    }
}
