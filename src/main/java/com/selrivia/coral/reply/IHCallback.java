/*
 * Connects an ItemTouchHelper to a MoveAdapter. Vertical drags swap list entries while the drag is
 * in progress, and a left swipe hands the row's position to the adapter to handle removal. When a
 * drag or swipe ends, the adapter is told once that the gesture has finished. While a row is
 * swiped it fades in proportion to how far it has moved.
 */
package com.selrivia.coral.reply;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;

public class IHCallback extends ItemTouchHelper.Callback {

    private MoveAdapter moveAdapter;

    RecyclerView rvReplyList;

    public IHCallback(MoveAdapter adapter, RecyclerView replyList) {
        super();
        moveAdapter = adapter;
        rvReplyList = replyList;
    }

    //设置滑动类型标记
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;//设置可拖动的方向，只能是向上向下
        int swipeFlags = ItemTouchHelper.LEFT;//设置只能向左滑动
        //将方向参数设置进去
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    //拖动item时会回调此方法
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The adapter has already swapped the data and called notifyItemMoved. Returning true
        // tells ItemTouchHelper the move happened, so the drag continues from the new position.
        moveAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    //滑动删除。
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // onChildDraw may have left this view nearly transparent. Resetting alpha keeps a recycled
        // view from showing faded in another row.
        moveAdapter.onItemDismiss(viewHolder.getAdapterPosition());
        viewHolder.itemView.setAlpha(1f);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return super.isItemViewSwipeEnabled();
    }

    //拖拽结束回到空闲状态时通知适配器
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        LogUtils.d("IHCallback", "onSelectedChanged: " + actionState);
        // 0 is ItemTouchHelper.ACTION_STATE_IDLE, reached when a drag or swipe ends. The adapter
        // is notified once per gesture here, not on each swap.
        if (actionState == 0) {
            moveAdapter.onItemMoved();
        }
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos,
                        RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX,
                            float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // 滑动时改变Item的透明度
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // With a 1000px wide row, dX of -250 gives alpha 0.75. A full swipe of -1000 gives
            // alpha 0.
            float alpha = 1 - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
        }
    }
}
