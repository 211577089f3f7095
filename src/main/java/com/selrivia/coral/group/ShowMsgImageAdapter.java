/*
 * Shows a list of picked media as rounded thumbnails, each with a close button that reports the
 * item's current position to an OnPicClose listener. The listener is optional and can be set or
 * replaced at any time; without one, taps on close do nothing.
 */
package com.selrivia.coral.group;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DensityUtil;
import com.selrivia.coral.R;

import java.io.File;
import java.util.ArrayList;

public class ShowMsgImageAdapter extends BaseQuickAdapter<LocalMedia, BaseViewHolder> {

    private OnPicClose mOnPicClose;

    public ShowMsgImageAdapter(ArrayList<LocalMedia> parents) {
        super(R.layout.item_ans_image, parents);
    }


    @Override
    protected void convert(@NonNull BaseViewHolder helper, LocalMedia item) {
        ImageView ansImage = helper.getView(R.id.iv_pic_show);
        // 5dp rounded corners, with the decoded image limited to 300x300 pixels.
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(DensityUtil.dip2px(getContext(), 5))).override(300, 300);
        // The real path is preferred and the plain path is used when it is empty.
        String path = TextUtils.isEmpty(item.getRealPath()) ? item.getPath() : item.getRealPath();
        File f = new File(path);
        // If the file is missing, the path itself is loaded (for example a content URI).
        Object model = f;
        if (!f.exists()) {
            model = path;
        }
        // DiskCacheStrategy.ALL caches both the original data and the transformed result.
        Glide.with(getContext())
                .load(model)
                .apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(ansImage);
        helper.getView(R.id.iv_select_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnPicClose != null){
                    // The position is looked up at click time, so it stays correct after earlier
                    // items have been removed.
                    mOnPicClose.onClose(getItemPosition(item));
                }
            }
        });

    }


    public OnPicClose getOnPicClose() {
        return mOnPicClose;
    }

    public void setOnPicClose(OnPicClose onPicClose) {
        mOnPicClose = onPicClose;
    }

    /**
     * Receives the adapter position of the item whose close button was tapped.
     */
    public interface OnPicClose {
        void onClose(int position);
    }

}
