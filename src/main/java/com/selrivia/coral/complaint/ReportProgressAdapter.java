/*
 * Renders each step of one complaint's progress with its time, a state title and body text chosen
 * by the step's status.
 */
package com.selrivia.coral.complaint;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.selrivia.coral.R;

import java.util.List;

/**
 * 举报详情
 */
public class ReportProgressAdapter extends BaseQuickAdapter<ReportProgressBean, BaseViewHolder> {

    public ReportProgressAdapter(List<ReportProgressBean> list) {
        super(R.layout.item_report_progress, list);
    }

    @Override
    protected void convert(BaseViewHolder helper, ReportProgressBean item) {
        String content = "";
        String state = "";
        switch (item.status) {
            case "1":
                // For status 1, the row at position 0 is the submission and later rows are
                // verification; 2 and 3 show the server's result text, and any other status leaves
                // title and body empty.
                state = getItemPosition(item) == 0 ? "发起投诉" : "平台核实中";
                content = getItemPosition(item) == 0 ? "将尽快安排处理，给您带来不便，深表歉意。" : "您反映的正在核实查证中，请耐心等待。请不要重复投诉，感谢您的理解！";
                break;
            case "2":
                state = "处理完成，机构留言：";
                content = item.result;
                break;
            case "3":
                state = "已撤回";
                content = item.result;
                break;
        }


        helper.setText(R.id.tv_time, item.create_time);
        helper.setText(R.id.tv_state, state);
        helper.setText(R.id.tv_content, content);


    }

}
