package com.selrivia.phone.tuicore.component.imageEngine.impl;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.selrivia.phone.tuicore.R;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads pictures into views through Glide.
 */
public class GlideEngine {

    /** Shows the user's avatar with rounded corners; the default head while it loads or without one. */
    public static void loadUserIcon(ImageView imageView, String url, int radius) {
        RequestOptions options = new RequestOptions().placeholder(R.drawable.default_head).error(R.drawable.default_head);
        if (radius > 0) {
            options = options.transform(new RoundedCorners(radius));
        }
        Glide.with(imageView).load(url).apply(options).into(imageView);
    }

    public static void loadImage(ImageView imageView, String url) {
        Glide.with(imageView.getContext()).load(url).into(imageView);
    }

    public static void loadImage(ImageView imageView, int resId) {
        Glide.with(imageView.getContext()).load(resId).into(imageView);
    }

    public static void clear(ImageView imageView) {
        Glide.with(imageView.getContext()).clear(imageView);
    }

    /** Loads the file or URL with rounded corners and no placeholder; listener may be null. */
    public static void loadCornerImageWithoutPlaceHolder(ImageView imageView, String path, RequestListener<Drawable> listener, float radius) {
        Glide.with(imageView.getContext()).load(path)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners((int) radius)))
                .listener(listener).into(imageView);
    }
}
