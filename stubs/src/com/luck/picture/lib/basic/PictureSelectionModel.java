// Stand-in for PictureSelector's selection (not served): keeps what was selected before and adds the gallery folder's
// files of the asked kind in name order, up to nine in all; nothing to pick cancels.
package com.luck.picture.lib.basic;

import android.os.Handler;
import android.os.Looper;

import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PictureSelectionModel {
    private static final int MAX_SELECT_NUM = 9;
    private final int mimeType;
    private final ArrayList<LocalMedia> picked = new ArrayList<>();

    PictureSelectionModel(int mimeType) {
        this.mimeType = mimeType;
    }

    public PictureSelectionModel setSelectedData(List<LocalMedia> selected) {
        picked.addAll(selected);
        return this;
    }

    /**
     * Shows no screen: folder files are added by name without the user choosing, unlike
     * PictureSelector, which opens a gallery where the user picks.
     */
    public void forResult(OnResultCallbackListener<LocalMedia> listener) {
        File[] files = new File(System.getProperty("coral.pictures", "")).listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                boolean image = f.getName().toLowerCase().matches(".*\\.(png|jpe?g|gif|webp)");
                boolean had = picked.stream().anyMatch(m -> m.getPath().equals(f.getAbsolutePath()));
                if (picked.size() < MAX_SELECT_NUM && !had && (image || mimeType != SelectMimeType.TYPE_IMAGE)) {
                    picked.add(new LocalMedia(f.getAbsolutePath()));
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (picked.isEmpty()) listener.onCancel();
            else listener.onResult(picked);
        });
    }
}
