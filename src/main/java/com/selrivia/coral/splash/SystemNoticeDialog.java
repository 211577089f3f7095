/*
 * Shows a system notice from a SystemNoticeBean, choosing the layout, heading and button behaviour
 * from its flag. For flags "2" and "3" the acknowledge button starts disabled while a background
 * Timer counts down five seconds, posting each update to the activity's UI thread before enabling
 * the button. Other flags allow immediate dismissal. The overridden dismiss stops the timer so no
 * ticks outlive the dialog.
 */
package com.selrivia.coral.splash;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galdalor.chatroom.utls.DisplayUtil;
import com.selrivia.coral.R;
import com.selrivia.coral.bean.SystemNoticeBean;

import java.util.Timer;
import java.util.TimerTask;

public class SystemNoticeDialog extends Dialog {

    SystemNoticeBean systemNoticeBean;

    /**
     * Held so that timer ticks can check the activity is still alive and run UI updates on its
     * main thread.
     */
    AppCompatActivity activity;
    public SystemNoticeDialog(AppCompatActivity activity, SystemNoticeBean systemNoticeBean) {
        super(activity);
        this.activity = activity;
        this.systemNoticeBean = systemNoticeBean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flag "3" uses the red layout; every other value, including null, uses the default one.
        setContentView("3".equals(systemNoticeBean.flag) ? R.layout.dialog_system_notice_red : R.layout.dialog_system_notice);

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) (display.getWidth()) - DisplayUtil.dip2px(getContext(),80); //设置宽度
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawableResource(R.color.transparent);  //设置对话框透明

        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_sub_title = findViewById(R.id.tv_sub_title);
        TextView tv_time = findViewById(R.id.tv_time);
        TextView tv_content = findViewById(R.id.tv_content);
        TextView tv_submit = findViewById(R.id.tv_submit);

        // Only these two flags start the countdown; the default branch leaves the button enabled.
        switch (systemNoticeBean.flag) {
            case "2":
                tv_title.setText("公告");
                setTimerNotice(tv_submit);
                break;
            case "3":
                tv_title.setText("警告");
                setTimerNotice(tv_submit);
                break;
            default:
                tv_title.setText("温馨提示");
                break;
        }

        tv_sub_title.setText(systemNoticeBean.title);

        tv_time.setText(systemNoticeBean.create_time);
        tv_content.setText(systemNoticeBean.content);

        tv_submit.setOnClickListener(v-> dismiss());

    }

    /**
     * Seconds left in the countdown; decremented on the timer thread and read inside the UI-thread
     * runnable.
     */
    int time = 5;

    Timer timer;

    private void setTimerNotice(TextView tv_submit) {
        tv_submit.setEnabled(false);
        tv_submit.setText("我已知晓（5S）");
        tv_submit.setBackgroundResource(R.drawable.bg_btn_notice_grey);
        tv_submit.setTextColor(Color.parseColor("#999999"));
        timer = new Timer();
        // The first tick comes after 1000ms and then one every 1000ms, so time goes 5, 4, 3, 2, 1,
        // 0 and the button unlocks after about five seconds, when the timer cancels itself.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                time -= 1;

                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(()->{
                        tv_submit.setText(String.format("我已知晓（%dS）", time));
                        // At zero the button is enabled and recoloured red for flag "3" or blue
                        // otherwise, matching the chosen layout.
                        if (time <= 0) {
                            tv_submit.setEnabled(true);
                            tv_submit.setText("我已知晓");
                            tv_submit.setBackgroundResource("3".equals(systemNoticeBean.flag) ?  R.drawable.bg_btn_notice_red : R.drawable.bg_btn_notice_blue);
                            tv_submit.setTextColor(Color.WHITE);
                            timer.cancel();
                        }
                    });
                } else {
                    // If the activity is gone or finishing, the dialog is cancelled instead of
                    // touching its views, which also reaches the dismiss override that stops the
                    // timer.
                    cancel();
                }
            }
        }, 1000, 1000);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Null-checked because flags other than "2" and "3" never create a timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
