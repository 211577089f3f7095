/*
 * A timed sign-in prompt. It shows a caption and a button label, and fills a TimeCircleProgress to
 * mTime. A java.util.Timer then lowers it by one each second and dismisses the dialog when the
 * count reaches zero. The click listener is attached only in onCreate, so setOnSignClickListener
 * must be called before the dialog is first shown. dismiss cancels the timer so no more ticks run.
 */
package com.galdalor.chatroom.chatroom.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.galdalor.chatroom.R;

import java.util.Timer;
import java.util.TimerTask;

public class SignInDialog extends Dialog {

    /**
     * The countdown length in ticks of one second, also used as the progress bar's maximum.
     */
    int mTime;
    String mText;
    String sign_reminder;
    private static final int SHOW_LAYOUT_DELAY = 2000;


    /**
     * The remaining count. onCreate resets it to mTime, so the initial 1 is overwritten.
     */
    int index=1;

    private Timer timer;

    private Context mContext;
    protected Handler uiHandler;

    private View.OnClickListener onInputClickListener;

    public SignInDialog(Context context, int time, String mText, String sign_reminder) {
        super(context);
        this.mTime = time;
        this.mText = mText;
        this.sign_reminder = sign_reminder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in_layout);
        uiHandler = new Handler();
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        TimeCircleProgress pg_time = findViewById(R.id.pg_time);
        TextView button_sign = findViewById(R.id.button_sign);
        TextView tv_sign_name = findViewById(R.id.tv_sign_name);
        tv_sign_name.setText(mText);
        button_sign.setText(sign_reminder);
        if(onInputClickListener!=null){
            button_sign.setOnClickListener(onInputClickListener);
        }
        // Max and current both start at mTime, so the ring begins full and shrinks one step per
        // tick.
        pg_time.SetMax(mTime);
        pg_time.SetCurrent(mTime);

        index=mTime;
        timer = new Timer();
        // The task runs on the Timer's own thread, first after 1s and then every 1s. With mTime 3
        // the count goes 2, 1, 0 and the dialog closes at 3s. With mTime 0 the first tick gives -1
        // and closes it at 1s.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                //倒计时减一
                index--;
                pg_time.SetCurrent(index);
                //计数小于等于0时，关闭页面，计数终止
                if(index<=0) {
                    dismiss();
                }
            }
        }, 1000, 1000);


    }

    @Override
    public void dismiss() {
        // Cancelling and clearing the timer afterwards means a second dismiss skips the cancel.
        super.dismiss();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Only stored here. It takes effect when onCreate attaches it, so setting it after the first
     * show does not reach the button.
     */
    public void setOnSignClickListener(View.OnClickListener onInputClickListener){
            this.onInputClickListener=onInputClickListener;
    }
}
