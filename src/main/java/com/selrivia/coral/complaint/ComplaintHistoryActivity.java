/*
 * Lists the current user's complaints and lets the user open one or withdraw it. onCreate builds
 * the views and calls uploadAppeal, whose asynchronous POST replaces reportHistoryBeans and then
 * calls initData to create or refresh the adapter. Tapping a row's progress view routes to the
 * progress screen with the item's id. Tapping cancel asks for confirmation in a dialog before
 * cancelAppeal posts the withdrawal and reloads the list. Pull-to-refresh reruns the same load.
 */
package com.selrivia.coral.complaint;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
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

public class ComplaintHistoryActivity extends BaseLightActivity {

    private static final String TAG = "ComplaintHistoryActivity";
    private RecyclerView rvHistory;
    private ReportHistoryAdapter reportHistoryAdapter;
    private SwipeRefreshLayout vRefresh;


    /**
     * Each successful load replaces this list as a whole rather than changing it, so initData must
     * hand the new list to the adapter.
     */
    private List<ReportHistoryBean> reportHistoryBeans = new ArrayList<>(16);
    // 请求成功
    private String successCode = "200";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint_history);
        // initView must run first so that rvHistory and vRefresh exist before any response reaches
        // initData.
        initView();
        uploadAppeal();
    }

    private void initView() {
        TitleBarLayout titleBar = findViewById(R.id.system_notice_bar);
        titleBar.setOnLeftClickListener(view -> finish());
        titleBar.setTitle("历史进度", ITitleBarLayout.Position.MIDDLE);
        titleBar.setBackgroundColor(Color.WHITE);

        rvHistory = findViewById(R.id.rv_history);

        vRefresh = findViewById(R.id.v_refresh);
        vRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                uploadAppeal();
                // The spinner stops at once, not when the response arrives, because uploadAppeal
                // only starts an asynchronous request.
                vRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Runs from the response callback. The first call wires up the layout manager, the adapter and
     * click handling. Later calls only push the newly parsed list, since the adapter still holds
     * the list object it was built with.
     */
    private void initData() {
        if (reportHistoryAdapter == null) {
            rvHistory.setLayoutManager(new LinearLayoutManager(this));
            reportHistoryAdapter = new ReportHistoryAdapter(reportHistoryBeans);
            // Only these two child views report clicks to the listener below.
            reportHistoryAdapter.addChildClickViewIds(R.id.tv_current, R.id.tv_cancel);
            reportHistoryAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
                @Override
                public void onItemChildClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                    int id = view.getId();
                    if (id == R.id.tv_current) {
                        // Looks the item up by adapter position in the field list, which matches
                        // the rows on screen because that same list was last passed to the
                        // adapter.
                        ARouter.getInstance().build("/complaint/progress")
                                .withString("id", reportHistoryBeans.get(position).id)
                                .navigation();
                    } else if (id == R.id.tv_cancel) {
                        new AlertDialog.Builder(ComplaintHistoryActivity.this)
                                .setTitle("撤诉申请")
                                .setMessage("您将撤销本次申请，如果问题未解决，您还可以再次发起。确定继续吗?")
                                .setPositiveButton("确认", (dialog, which) -> {
                                    // Runs only after the user confirms, and the item id is read
                                    // when the button is pressed.
                                    cancelAppeal(reportHistoryBeans.get(position).id);
                                    dialog.dismiss();
                                })
                                .setNegativeButton("取消", (dialog, which) -> {
                                    dialog.dismiss();
                                })
                                .create().show();
                    }
                }
            });
            rvHistory.setAdapter(reportHistoryAdapter);
        } else {
            reportHistoryAdapter.setList(reportHistoryBeans);
        }
    }

    /**
     * 获取申诉列表
     */
    private void uploadAppeal() {

        // Sends just the session token as a form field.
        Map<String, String> params = new HashMap<>();
        params.put("token", UserBean.getInstance().token);

        // Posts to the appealList endpoint. The callback runs later, so no code after execute sees
        // the result.
        RequestCall getRequest = ((PostFormBuilder) UrlParams.postNormalHttpUtils().url(UrlParams.BaseUrl + "user/app/appealList")).params(params).build();
        getRequest.execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                // Network failures are only logged, and the list stays as it was.
                LogUtil.d("##### StringCallback =" + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtil.d("##### StringCallback =" + response);
                    JSONObject responseObj = new JSONObject(response);
                    String code = responseObj.optString("code");
                    // code is compared as text, so a numeric 200 in the JSON also matches, because
                    // optString converts it to a string.
                    if (successCode.equals(code)) {
                        // Gson turns the data array into the bean list, which replaces the field
                        // before initData shows it.
                        reportHistoryBeans = GsonUtils.fromJson(responseObj.optString("data"), new TypeToken<List<ReportHistoryBean>>() {
                        }.getType());
                        initData();
                    }
                } catch (Exception e) {
                    // Malformed JSON and parse failures end here and are only logged.
                    LogUtil.e("### getUserBalance =" + e.getMessage());
                }
            }
        });
    }

    /**
     * 撤销申请
     */
    private void cancelAppeal(String id) {

        Map<String, String> params = new HashMap<>();
        params.put("token", UserBean.getInstance().token);
        // The id tells the request which complaint to withdraw.
        params.put("id", id);

        RequestCall getRequest = ((PostFormBuilder) UrlParams.postNormalHttpUtils().url(UrlParams.BaseUrl + "user/app/cancelAppeal")).params(params).build();
        getRequest.execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.d("##### StringCallback =" + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtil.d("##### StringCallback =" + response);
                    JSONObject responseObj = new JSONObject(response);
                    String code = responseObj.optString("code");
                    if (successCode.equals(code)) {
                        ToastUtils.showShort("撤销成功");
                        // A successful withdrawal reloads the whole list so that the row's new
                        // state appears.
                        uploadAppeal();
                    }
                } catch (Exception e) {
                    LogUtil.e("### getUserBalance =" + e.getMessage());
                }
            }
        });
    }
}
