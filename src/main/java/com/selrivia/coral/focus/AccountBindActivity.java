/*
 * Screen showing the account's binding and letting the user remove it. onCreate sets up the title
 * bar and a vertical list, then initData fills the list with one empty SendHis entry and attaches
 * a BindListAdapter whose unbind button calls unBindPublic. unBindPublic sends the user token to
 * the userUnbind endpoint; on a "200" code setUnBind marks the user unbound and empties the list,
 * otherwise the server's message is shown as a toast.
 */
package com.selrivia.coral.focus;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.galdalor.common.UrlParams;
import com.selrivia.coral.R;
import com.selrivia.coral.bean.GroupSendBean;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class AccountBindActivity extends BaseLightActivity {

    private final int mRequestCode = 101;
    private LinearLayoutManager mManager;
    /**
     * Backing list shared with the adapter; setUnBind clears this same list.
     */
    private List<GroupSendBean.SendHis> mSendHisList;
    private BindListAdapter mSendListAdapter;
    private RecyclerView rvBindList;
    private View rv_bind_list;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_focus);
        TitleBarLayout barLayout = findViewById( R.id.account_bind_bar );
        barLayout.setOnLeftClickListener( v -> finish() );
        barLayout.setTitle( "账号绑定", ITitleBarLayout.Position.MIDDLE );
        rvBindList = findViewById( R.id.rv_bind_list );
        mManager = new LinearLayoutManager( this );
        rvBindList.setLayoutManager(mManager );
        // Must come after the RecyclerView is found and given its layout manager, since initData
        // attaches the adapter to it.
        initData();

    }

    protected void initData() {
        mSendHisList = new ArrayList<>();
        // A single default-constructed entry, so the list shows exactly one binding row.
        mSendHisList.add(new GroupSendBean.SendHis());

        // The first call builds the adapter and wires its click handling; later calls only hand it
        // the new list.
        if(mSendListAdapter==null) {
            mSendListAdapter = new BindListAdapter(AccountBindActivity.this,mSendHisList);
            // Child views must be registered here or their taps never reach the item child click
            // listener.
            mSendListAdapter.addChildClickViewIds(R.id.tv_unbind);
            mSendListAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                    if (view.getId() == R.id.tv_unbind) {
                        unBindPublic();

                    }
                }
            });
            rvBindList.setAdapter(mSendListAdapter);
        }else {
            mSendListAdapter.setList(mSendHisList);
        }
    }


    /**
     * 取消绑定
     */
    private void unBindPublic() {
        Map<String, String> map = new HashMap<>();
        map.put("token", UserBean.getInstance().token);
        // Sends the current user's token as a query parameter of a GET request.
        GetBuilder builder = UrlParams.getNormalHttpUtils().url(UrlParams.ImUrl + "userUnbind");
        builder.params(map).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Network failures are only logged; the user sees no message and the row stays.
                LogUtils.d("##### StringCallback =" + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtils.d("##### StringCallback =" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    // optString yields "" when a key is missing, so a response without a code
                    // falls to the toast branch.
                    String code = jsonObject.optString("code");
                    String message = jsonObject.optString("message");
                    if ("200".equals(code)) {
                        setUnBind();
                    } else {
                        ToastUtils.showShort(message);
                    }
                } catch (Exception e) {
                    // Malformed JSON or any error while handling the reply is logged and otherwise
                    // ignored.
                    LogUtils.e("### StringCallback =" + e.getMessage());
                }
            }
        });

    }

    private void setUnBind() {
        // Order matters: the local bind flag is set to "0" first, then the list is emptied and
        // handed back to the adapter so the row disappears.
        ToastUtils.showShort("解绑成功");
        UserBean.getInstance().setIsBind("0");
        mSendHisList.clear();
        mSendListAdapter.setList(mSendHisList);
    }
}
