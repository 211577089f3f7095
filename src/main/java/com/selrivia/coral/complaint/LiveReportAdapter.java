/*
 * Binds each report reason row to its text and to a selected state driven by the item's checked
 * flag.
 */
package com.selrivia.coral.complaint;

import android.content.Context;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.selrivia.coral.R;

import java.util.List;

/**
 * 举报cell
 */
public class LiveReportAdapter extends BaseQuickAdapter<ReportTypeBean, BaseViewHolder> {
    /**
     * Same list object handed to the base adapter.
     */
    public List<ReportTypeBean> mTmpList;

    public LiveReportAdapter(Context context, List<ReportTypeBean> reportBeans) {
        super(R.layout.item_report_reason, reportBeans);
        this.mTmpList = reportBeans;
    }

    @Override
    protected void convert(BaseViewHolder helper, ReportTypeBean item) {
        // A null or empty desc shows an empty label; setSelected runs on every bind, so a recycled
        // row does not keep an old check.
        helper.setText(R.id.tv_text, TextUtils.isEmpty(item.desc) ? "" : item.desc);
        helper.getView(R.id.v_select).setSelected(item.itemChecked);
    }
}
