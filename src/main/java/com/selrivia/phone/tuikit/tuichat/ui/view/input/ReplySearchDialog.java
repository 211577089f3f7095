/*
 * Bottom sheet dialog that lets the user filter a list of reply texts by typing. The constructor
 * copies the replies. onCreate sizes the window, builds a ReplySearchResultAdapter that shows
 * every reply, then wires the listeners. Each edit filters by substring over content or label and
 * hands the trimmed query to the adapter for highlighting. Picking a row forwards it to the
 * listener given through setTextSelectListener, then hides the keyboard and dismisses the dialog.
 */
package com.selrivia.phone.tuikit.tuichat.ui.view.input;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrivia.phone.tuikit.tuichat.R;
import com.selrivia.phone.tuikit.tuichat.bean.ReplyTextInfo;
import com.selrivia.phone.tuikit.tuichat.ui.view.input.inputmore.ReplyTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReplySearchDialog extends Dialog {
    /**
     * Master copy of the replies passed to the constructor; after that it is only read, and each
     * filter pass starts from it.
     */
    private List<ReplyTextInfo> replyTextInfos = new ArrayList<>(16);
    /**
     * Working copy shown for an empty query. ReplySearchResultAdapter clears its previous list
     * when it gets empty data, so passing replyTextInfos directly would let that clear empty the
     * master list.
     */
    private List<ReplyTextInfo> replyTextInfosAdd = new ArrayList<>(16);
    private ReplySearchResultAdapter resultAdapter;
    private RecyclerView mRcSearch;
    private ImageView mImgvDelete;
    private EditText mEdtSearch;
    private TextView mCancleView;
    private ReplyTextAdapter.TextSelectListener textSelectListener;

    /**
     * No replies are added on this path, so the list stays empty and every search finds nothing.
     */
    public ReplySearchDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Copies the entries, so later changes to the caller's list do not reach the dialog; a null
     * list throws from addAll.
     */
    public ReplySearchDialog(Context context, List<ReplyTextInfo> replyedList) {
        super(context);
        replyTextInfos.addAll(replyedList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_reply_search);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = display.getWidth(); //设置宽度
        // Width matches the display and height is 80% of it; a 2000 px tall display gives a 1600
        // px sheet, with the cast truncating any fraction.
        lp.height = (int) (display.getHeight() * 0.8);
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_btn_top);
        // Bottom gravity together with the sheet animation makes the dialog rise from the bottom
        // edge.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setWindowAnimations(R.style.BottomSelectSheet_Anim);
        mEdtSearch = findViewById(R.id.edt_search);
        mImgvDelete = findViewById(R.id.imgv_delete);
        mCancleView = findViewById(R.id.cancel_button);
        mRcSearch = findViewById(R.id.rc_search);
        mRcSearch.setLayoutManager(new LinearLayoutManager(getContext()));
        resultAdapter = new ReplySearchResultAdapter(getContext());
        // Starting from the full list means the dialog opens showing every reply before anything
        // is typed.
        replyTextInfosAdd.addAll(replyTextInfos);
        resultAdapter.onDataSourceChanged(replyTextInfosAdd, ReplySearchResultAdapter.CONVERSATION_TYPE);
        resultAdapter.setTextSelectListener(new ReplyTextAdapter.TextSelectListener() {
            @Override
            public void onTextSelect(ReplyTextInfo replyTextInfo, int position) {
                if (textSelectListener != null) {
                    textSelectListener.onTextSelect(replyTextInfo, position);
                }
                // The dialog closes even when no outer listener is set, so any row tap ends the
                // search.
                hideDismiss();
            }
        });
        mRcSearch.setAdapter(resultAdapter);
        // This must run after the findViewById calls above, because setListener attaches handlers
        // to those views.
        setListener();
    }

    private void setListener() {
        mEdtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Visibility is tested before trimming, so a query of only spaces still shows the
                // delete icon.
                if (s.length() == 0) {
                    mImgvDelete.setVisibility(View.GONE);
                } else {
                    mImgvDelete.setVisibility(View.VISIBLE);
                }
                // Trimming turns "  ab " into "ab", and a query of only spaces becomes empty,
                // which restores the full list. RecyclerView rebinds rows on a later layout pass
                // after notifyDataSetChanged, so the keyword set just after the data still colours
                // the new rows.
                initData(s.toString().trim());
                doChangeColor(s.toString().trim());
            }
        });

        mImgvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged with an empty value, which hides this
                // icon and restores the full list.
                mEdtSearch.setText("");
            }
        });
        mCancleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDismiss();
            }
        });
    }

    private void hideDismiss() {
        try {
            // getCurrentFocus can return null when no view holds focus. The catch absorbs that
            // exception so dismiss still runs.
            hideSoftInput(getCurrentFocus().getWindowToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismiss();
    }

    // 隐藏软键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial press is checked, so each tap is tested once. The event always goes on
        // to super, so the tapped view still receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {

                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch falls outside its
     * window bounds. For a field at (40,100) sized 300x60, a touch at (200,130) returns false and
     * a touch at (200,300) returns true. Touches exactly on an edge count as outside because the
     * comparisons are strict.
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                // 保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }


    private void hideSoftInput(IBinder token) {
        // A null token means there is no window to act on, so the call is skipped.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * An empty query refills the working copy and shows everything. Otherwise every reply is
     * scanned with a case-sensitive contains, first on content and then on label. The else-if adds
     * each reply at most once: with query "ok", a reply with content "ok thanks" and label "ok"
     * appears once, and a reply with null content but label "ok" still matches.
     */
    private void initData(String value) {
        if (TextUtils.isEmpty(value)) {
            replyTextInfosAdd.clear();
            replyTextInfosAdd.addAll(replyTextInfos);
            resultAdapter.onDataSourceChanged(replyTextInfosAdd, ReplySearchResultAdapter.CONVERSATION_TYPE);
            return;
        }
        // A fresh list on each pass keeps the adapter from ever holding the master list, which it
        // may clear later.
        List<ReplyTextInfo> data = new ArrayList<>(16);
        for (ReplyTextInfo f : replyTextInfos) {
            if (!TextUtils.isEmpty(f.content) && f.content.contains(value)) {
                data.add(f);
            } else if (!TextUtils.isEmpty(f.label) && f.label.contains(value)) {
                data.add(f);
            }
        }
        resultAdapter.onDataSourceChanged(data, ReplySearchResultAdapter.CONVERSATION_TYPE);
    }

    private void doChangeColor(String charSequence) {
        // An empty query becomes a null keyword, so the adapter shows rows without any colouring.
        if (charSequence.equals("")) {
            resultAdapter.setText(null);
        } else {
            resultAdapter.setText(charSequence);
        }
    }

    /**
     * The listener is read at click time, so it can be set before or after the dialog is shown.
     */
    public void setTextSelectListener(ReplyTextAdapter.TextSelectListener textSelectListener) {
        this.textSelectListener = textSelectListener;
    }
}
