/*
 * A bottom sheet for composing an image message. Tapping the image card asks the listener for a
 * picture with onValueClick(1). The host then passes the chosen URI to selectPic, which stores it
 * and shows a preview. Confirming sends the typed text and the stored URI to onSelect and closes
 * the sheet. selectPic writes to the preview view, so it only works after onCreate has run, which
 * happens on first show.
 */
package com.galdalor.chatroom.chatroom.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galdalor.chatroom.R;
import com.galdalor.chatroom.utls.AfterTextChanged;
import com.galdalor.chatroom.utls.ScreenUtil;

public class ImageMsgDialog extends Dialog {

    private ImageView mImageView;
    private EditText mEditText;
    private TextView mTextCount;
    private TextView mTvAllow;
    private TextView mTvBlock;
    /**
     * Stays null until selectPic runs, and the confirm button passes whatever it holds at that
     * moment.
     */
    public String url;
    private OnSelectImgClickListener listener;
    public ImageMsgDialog(Context context, OnSelectImgClickListener listener) {
        super(context, R.style.BottomDialog);
        this.listener=listener;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_image_dialog);
        setCanceledOnTouchOutside(true);
        initView();
    }


    private void initView() {
        // Only asks the host to pick an image; the picture comes back later through selectPic.
        findViewById(R.id.cv_img).setOnClickListener(view ->{
            if(listener!=null){
                listener.onValueClick(1);
            }
        });
        mImageView = findViewById(R.id.iv_select_img);
        mEditText = findViewById(R.id.et_send_text);
        mTextCount = findViewById(R.id.et_ts);

        mTvAllow = (TextView) findViewById(R.id.tvAllow);
        mTvBlock = (TextView) findViewById(R.id.tvBlock);
        mTvAllow.setOnClickListener(view -> {
            if(listener!=null){
                listener.onSelect(mEditText.getText().toString(),url);
            }
            dismiss();
        });
        mTvBlock.setOnClickListener(view -> {
            dismiss();
        });

        // The counter shows the typed length out of 60 in red, and each edit refreshes it. The 60
        // is only display text and nothing here limits input length.
        mTextCount.setText(Html.fromHtml("<font color='#FF0000'>0</font>/60"));

        mEditText.addTextChangedListener(new AfterTextChanged() {
            @Override
            public void TextChanged(Editable s) {
                int count = s.length();
                mTextCount.setText(Html.fromHtml("<font color='#FF0000'>"+count+"</font>/60"));
            }
        });

        // Stretches the window to the full screen width and pins it to the bottom edge with the
        // sheet animation.
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = (int) ScreenUtil.getScreenWidth(getContext());
        dialogWindow.setAttributes(p);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
    }

    /**
     * The URI is stored before the Glide load starts, so confirm sends it whatever happens to the
     * image load.
     */
    public void selectPic(String uri) {
        url=uri;
        Glide.with(getContext()).load(uri).centerCrop().into(mImageView);
    }

    /**
     * onValueClick requests an image source, and onSelect receives the final message text and
     * image URI.
     */
    public interface OnSelectImgClickListener {
        public void onValueClick(int n);
        public void onSelect(String msg,String imgUrl);
    }

}
