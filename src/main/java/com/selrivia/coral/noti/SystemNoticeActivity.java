/*
 * Lists the messages of one one-to-one chat as class notices, using the chat id taken from the
 * "NoticeParam" bundle. Up to 30 messages are loaded through ChatProvider, reversed and bound to
 * ClassNoticeAdapter. A tap decodes the notice's custom JSON and branches on body.type: type "1"
 * opens a room through RoomUtil. Type "4" first calls the dsAuth endpoint for a live token and
 * then opens WebViewActivity with a URL built from stored domain settings.
 */
package com.selrivia.coral.noti;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.galdalor.chatroom.utls.LogUtil;
import com.galdalor.chatroom.utls.ToastUtil;
import com.galdalor.common.CustomClassBeginMessage;
import com.galdalor.common.UrlParams;
import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.selrivia.phone.tuicore.component.interfaces.IUIKitCallback;
import com.selrivia.phone.tuicore.util.ErrorMessageConverter;
import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean;
import com.selrivia.phone.tuikit.tuichat.model.ChatProvider;
import com.selrivia.phone.tuikit.tuichat.ui.WebViewActivity;
import com.selrivia.phone.tuikit.tuichat.util.RoomUtil;
import com.selrivia.phone.tuikit.tuichat.util.TUIChatLog;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class SystemNoticeActivity extends BaseLightActivity {
    private static final String TAG = "SystemNoticeActivity";
    /**
     * Id of the chat whose messages are listed, read from the bundle's "chatId" entry.
     */
    private String  userId;
    private RecyclerView rvNoticeList;
    private ChatProvider provider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_notices);
        // Without a NoticeParam bundle, onCreate returns after setting the layout, so userId,
        // provider and the list stay unset and nothing loads.
        Bundle bundle = getIntent().getBundleExtra("NoticeParam");
        if(bundle==null)
            return;
        userId = bundle.getString("chatId");
        // The order matters here: provider must exist before initData uses it, and initView must
        // assign rvNoticeList before the load callback reaches setAdapterData.
        provider = new ChatProvider();
        provider.c2cReadReport(userId);
        initView();
        initData();
    }

    private void markC2CMessageAsRead(){
        V2TIMManager.getMessageManager().markC2CMessageAsRead(userId, new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                TUIChatLog.e(TAG, "markC2CMessageAsRead setReadMessage failed, code = " + code + ", desc = " + ErrorMessageConverter.convertIMError(code, desc));

            }

            @Override
            public void onSuccess() {
                TUIChatLog.d(TAG, "markC2CMessageAsRead setReadMessage success");
            }
        });
    }

    private void initView() {
        TitleBarLayout titleBar  =  findViewById(R.id.system_notice_bar);
        titleBar.setOnLeftClickListener(v -> finish());
        titleBar.setTitle("系统通知", ITitleBarLayout.Position.MIDDLE);
        titleBar.setBackgroundColor(Color.WHITE);//背景
        rvNoticeList = findViewById(R.id.rv_notice_list);
    }

    private void initData(){
        // Up to 30 messages are requested for userId, and only the success callback feeds the
        // list.
        provider.loadC2CMessage(userId, 30, null, new IUIKitCallback<List<TUIMessageBean>>() {
            @Override
            public void onSuccess(List<TUIMessageBean> data) {
                setAdapterData(data);
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {

            }
        });


    }

    private void setAdapterData(List<TUIMessageBean> data) {
        // A null or empty result leaves the RecyclerView without an adapter.
        if (data == null||data.size()<1){
            return;
        }
        //消息反转
        Collections.reverse(data);
        // The adapter gets the same reversed list object, so a click position indexes data
        // directly.
        ClassNoticeAdapter classNoticeAdapter = new ClassNoticeAdapter(this, data);
        classNoticeAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // Here data is still the message list. The byte[] declared below shadows it only
                // for the rest of this block.
                V2TIMMessage v2TIMMessage = data.get(position).getV2TIMMessage();
                if(v2TIMMessage.getCustomElem()!=null){
                    if(v2TIMMessage.getCustomElem().getData()!=null){
                        byte[] data = v2TIMMessage.getCustomElem().getData();
                        CustomClassBeginMessage customClassBeginMessage = GsonUtils.fromJson(new String(data), CustomClassBeginMessage.class);
                        if(customClassBeginMessage==null){
                            return;
                        }
                        // Type "1" opens a room through RoomUtil: with play_style "4" it uses
                        // interact_id and the user's fansId, otherwise ds_id alone. Type "4" goes
                        // through dsAuth first, and any other type does nothing.
                        switch (customClassBeginMessage.body.type){
                            case "1":
                                if("4".equals(customClassBeginMessage.body.play_style)){
                                    RoomUtil.goLowRoomWithDsId(SystemNoticeActivity.this,UserBean.getInstance().fansId,"",customClassBeginMessage.body.interact_id);
                                }else {
                                    RoomUtil.jumpRoom(customClassBeginMessage.body.ds_id);
                                }
                                break;

                            case "4":
                                jumpFakeLive(customClassBeginMessage);
                                break;
                        }
                    }
                }
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvNoticeList.setLayoutManager(linearLayoutManager);
        rvNoticeList.setAdapter(classNoticeAdapter);
        // Scrolls to the last item of the reversed list once the adapter is attached.
        linearLayoutManager.scrollToPosition(data.size()-1);
    }



    /**
     * Type "4" notices need a live token, so the jump starts with the dsAuth request and continues
     * only from its response.
     */
    private void jumpFakeLive(CustomClassBeginMessage customClassBeginMessage) {
        dsAuth(customClassBeginMessage);
    }

    /**
     * 权限校验和获取token
     */
    private void dsAuth(CustomClassBeginMessage customClassBeginMessage) {
        // The request carries the user's fansId along with the notice's ds_id and room_id.
        Map<String, String> params = new HashMap<>();
        params.put("fans_id", UserBean.getInstance().fansId);
        params.put("ds_id", customClassBeginMessage.body.ds_id);
        params.put("room_id", customClassBeginMessage.body.room_id);
        UrlParams.getNormalHttpUtils()
                .url(UrlParams.BaseUrl + "stu/course/dsAuth")
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d("##### StringCallback =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtil.d("##### StringCallback =" + response);
                            JSONObject object = new JSONObject(response);
                            // optString turns a numeric code into text, so both 200 and "200"
                            // pass. The same holds below for a boolean or string result.
                            if ("200".equals(object.optString("code"))) {
                                JSONObject jSONObject = object.getJSONObject("data");
                                boolean result = "true".equals(jSONObject.optString("result"));
                                // A false result ends silently, with neither a toast nor a page.
                                if (result) {
                                    String liveToken = jSONObject.optString("liveToken");
                                    startJumpLive(liveToken, customClassBeginMessage);
                                }
                            } else {
                                // Any other code shows the server's message text as a toast.
                                ToastUtil.showToast(SystemNoticeActivity.this, object.optString("message"));
                            }
                        } catch (Exception e) {
                            // A missing data object or a malformed body throws here, is logged,
                            // and nothing opens.
                            LogUtil.e("### StringCallback =" + e.getMessage());
                        }
                    }
                });
    }

    private void startJumpLive(String liveToken, CustomClassBeginMessage customClassBeginMessage) {
        // domainConfig is a JSON string kept in SPUtils. A missing fakeLiveHost or an unparsable
        // config throws and lands in the catch, so no page opens.
        String config = SPUtils.getInstance().getString("domainConfig");
        try {
            JSONObject object = new JSONObject(config);
            String fakeLiveHost = object.getString("fakeLiveHost");
            String fakeDomainConfig = SPUtils.getInstance().getString("fakeDomainConfig");
            // A non-empty fakeDomainConfig replaces fakeLiveHost as the host. The rest is "/f/?"
            // with ds_id, room_id as tid, the live token, other=1 and the user's token as
            // shool_token; for example, ds_id 7 and room_id 9 give "/f/?ds_id=7&tid=9&token=...".
            WebViewActivity.start(this, (TextUtils.isEmpty(fakeDomainConfig) ? fakeLiveHost : fakeDomainConfig) + "/f/?ds_id=" + customClassBeginMessage.body.ds_id + "&tid=" + customClassBeginMessage.body.room_id
                    + "&token=" + liveToken + "&other=1&shool_token=" + UserBean.getInstance().token, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
