// Stand-in for lzy ImagePicker's grid (not served): lists the pictures in the shared Pictures folder; tapping them
// picks them, and reaching the selection limit hands them back under ImagePicker.EXTRA_RESULT_ITEMS.
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;

public class ImageGridActivity extends Activity {
    private final ArrayList<ImageItem> picked = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImagePicker picker = ImagePicker.getInstance();
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles(
                f -> f.getName().matches("(?i).+\\.(png|jpe?g|gif|webp)"));
        int size = getResources().getDisplayMetrics().widthPixels / 3;
        for (File file : files == null ? new File[0] : files) {
            ImageView image = new ImageView(this);
            image.setContentDescription(file.getName());
            picker.getImageLoader().displayImage(this, file.getPath(), image, size, size);
            image.setOnClickListener(v -> {
                ImageItem item = new ImageItem();
                item.path = file.getPath();
                picked.add(item);
                v.setEnabled(false);
                if (picked.size() >= picker.getSelectLimit()) {
                    setResult(ImagePicker.RESULT_CODE_ITEMS, new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, picked));
                    finish();
                }
            });
            list.addView(image, size, size);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }
}
