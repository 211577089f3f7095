/*
 * A bottom sheet of four link modes. A tap dismisses the sheet and reports a code: tv1 gives -1,
 * tv2 gives 1 and tv3 gives 2, while tv4 only closes it. pullType marks the current mode in blue.
 * tv3 is hidden when the shared UserBean has isShowRtc set, and shown otherwise.
 */
package com.galdalor.chatroom.chatroom.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galdalor.chatroom.R;
import com.galdalor.chatroom.utls.ScreenUtil;
import com.selrivia.phone.tuicore.UserBean;

public class SelectLinkDialog extends Dialog implements View.OnClickListener {
    private OnSelectClickListener listener;
    private TextView tv1,tv2,tv3,tv4;
    /**
     * Values 1 to 3 highlight tv1 to tv3; any other value highlights nothing. pullType 1 marks
     * tv1, yet tapping tv1 reports -1.
     */
    private int pullType;
    public SelectLinkDialog(Context context,int pullType, OnSelectClickListener listener) {
        super(context, R.style.BottomDialog);
        this.listener=listener;
        this.pullType=pullType;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selcet_link_dialog);
        setCanceledOnTouchOutside(true);
        initView();
    }


    private void initView() {
        tv1=findViewById(R.id.tv1);
        tv2=findViewById(R.id.tv2);
        tv3=findViewById(R.id.tv3);
        tv4=findViewById(R.id.tv4);
        // Both branches set visibility explicitly, so tv3 follows the current flag rather than the
        // layout default.
        if(UserBean.getInstance().isShowRtc){
            tv3.setVisibility(View.GONE);
        }else{
            tv3.setVisibility(View.VISIBLE);
        }
        tv1.setOnClickListener(this);
        tv2.setOnClickListener(this);
        tv3.setOnClickListener(this);
        tv4.setOnClickListener(this);
        switch (pullType) {
            case 1:
                tv1.setTextColor(Color.BLUE);
                break;
            case 2:
                tv2.setTextColor(Color.BLUE);
                break;
            case 3:
                tv3.setTextColor(Color.BLUE);
                break;
        }
        // Stretches the window to the full screen width, anchored at the bottom with the sheet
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
        // The sheet is dismissed before any code is chosen, so every tap closes it, including tv4.
        dismiss();
        int n;
        int id = v.getId();
        if (id == R.id.tv1) {
            n=-1;
        } else if (id == R.id.tv2) {
            n=1;
        } else if (id == R.id.tv3) {
            n=2;
        } else if (id == R.id.tv4) {
            return;
        } else {
            // Only the four TextViews are given this listener, and each is matched above.
            n=3;
        }
        // The listener is called without a null check, so the constructor must receive a non-null
        // listener.
        listener.onValueClick(n);
    }

    public interface OnSelectClickListener {
        public void onValueClick(int n);
    }

}
