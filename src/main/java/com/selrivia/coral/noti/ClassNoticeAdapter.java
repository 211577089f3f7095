/*
 * Binds chat messages whose custom element carries a JSON CustomClassBeginMessage into
 * item_class_notice rows, showing the body's msg text and a formatted send time. A message without
 * custom data, or one whose JSON parses to null, leaves the row's views unset.
 */
package com.selrivia.coral.noti;

import android.app.Activity;
import android.widget.TextView;

import com.blankj.utilcode.util.GsonUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.galdalor.common.CustomClassBeginMessage;
import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.util.DateTimeUtil;
import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean;
import com.tencent.imsdk.v2.V2TIMMessage;

import java.util.Date;
import java.util.List;

public class ClassNoticeAdapter extends BaseQuickAdapter<TUIMessageBean, BaseViewHolder> {
    Activity activity;

    public ClassNoticeAdapter(Activity activity, List<TUIMessageBean> data) {
        super(R.layout.item_class_notice, data);

        this.activity=activity;
    }

    @Override
    protected void convert(BaseViewHolder helper, TUIMessageBean item) {
        V2TIMMessage v2TIMMessage = item.getV2TIMMessage();
        if(v2TIMMessage.getCustomElem()!=null){
            if(v2TIMMessage.getCustomElem().getData()!=null){
                byte[] data = v2TIMMessage.getCustomElem().getData();
                // The payload bytes are decoded with the platform default charset, and Gson parses
                // the text into the message class.
                CustomClassBeginMessage customClassBeginMessage = GsonUtils.fromJson(new String(data), CustomClassBeginMessage.class);
                if(customClassBeginMessage==null){
                    return;
                }
                TextView tvClassName = helper.findView(R.id.tv_class_name);
                TextView tvNoticeTime = helper.findView(R.id.tv_notice_time);
                tvClassName.setText(customClassBeginMessage.body.msg);

                // The message time is in seconds. Multiplying by 1000L makes the product a long,
                // so a time such as 1,700,000,000 becomes 1,700,000,000,000 ms instead of
                // overflowing an int.
                tvNoticeTime.setText(DateTimeUtil.getTimeFormatText(new Date(item.getMessageTime()*1000L)));


            }
        }
    }
}
