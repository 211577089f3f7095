/*
 * Supplies a RecyclerView with a row of conversation icons. setDataSource replaces the whole list
 * and redraws it. Each holder wraps a ConversationIconView built in code rather than inflated, and
 * binding hands that position's conversation to the icon so it loads its picture.
 */
package com.selrivia.phone.tuikit.tuiconversation.ui.view;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selrivia.phone.tuikit.tuiconversation.bean.ConversationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The icons of the conversations a forward goes to, in a row.
 */
public class ForwardConversationSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private List<ConversationInfo> dataSource = new ArrayList<>();

    public ForwardConversationSelectorAdapter(Context context) {
        this.context = context;
    }

    /**
     * The caller's list is kept as it is, not copied, so later changes to it show only after
     * another setDataSource; a null list would fail in getItemCount.
     */
    public void setDataSource(List<ConversationInfo> dataSource) {
        this.dataSource = dataSource;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ConversationIconView icon = new ConversationIconView(context, null);
        // 40 dp in pixels: at density 2.0 the icon is 80 px square, and the end margin is a
        // quarter of that, 20 px.
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        params.setMarginEnd(size / 4);
        icon.setLayoutParams(params);
        // ViewHolder is abstract, so an empty anonymous subclass wraps the icon.
        return new RecyclerView.ViewHolder(icon) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ConversationIconView) holder.itemView).setConversation(dataSource.get(position));
    }

    @Override
    public int getItemCount() {
        return dataSource.size();
    }
}
