/*
 * Shows the user's quick replies in a list whose adapter reports moves, removals and edit taps
 * through MoveListListener, which this activity implements. Each report becomes one request
 * carrying the token. Every answer, good or failed, is followed by a fresh list request, so the
 * rows shown always come back from the server. The list request also runs on each onResume, which
 * covers both the first showing and the return from the edit screen.
 */
package com.selrivia.coral.reply;

import android.graphics.Color;
import android.os.Bundle;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.galdalor.common.UrlParams;
import com.google.gson.reflect.TypeToken;
import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.component.TitleBarLayout;
import com.selrivia.phone.tuicore.component.activities.BaseLightActivity;
import com.selrivia.phone.tuicore.component.interfaces.ITitleBarLayout;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.selrivia.phone.tuikit.tuichat.bean.ReplyTextInfo;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the quick replies (route /quick/reply): drag to reorder, swipe or tap to delete, tap to edit in
 * /add/reply. Each change is saved on the server, and the list is reloaded after it and on every resume.
 */
public class QuickReplyActivity extends BaseLightActivity implements MoveAdapter.MoveListListener {

    private MoveAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_reply);
        TitleBarLayout titleBar = findViewById(R.id.title_bar);
        titleBar.setOnLeftClickListener(v -> finish());
        titleBar.setTitle("常用语管理", ITitleBarLayout.Position.MIDDLE);
        titleBar.setBackgroundColor(Color.WHITE);
        RecyclerView rvReply = findViewById(R.id.rv_reply);
        rvReply.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MoveAdapter(this);
        adapter.setMoveListListener(this);
        rvReply.setAdapter(adapter);
        // Attaching the helper gives the rows their touch gestures, handled by IHCallback with
        // access to both the adapter and the list.
        new ItemTouchHelper(new IHCallback(adapter, rvReply)).attachToRecyclerView(rvReply);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list on every return to the screen,
        // such as after an edit.
        getReplyList();
    }

    private void getReplyList() {
        UrlParams.getNormalHttpUtils().url(UrlParams.BaseUrl + "reply/replyList")
                .addParams("token", UserBean.getInstance().token).build().execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A failed request is only logged, and the adapter keeps the rows it
                        // already had.
                        LogUtils.d("##### StringCallback =" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        JSONObject object = parse(response);
                        // optString turns a numeric code into text too, so both 200 and "200"
                        // pass. A body that failed to parse is an empty object whose code reads as
                        // "", so nothing is set.
                        if ("200".equals(object.optString("code"))) {
                            List<ReplyTextInfo> list = GsonUtils.fromJson(object.optString("data"),
                                    new TypeToken<List<ReplyTextInfo>>() {
                                    }.getType());
                            adapter.setData(list);
                        }
                    }
                });
    }

    /** Saves the order the rows now have. */
    @Override
    public void onItemMoved() {
        // The ids go in the adapter's current order and are sent as one JSON array text, so the
        // server receives the whole new order at once.
        JSONArray ids = new JSONArray();
        for (ReplyTextInfo reply : adapter.getDataList()) {
            ids.put(reply.id);
        }
        save("reply/sortReply", "ids", ids.toString());
    }

    @Override
    public void onRemove(int position) {
        // The id is read from the adapter's list at the reported position, at the moment the
        // callback runs.
        save("reply/delReply", "id", adapter.getDataList().get(position).id);
    }

    @Override
    public void onChange(int position) {
        // The chosen reply goes to the edit screen as a serializable extra, and the onResume
        // reload shows its changes on return.
        ARouter.getInstance().build("/add/reply").withSerializable("ReplyBean", adapter.getDataList().get(position))
                .navigation(this);
    }

    /** Posts one change, tells the server's message when it is refused, and reloads the list either way. */
    private void save(String path, String key, String value) {
        UrlParams.postNormalHttpUtils().url(UrlParams.BaseUrl + path).addParams("token", UserBean.getInstance().token)
                .addParams(key, value).build().execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        ToastUtil.toastShortMessage("保存失败");
                        // Reloading after a network failure brings the rows back to the server's
                        // state.
                        getReplyList();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        JSONObject object = parse(response);
                        if (!"200".equals(object.optString("code"))) {
                            ToastUtil.toastShortMessage(object.optString("message"));
                        }
                        getReplyList();
                    }
                });
    }

    private static JSONObject parse(String response) {
        try {
            // Any unreadable body is logged and becomes an empty object, so callers never get
            // null; they simply find no "200" code.
            return new JSONObject(response);
        } catch (Exception e) {
            LogUtils.e("### StringCallback =" + e.getMessage());
            return new JSONObject();
        }
    }
}
