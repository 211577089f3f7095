/*
 * Renders each past complaint with its creation time, a reason label looked up from its numeric
 * type, and a status line; the status also decides whether the cancel control or the cancelled
 * marker shows.
 */
package com.selrivia.coral.complaint;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.selrivia.coral.R;

import java.util.ArrayList;
import java.util.List;

public class ReportHistoryAdapter extends BaseQuickAdapter<ReportHistoryBean, BaseViewHolder> {

    /**
     * Same six reasons in the same order as the submit screen, so type N maps to index N - 1.
     */
    private List<ReportTypeBean> mTempList = new ArrayList<>();

    public ReportHistoryAdapter(List<ReportHistoryBean> list) {
        super(R.layout.item_report_history, list);
        mTempList.add(new ReportTypeBean("不实信息", "1"));
        mTempList.add(new ReportTypeBean("退款问题", "2"));
        mTempList.add(new ReportTypeBean("侮辱谩骂", "3"));
        mTempList.add(new ReportTypeBean("存在侵权行为", "4"));
        mTempList.add(new ReportTypeBean("发布不适当内容对我造成骚扰", "5"));
        mTempList.add(new ReportTypeBean("以上没有我想举报的类型", "6"));

    }

    @Override
    protected void convert(BaseViewHolder helper, ReportHistoryBean item) {
        helper.setText(R.id.tv_time, item.create_time);
        // Cleared first, so a recycled row whose lookup fails does not keep the previous row's
        // label.
        helper.setText(R.id.tv_type, "");
        try {
            // E.g. type "3" gives index 2, "侮辱谩骂". A non-numeric or out-of-range type throws and
            // is caught, which leaves tv_type empty.
            helper.setText(R.id.tv_type, mTempList.get(Integer.parseInt(item.type) - 1).desc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both visibilities are reset on each bind; status 1 keeps cancel visible, 2 hides it, and
        // 3 hides it and shows the cancelled marker.
        helper.setVisible(R.id.tv_cancel, true);
        helper.setVisible(R.id.tv_has_cancel, false);

        switch (item.status) {
            case "1":
                helper.setText(R.id.tv_state, "受理核实中");
                break;
            case "2":
                helper.setText(R.id.tv_state, "处理完成，机构留言");
                helper.getView(R.id.tv_cancel).setVisibility(View.GONE);
                break;
            case "3":
                helper.setText(R.id.tv_state, "已撤销");

                helper.setVisible(R.id.tv_has_cancel, true);
                helper.getView(R.id.tv_cancel).setVisibility(View.GONE);
                break;
        }

    }
}
