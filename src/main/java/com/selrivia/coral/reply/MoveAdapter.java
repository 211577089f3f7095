/*
 * Binds quick-reply entries to rows that show an optional label, the content, and edit and remove
 * buttons. The row buttons and swipe-dismiss do not change the list themselves; they forward a
 * position to the registered MoveListListener. Only drag moves edit mDataList directly, by
 * swapping entries in place. The list is the same instance passed to setData, and getDataList
 * returns it.
 */
package com.selrivia.coral.reply;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrivia.coral.R;
import com.selrivia.phone.tuikit.tuichat.bean.ReplyTextInfo;

import java.util.Collections;
import java.util.List;

public class MoveAdapter extends RecyclerView.Adapter<MoveAdapter.MoveHolder> implements IOperationData {

    private Context mContext;
    private LayoutInflater mInflater;

    private List<ReplyTextInfo> mDataList;

    private MoveListListener moveListListener;

    MoveAdapter(List<ReplyTextInfo> datas){
        super();
        mDataList = datas;
    }

    /**
     * onCreateViewHolder inflates rows with the inflater built here from this context.
     */
    public MoveAdapter(Context context){
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Keeps the given reference, then redraws every row. A null list yields zero items.
     */
    public void setData(List<ReplyTextInfo> listData){
        mDataList = listData;
        notifyDataSetChanged();
    }

    public List<ReplyTextInfo> getDataList() {
        return mDataList;
    }

    @Override
    public MoveHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MoveHolder(mInflater.inflate(R.layout.item_quick_reply, parent, false));
    }

    @Override
    public void onBindViewHolder(MoveHolder holder, int position) {
        // A null or empty label hides the tag. The other branch must set VISIBLE again, because
        // holders are recycled across rows.
        if (TextUtils.isEmpty(mDataList.get(position).label)) {
            holder.tvTag.setVisibility(View.GONE);
        } else {
            holder.tvTag.setText(mDataList.get(position).label);
            holder.tvTag.setVisibility(View.VISIBLE);
        }
        holder.mTextTitle.setText(mDataList.get(position).content);

        holder.llRemove.setOnClickListener(v -> {
            if (moveListListener != null) {
                // The position is read at click time, not bind time, so it stays correct after
                // drags move the row. It can be RecyclerView.NO_POSITION (-1) while a layout is
                // pending.
                moveListListener.onRemove(holder.getAdapterPosition());
            }
        });

        holder.llChange.setOnClickListener(v -> {
            if (moveListListener != null) {
                moveListListener.onChange(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    static class MoveHolder extends RecyclerView.ViewHolder{

        TextView tvTag, mTextTitle;

        LinearLayout llChange, llRemove;

        MoveHolder(View v){
            super(v);
            mTextTitle = v.findViewById(R.id.tv_content);
            tvTag = v.findViewById(R.id.tv_tag);
            llChange = v.findViewById(R.id.ll_change);
            llRemove = v.findViewById(R.id.ll_remove);
        }

    }

    /**
     * For example, [A,B,C] with positions 0 and 1 becomes [B,A,C].
     */
    public void onItemMove(int formPosition, int toPosition) {
        // 交换数据位置
        Collections.swap(mDataList, formPosition, toPosition);
        // 刷新位置交换
        notifyItemMoved(formPosition, toPosition);
    }

    /**
     * Removes nothing by itself. The row stays until the listener changes the list and notifies
     * the adapter.
     */
    public void onItemDismiss(int position) {
        if (moveListListener != null) {
            moveListListener.onRemove(position);
        }
    }

    /**
     * Called by IHCallback once the touch gesture returns to idle.
     */
    public void onItemMoved() {
        if (moveListListener != null) {
            moveListListener.onItemMoved();
        }
    }

    public void setMoveListListener(MoveListListener moveListListener) {
        this.moveListListener = moveListListener;
    }

    /**
     * onChange and onRemove receive adapter positions. onItemMoved carries no arguments, so the
     * receiver reads the new order from the shared list.
     */
    public interface MoveListListener {
        void onItemMoved();

        void onRemove(int position);

        void onChange(int position);
    }

}
