/*
 * Popup that lists saved login accounts, read as JSON into AccountInfo from the "save_login_info"
 * preference. Tapping a row passes that entry to the listener. Tapping the row's close icon
 * removes the entry, rewrites the stored JSON and reports the shortened AccountInfo. The popup
 * slides in from the top and leaves toward the top. The listener is optional and set after
 * construction.
 */
package com.selrivia.coral.login;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.selrivia.coral.R;
import com.selrivia.phone.tuicore.AccountInfo;

import razerdp.basepopup.BasePopupWindow;
import razerdp.util.animation.AnimationHelper;
import razerdp.util.animation.TranslationConfig;

/**
 * 选择账号弹窗
 *
 */
public class SelectAccountPop extends BasePopupWindow {


    /**
     * May be null; both click handlers check it before calling.
     */
    SelectAccountListener selectAccountListener;
    private RecyclerView recyclerView;
    /**
     * Stays null when nothing is stored or the stored JSON fails to parse.
     */
    private AccountInfo accountInfo;

    public SelectAccountPop(Context context) {
        super(context);
        setContentView(createPopupById(R.layout.popup_select_account));
        recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        initSaveInfo();
        // The adapter is attached only when at least one account was loaded; otherwise the list is
        // left without an adapter.
        if (accountInfo != null && accountInfo.data.size() > 0) {
            setAdapter();
        }
    }

    private void setAdapter() {
        AccountListAdapter accountListAdapter = new AccountListAdapter(accountInfo.data);
        accountListAdapter.addChildClickViewIds(R.id.iv_close);
        accountListAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int i) {
                // Removes the entry at the tapped position, refreshes the rows, then saves the
                // whole object, so the next popup that opens no longer shows the removed account.
                accountInfo.data.remove(i);
                accountListAdapter.setList(accountInfo.data);
                SPUtils.getInstance().put("save_login_info", GsonUtils.toJson(accountInfo));
                if (selectAccountListener != null) {
                    selectAccountListener.onItemRemove(accountInfo);
                }
            }
        });
        accountListAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int i) {
                if (selectAccountListener != null) {
                    // Reads from the adapter's current data, so positions still line up after
                    // earlier removals.
                    selectAccountListener.onItemSelect(accountListAdapter.getData().get(i));
                }
            }
        });
        recyclerView.setAdapter(accountListAdapter);
    }

    @Override
    protected Animation onCreateShowAnimation() {

        return AnimationHelper.asAnimation().withTranslation(TranslationConfig.FROM_TOP).toShow();
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        return AnimationHelper.asAnimation().withTranslation(TranslationConfig.TO_TOP).toDismiss();
    }

    private void initSaveInfo() {
        String saveLoginInfo = SPUtils.getInstance().getString("save_login_info");
        if (!TextUtils.isEmpty(saveLoginInfo)) {
            try {
                // A parse failure is only printed and leaves accountInfo null, which skips the
                // list in the constructor.
                accountInfo = GsonUtils.fromJson(saveLoginInfo, AccountInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public interface SelectAccountListener {
        void onItemSelect(AccountInfo.DataDTO item);

        void onItemRemove(AccountInfo item);
    }

    public void setSelectAccountListener(SelectAccountListener selectAccountListener) {
        this.selectAccountListener = selectAccountListener;
    }
}
