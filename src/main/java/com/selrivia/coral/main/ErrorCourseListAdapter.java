/*
 * Adapter that turns each RoomInfo into a row of item_error_course_list, showing its
 * direct_seeding cover, name, start time and a live badge. Because it implements LoadMoreModule,
 * the library asks addLoadMoreModule for the load-more helper that pages this list.
 */
package com.selrivia.coral.main;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.BaseLoadMoreModule;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galdalor.chatroom.chatroom.bean.RoomInfo;
import com.selrivia.coral.R;

import java.util.List;

public class ErrorCourseListAdapter extends BaseQuickAdapter<RoomInfo, BaseViewHolder> implements LoadMoreModule {
    Activity activity;

    public ErrorCourseListAdapter(Activity activity, List<RoomInfo> data) {
        super(R.layout.item_error_course_list, data);
        this.activity = activity;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, RoomInfo item) {
        ImageView ivCourseImg = holder.getView(R.id.iv_course_image);
        // Glide loads the cover from pic_url into the row's image view, using the adapter's
        // context.
        Glide.with(getContext()).load(item.direct_seeding.pic_url).into(ivCourseImg);

        holder.setText(R.id.tv_course_name, item.direct_seeding.name);
        holder.setText(R.id.tv_course_time, item.direct_seeding.start_time);

        // The badge is shown only when direct_status is exactly "running"; a null or any other
        // status hides it with GONE, so it takes no space.
        holder.getView(R.id.ll_living).setVisibility("running".equals(item.direct_seeding.direct_status) ? View.VISIBLE : View.GONE);
    }

    @NonNull
    @Override
    public BaseLoadMoreModule addLoadMoreModule(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter) {
        // A plain BaseLoadMoreModule bound to this adapter is enough, since no load-more behaviour
        // is changed here.
        return new BaseLoadMoreModule(baseQuickAdapter);
    }
}
