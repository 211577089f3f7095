/*
 * Shows the progress timeline of one complaint, whose id arrives as the "id" intent extra.
 * onCreate closes the screen with a toast when the id is missing. Otherwise uploadAppeal posts the
 * id with the user token and, on a 200 code, parses the records and puts a synthetic status-1
 * entry at the front. It then hands the list to initData, which creates the timeline-decorated
 * adapter once and refreshes it on later calls.
 */
package com.selrivia.coral.complaint;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.galdalor.chatroom.utls.LogUtil;
import com.galdalor.common.UrlParams;
import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class ComplaintProgressActivity extends BaseLightActivity {

    private static final String TAG = "ComplaintProgressActivity";
    private RecyclerView rvHistory;
    private ReportProgressAdapter reportProgressAdapter;


    private List<ReportProgressBean> reportProgressBeans = new ArrayList<>(16);
    // 请求成功
    private String successCode = "200";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint_progress);
        // initView runs before the id check, so rvHistory is set even though the screen may close
        // right away.
        initView();
        String id = getIntent().getStringExtra("id");
        // A null id and an empty id both count as missing, and the return stops the request from
        // being sent.
        if (TextUtils.isEmpty(id)) {
            ToastUtils.showShort("数据为空");
            finish();
            return;
        }
        uploadAppeal(id);
    }

    private void initView() {
        TitleBarLayout titleBar = findViewById(R.id.system_notice_bar);
        titleBar.setOnLeftClickListener(view -> finish());
        titleBar.setTitle("查看进度", ITitleBarLayout.Position.MIDDLE);
        titleBar.setBackgroundColor(Color.WHITE);

        rvHistory = findViewById(R.id.rv_history);
    }

    private void initData() {
        if (reportProgressAdapter == null) {
            rvHistory.setLayoutManager(new LinearLayoutManager(this));
            // The decoration is added only together with the first adapter, so reloads do not
            // stack repeated decorations.
            rvHistory.addItemDecoration(new TimeLineDecoration());
            reportProgressAdapter = new ReportProgressAdapter(reportProgressBeans);
            rvHistory.setAdapter(reportProgressAdapter);
        } else {
            // Needed because uploadAppeal assigns a new list object, not the one the adapter was
            // built with.
            reportProgressAdapter.setList(reportProgressBeans);
        }
    }

    /**
     * 获取申诉进度
     */
    private void uploadAppeal(String detailID) {

        Map<String, String> params = new HashMap<>();
        params.put("token", UserBean.getInstance().token);
        params.put("id", detailID);

        RequestCall getRequest = ((PostFormBuilder) UrlParams.postNormalHttpUtils().url(UrlParams.BaseUrl + "user/app/appealDegree")).params(params).build();
        getRequest.execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                // Failures are only logged, and the list stays empty or unchanged.
                LogUtil.d("##### StringCallback =" + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtil.d("##### StringCallback =" + response);
                    JSONObject responseObj = new JSONObject(response);
                    String code = responseObj.optString("code");
                    // code is matched as text against successCode, so any other code is silently
                    // ignored.
                    if (successCode.equals(code)) {
                        reportProgressBeans = GsonUtils.fromJson(responseObj.optString("data"), new TypeToken<List<ReportProgressBean>>() {
                        }.getType());

                        // 在最前面补一条状态为 1 的记录，时间取第一条记录的时间
                        ReportProgressBean fakeBean = new ReportProgressBean();
                        fakeBean.status = "1";
                        // With no data records there is no time to copy, so the user is told the data is empty.
                        if (reportProgressBeans == null || reportProgressBeans.isEmpty()) {
                            ToastUtils.showShort("数据为空");
                            return;
                        }
                        // For example, records [A at t1, B at t2] become [status 1 at t1, A, B],
                        // so the added first step shares the time of the first returned record.
                        fakeBean.create_time = reportProgressBeans.get(0).create_time;
                        reportProgressBeans.add(0, fakeBean);
                        initData();
                    }
                } catch (Exception e) {
                    // JSON errors, including a data field that is not a list, are only logged.
                    LogUtil.e("### getUserBalance =" + e.getMessage());
                }
            }
        });
    }
}
