// Stand-in for ZoomPreviewPicture's viewer (not served): the picture file full screen; a tap closes it.
package com.previewlibrary;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

public class GPreviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        String url = getIntent().getStringArrayListExtra("urls").get(getIntent().getIntExtra("index", 0));
        image.setImageBitmap(BitmapFactory.decodeFile(url));
        image.setOnClickListener(v -> finish());
        setContentView(image);
    }
}
