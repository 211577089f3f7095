// Stand-in for lzy ImagePicker's grid (not served): lists the pictures in the shared Pictures folder, starting
// with those passed in "IMAGES" ticked; a tap ticks or unticks one, up to the picker's limit, and the button, or a
// tap that reaches the limit, hands the selection back under ImagePicker.EXTRA_RESULT_ITEMS.
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageGridActivity extends Activity {
    private final ArrayList<ImageItem> picked = new ArrayList<>();
    private boolean shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int limit = ImagePicker.getInstance().getSelectLimit();
        List<?> given = (List<?>) getIntent().getSerializableExtra("IMAGES");
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(this);
        done.setOnClickListener(v -> {
            setResult(ImagePicker.RESULT_CODE_ITEMS, new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, picked));
            finish();
        });
        list.addView(done);
        // Lists only files directly in the shared Pictures folder, with no type check, unlike lzy
        // ImagePicker, which queries MediaStore for images across all folders.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles(File::isFile);
        if (files != null) Arrays.sort(files);
        int size = getResources().getDisplayMetrics().widthPixels / 3;
        for (File file : files == null ? new File[0] : files) {
            ImageItem item = new ImageItem();
            item.path = file.getPath();
            item.size = file.length();
            ImageView image = new ImageView(this);
            image.setContentDescription(file.getName());
            // Draws thumbnails with Glide directly and never calls the loader set on ImagePicker,
            // unlike lzy ImagePicker, whose grid draws through that loader.
            Glide.with(this).load(file).override(size).into(image);
            image.setOnClickListener(v -> {
                if (v.isSelected()) {
                    picked.removeIf(i -> i.path.equals(item.path));
                } else if (picked.size() >= limit) {
                    Toast.makeText(this, "最多选择" + limit + "张图片", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    picked.add(item);
                }
                v.setSelected(!v.isSelected());
                v.setAlpha(v.isSelected() ? 0.5f : 1f);
                done.setText("完成(" + picked.size() + "/" + limit + ")");
                if (shown && picked.size() >= limit) done.performClick();
            });
            for (Object o : given == null ? List.of() : given) {
                if (((ImageItem) o).path.equals(item.path)) image.performClick();
            }
            list.addView(image, size, size);
        }
        done.setText("完成(" + picked.size() + "/" + limit + ")");
        shown = true;
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }
}
