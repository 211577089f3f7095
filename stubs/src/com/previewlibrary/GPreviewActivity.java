// Stand-in for ZoomPreviewPicture's preview screen (not served): shows the picture at the index, loaded with
// Glide; a tap closes it.
package com.previewlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class GPreviewActivity extends Activity {
    static final String URLS = "preview_urls";
    static final String INDEX = "preview_index";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        image.setOnClickListener(v -> finish());
        setContentView(image);
        Glide.with(this).load(getIntent().getStringArrayListExtra(URLS).get(getIntent().getIntExtra(INDEX, 0))).into(image);
    }
}
