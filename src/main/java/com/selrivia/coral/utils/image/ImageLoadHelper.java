/*
 * Loads an image from a URI string with Glide and reports the outcome through the callback
 * interfaces below. The public entry point forwards to a private loader. That loader attaches a
 * RequestListener and calls submit(), so the request has no view target and its returned future is
 * dropped. The caller learns the result only through the listener: a failure goes to the error
 * callback and a ready drawable goes to the success callback.
 */
package com.selrivia.coral.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

// -----------------------------------------------------------------------------
// Class ImageLoadHelper
// -----------------------------------------------------------------------------

public class ImageLoadHelper {

    // 常量 -----------------------------------------------------------------------------
    private static final String TAG = "ImageLoadHelper";

    // 接口 -----------------------------------------------------------------------------
    public interface DrawableSuccessCallback {
        public void onSuccess(Drawable drawable);
    }

    public interface FileSuccessCallback {
        public void onSuccess(File file);
    }

    public interface BitmapSuccessCallback {
        public void onSuccess(Bitmap bitmap);
    }

    public interface ImageFailedCallback {
        public void onFailed(Exception e);
    }

    // 方法 -----------------------------------------------------------------------------

    public static void loadImageSignatureDontAnimateWithPlaceHolder(Context context, String uri, DrawableSuccessCallback onSuccess, ImageFailedCallback onError) {
        // Passes all arguments on unchanged, and neither callback is checked for null, so a null
        // callback fails only when its event fires.
        loadImage(context,uri,onSuccess,onError);
    }

    private static void loadImage(Context context, String uri, DrawableSuccessCallback onSuccess, ImageFailedCallback onError) {

        Glide.with(context)
                .load(uri).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                onError.onFailed(e);
                // Returning false leaves the event unconsumed, so Glide still notifies the
                // request's target as it normally would.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                onSuccess.onSuccess(resource);
                return false;
            }
        }).submit();
    }



}
