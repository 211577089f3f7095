/*
 * Shows the images picked for feedback, one per row of item_ans_image, each loaded by Glide with
 * rounded corners and a close button. Each row's path is loaded from the local file when one
 * exists there, otherwise from a URL. Tapping close reports the item's current position to the
 * OnPicClose listener registered through setOnPicClose.
 */
package com.selrivia.coral.complaint;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.luck.picture.lib.utils.DensityUtil;
import com.lzy.imagepicker.bean.ImageItem;
import com.selrivia.coral.R;

import java.io.File;
import java.util.ArrayList;

public class ShowFeedbackImageAdapter extends BaseQuickAdapter<ImageItem, BaseViewHolder> {

    private OnPicClose mOnPicClose;

    public ShowFeedbackImageAdapter(ArrayList<ImageItem> mImageList) {
        super(R.layout.item_ans_image, mImageList);
    }


    @Override
    protected void convert(BaseViewHolder holder, ImageItem item) {
        ImageView view_image = holder.getView(R.id.iv_pic_show);

        // Corners are rounded by 5 dp converted to pixels, and the decoded image is capped at 300
        // by 300 to keep memory low in the list.
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(DensityUtil.dip2px(getContext(), 5)))
                .override(300, 300);

        File file = new File(item.path);
        String url = item.path;
        if (!url.startsWith("http")) {
            url="https://res.cdn.example/"+url;
        }

        // A file present on the device wins over the URL, so freshly picked images show before
        // upload.
        Glide.with(getContext()).load(!file.exists() ? url : file)
                .apply(options.diskCacheStrategy(DiskCacheStrategy.ALL)).into(view_image);

        holder.getView(R.id.iv_select_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is looked up at click time, not bind time, so it stays correct
                // after earlier rows are removed; nothing happens when no listener is set.
                if (mOnPicClose != null) mOnPicClose.onClose(getItemPosition(item));
            }
        });

    }

    public interface OnPicClose {
        void onClose(int position);
    }

    public ShowFeedbackImageAdapter.OnPicClose getOnPicClose() {
        return mOnPicClose;
    }

    public void setOnPicClose(ShowFeedbackImageAdapter.OnPicClose mOnPicClose) {
        this.mOnPicClose = mOnPicClose;
    }
}
