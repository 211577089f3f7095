/*
 * A bottom sheet with three entries that dismisses on any tap. It reports 1 for tv2 and 2 for tv3
 * to the listener, and tv4 only closes it. tv3 is hidden when UserBean's isShowRtc flag is set.
 * When the flag is clear, tv3's visibility is left as the layout defines it.
 */
package com.galdalor.chatroom.chatroom.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galdalor.chatroom.R;
import com.galdalor.chatroom.utls.ScreenUtil;
import com.selrivia.phone.tuicore.UserBean;

public class SelectShotDialog extends Dialog implements View.OnClickListener {
    private OnSelectClickListener listener;
    private TextView  tv2,tv3,tv4;
    public SelectShotDialog(Context context, OnSelectClickListener listener) {
        super(context, R.style.BottomDialog);
        this.listener=listener;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selcet_shot_dialog);
        setCanceledOnTouchOutside(true);
        initView();
    }


    private void initView() {
        tv2=findViewById(R.id.tv2);
        tv3=findViewById(R.id.tv3);
        tv4=findViewById(R.id.tv4);
        // There is no else branch, so tv3 keeps the layout's own visibility when the flag is
        // false.
        if(UserBean.getInstance().isShowRtc){
            tv3.setVisibility(View.GONE);
        }
        tv2.setOnClickListener(this);
        tv3.setOnClickListener(this);
        tv4.setOnClickListener(this);
        // Stretches the window to the full screen width and pins it to the bottom with the sheet
        // animation.
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = (int) ScreenUtil.getScreenWidth(getContext());
        dialogWindow.setAttributes(p);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
    }

    @Override
    public void onClick(View v) {
        // Every tap dismisses the sheet first, including tv4, which reports nothing.
        dismiss();
        int n;
        int id = v.getId();
        if (id == R.id.tv2) {
            n=1;
        } else if (id == R.id.tv3) {
            n=2;
        } else if (id == R.id.tv4) {
            return;
        } else {
            // Only tv2, tv3 and tv4 carry this listener, so this branch is not reached from the
            // shown views.
            n=3;
        }
        // The listener is called without a null check, so a non-null one must be passed in.
        listener.onValueClick(n);
    }

    public interface OnSelectClickListener {
        public void onValueClick(int n);
    }

}
