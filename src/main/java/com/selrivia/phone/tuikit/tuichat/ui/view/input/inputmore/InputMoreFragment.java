/*
 * Shows the chat input's extra-actions pager together with a quick-reply list fetched from the
 * server, and forwards a chosen reply's content to an IUIReplyCallback. onCreateView inflates the
 * layout, wires the reply controls, starts the first fetch, registers for EventBus and binds the
 * pager to the action list. Each later MessageEvent, or showing the list through setListVisible,
 * fetches again, and a successful response replaces itemList and rebuilds or refreshes the
 * adapter. File and photo results for the two request codes are passed as a Uri to the
 * IUIKitCallback. setActions must run before onCreateView, because the pager reads the action list
 * only once.
 */
package com.selrivia.phone.tuikit.tuichat.ui.view.input.inputmore;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.galdalor.common.MessageEvent;
import com.galdalor.common.UrlParams;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.interfaces.IUIKitCallback;
import com.selrivia.phone.tuikit.tuichat.R;
import com.selrivia.phone.tuikit.tuichat.bean.InputMoreActionUnit;
import com.selrivia.phone.tuikit.tuichat.bean.ReplyTextInfo;
import com.selrivia.phone.tuikit.tuichat.ui.view.input.BaseInputFragment;
import com.selrivia.phone.tuikit.tuichat.ui.view.input.ReplySearchDialog;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 更多功能功能
 */
public class InputMoreFragment extends BaseInputFragment {

    /**
     * Request code for a file pick; onActivityResult handles it the same way as
     * REQUEST_CODE_PHOTO.
     */
    public static final int REQUEST_CODE_FILE = 1011;

    public static final int REQUEST_CODE_PHOTO = 1012;

    /**
     * Root view inflated in onCreateView; initView finds every child view inside it, so it must be
     * assigned first.
     */
    private View mBaseView;
    /**
     * Actions shown in the pager; they are read only in onCreateView, so a later setActions does
     * not change a pager that already exists.
     */
    private List<InputMoreActionUnit> mInputMoreList = new ArrayList<>();
    private RelativeLayout llReplyContent;
    private LinearLayout llAdd;
    private LinearLayout llChange;
    private RecyclerView rvReply;
    private ReplyTextAdapter replyTextAdapter;
    private TextView tvCount;
    private ImageView ivReplySearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBaseView = inflater.inflate(R.layout.chat_inputmore_fragment, container, false);

        InputMoreLayout viewPagerLayout = mBaseView.findViewById(R.id.input_extra_area);
        initView();
        // The guard avoids registering twice when the view is recreated while the same fragment
        // instance lives on, which EventBus would reject.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        viewPagerLayout.init(mInputMoreList);
        return mBaseView;
    }

    private void initView() {
        llReplyContent = mBaseView.findViewById(R.id.ll_reply_content);
        llAdd = mBaseView.findViewById(R.id.ll_add);
        llChange = mBaseView.findViewById(R.id.ll_change);
        rvReply = mBaseView.findViewById(R.id.rv_reply);
        ivReplySearch = mBaseView.findViewById(R.id.iv_reply_search);
        rvReply.setLayoutManager(new LinearLayoutManager(getContext()));
        // Keeps up to 100 offscreen reply rows cached instead of rebinding them.
        rvReply.setItemViewCacheSize(100);

        llAdd.setOnClickListener(v -> {
            ARouter.getInstance().build("/add/reply").navigation();
        });

        llChange.setOnClickListener(v -> {
            ARouter.getInstance().build("/quick/reply").navigation();
        });

        ivReplySearch.setOnClickListener(v -> {
            // itemList stays null until the first successful fetch, so search is refused until
            // replies exist.
            if (itemList == null || itemList.size() < 1) {
                ToastUtils.showShort("请添加常用语!");
                return;
            }
            ReplySearchDialog replySearchDialog = new ReplySearchDialog(getActivity(), itemList);
            replySearchDialog.setTextSelectListener(new ReplyTextAdapter.TextSelectListener() {
                @Override
                public void onTextSelect(ReplyTextInfo item, int position) {
                    if (iuiReplyCallback != null) {
                        iuiReplyCallback.onReplyText(item.content);
                    }
                }
            });
            replySearchDialog.show();
        });
        // Each view creation fetches the reply list again.
        getReplyList();
    }

    /**
     * Last list parsed from the server, shared by the adapter and the search dialog; null before
     * the first code "200" response.
     */
    private List<ReplyTextInfo> itemList;

    /**
     * GETs BaseUrl + "reply/replyList" with the user's token; only code "200" replaces itemList
     * and calls initAdapter, while other codes and errors are only logged and the previous list is
     * kept.
     */
    private void getReplyList() {
        Map<String, String> map = new HashMap<>();
        map.put("token", UserBean.getInstance().token);
        GetBuilder builder = ((GetBuilder) UrlParams.getNormalHttpUtils().url(UrlParams.BaseUrl + "reply/replyList"))
                .params(map);
        builder.build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.d("##### StringCallback =" + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtils.d("##### StringCallback =" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("code");
                    // optString turns a numeric 200 into "200" too, so a string comparison matches
                    // either JSON form.
                    if ("200".equals(code)) {
                        itemList = GsonUtils.fromJson(jsonObject.optString("data"), new TypeToken<List<ReplyTextInfo>>() {
                        }.getType());
                        initAdapter();
                    }
                } catch (Exception e) {
                    LogUtils.e("### StringCallback =" + e.getMessage());
                }
            }
        });
    }

    /**
     * The first call creates the adapter, its select listener and the count footer; later calls
     * only swap in the new list. The footer then shows the size, for example 5 replies gives
     * "共5条".
     */
    public void initAdapter() {
        if (replyTextAdapter == null) {
            replyTextAdapter = new ReplyTextAdapter(getActivity(), itemList);
            replyTextAdapter.setTextSelectListener(new ReplyTextAdapter.TextSelectListener() {
                @Override
                public void onTextSelect(ReplyTextInfo item, int position) {
                    if (iuiReplyCallback != null) {
                        iuiReplyCallback.onReplyText(item.content);
                    }
                }
            });
            rvReply.setAdapter(replyTextAdapter);

            // The footer is inflated once with no parent and added only on creation, so tvCount is
            // reused by every later refresh.
            View inflate = LayoutInflater.from(getContext()).inflate(R.layout.item_footer_view, null);
            tvCount = inflate.findViewById(R.id.tv_count);
            replyTextAdapter.addFooterView(inflate);
        } else {
            replyTextAdapter.setList(itemList);
        }
        tvCount.setText(String.format("共%d条", itemList.size()));
    }

    /**
     * rvReply is non-null only after onCreateView, so calls made before the view exists do
     * nothing; showing the list also fetches fresh data.
     */
    public void setListVisible(boolean msg) {
        if (rvReply != null) {
            if (msg) {
                getReplyList();
            }
            llReplyContent.setVisibility(msg ? View.VISIBLE : View.GONE);
        }
    }

    public void setActions(List<InputMoreActionUnit> actions) {
        mInputMoreList = actions;
    }

    private IUIKitCallback mCallback;

    public void setCallback(IUIKitCallback callback) {
        mCallback = callback;
    }

    /**
     * Both request codes forward the picked Uri only on RESULT_OK; any other request code is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_FILE:
            case REQUEST_CODE_PHOTO:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                Uri uri = data.getData();
                if (mCallback != null) {
                    mCallback.onSuccess(uri);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every MessageEvent, whatever it carries, triggers a refetch on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        getReplyList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    private IUIReplyCallback iuiReplyCallback;

    public void setIuiReplyCallback(IUIReplyCallback iuiReplyCallback) {
        this.iuiReplyCallback = iuiReplyCallback;
    }

    public interface IUIReplyCallback {
        void onReplyText(String text);
    }
}
