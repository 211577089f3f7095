package com.selrivia.phone.tuicore.component.imageEngine.impl;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.selrivia.phone.tuicore.R;

/**
 * Loads images with Glide.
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
}
