/*
 * Binds each class entry of a DateClassList into an item_class_list row, filling in the name, a
 * live indicator, a status button and a start-end time range. The status string controls both the
 * indicator and the button's background, text colour and label.
 */
package com.selrivia.coral.noti;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galdalor.common.DateClassList;
import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.util.DateUtils;

import java.util.List;

public class ClassListAdapter extends BaseQuickAdapter<DateClassList.ListDTO, BaseViewHolder> {
    Activity activity;
    public ClassListAdapter(Activity activity, List<DateClassList.ListDTO> data) {
        super(R.layout.item_class_list, data);
        this.activity = activity;
    }

    @Override
    protected void convert(BaseViewHolder holder, DateClassList.ListDTO dto) {
        holder.setText(R.id.tv_class_name,dto.name);
        View ll_living = holder.getView(R.id.ll_living);
        // Only status "2" shows the ll_living view. Every other status, unknown ones included,
        // hides it.
        boolean islive = "2".equals(dto.status);
        ll_living.setVisibility(islive ? View.VISIBLE : View.GONE);
        TextView tv_btn = holder.getView(R.id.tv_btn);
        switch (dto.status) {
            case "2":
                tv_btn.setBackgroundResource(R.drawable.bg_btn_live);
                tv_btn.setTextColor(Color.WHITE);
                tv_btn.setText("进入直播");
                break;
            case "3":
                tv_btn.setBackgroundResource(R.drawable.bg_btn_end);
                tv_btn.setTextColor(Color.parseColor("#898A8B"));
                tv_btn.setText("已结束");
                break;
            case "1":
                tv_btn.setBackgroundResource(R.drawable.bg_btn_normal);
                tv_btn.setTextColor(Color.parseColor("#009D69"));
                tv_btn.setText("未开始");
                break;
            // For statuses other than "1", "2" and "3", the button's background, colour and text
            // are left exactly as they already were.
            default:
                break;
        }
        // Each timestamp is first turned into a full "yyyy-MM-dd HH:mm:ss" string and then handed
        // to DateUtils.dateFromString with an "HH:mm" pattern. The two results are joined with a
        // hyphen into tv_start_end.
        String start = DateUtils.stringFromDate(dto.start_time, "yyyy-MM-dd HH:mm:ss");
        String end = DateUtils.stringFromDate(dto.end_time, "yyyy-MM-dd HH:mm:ss");
        holder.setText(R.id.tv_start_end,DateUtils.dateFromString(start,"HH:mm")+"-"+DateUtils.dateFromString(end,"HH:mm"));
    }
}
